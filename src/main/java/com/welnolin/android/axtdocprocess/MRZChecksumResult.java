package com.welnolin.android.axtdocprocess;

/**
 * Result of one MRZ checksum, filled by the native OCR (Document.getMrzChecksumResult).
 */
public class MRZChecksumResult {
}
