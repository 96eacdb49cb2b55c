package com.welnolin.android.etrace.utils.exceptions;

/**
 * Thrown by the native processing when its licence has expired.
 */
public class ExpirationException extends NativeException {
    public ExpirationException(String message) {
        super(message);
    }
}
