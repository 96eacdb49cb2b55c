/*
 * Holds one immutable int status, set by the constructor and read back through getStatus.
 */
package com.welnolin.android.reiki.utils;

/**
 * Outcome of SmartCrop.verifyImage.
 */
public class VerifyImageResult {
    private final int status;

    public VerifyImageResult(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
