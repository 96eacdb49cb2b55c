/*
 * Java holder for an opaque native message handle; data access and release happen natively, and
 * finalize is a fallback that warns and calls close when the handle was never released.
 */
package com.welnolin.android.sdkapi;

import com.welnolin.android.etrace.utils.exceptions.NativeException;

public class SdkMessage {
    /**
     * Handler to the native message, internaly managed and opaque to Java level.
     */
    private long native_obj = 0L;

    private SdkMessage(long nativeObj) {
        if (nativeObj != 0L) {
            native_obj = nativeObj;
        }
    }

    @Override
    public void finalize() {
        // Only a positive handle triggers the fallback; close failures are printed, not rethrown.
        if (native_obj > 0L) {
            System.err.println("W: message not closed");
            try {
                close();
            } catch (NativeException e) {
                System.err.println("E: calling close from SdkMessage.finalize: " + e);
            }
        }
    }

    // Operations

    public native byte[] getData();

    public native long getSendDate();

    public native long getSent();

    public native void close();
}
