package com.welnolin.android.etrace.utils.exceptions;

/**
 * Thrown by the native methods (pipes, messages, sync API, smart crop / OCR) when the native call
 * fails. Unchecked, since the natives declare no throws clause.
 */
public class NativeException extends RuntimeException {
    public NativeException(String message) {
        super(message);
    }
}
