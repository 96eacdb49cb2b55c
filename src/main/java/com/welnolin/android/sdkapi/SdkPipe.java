/*
 * Java holder for an opaque native pipe handle that publishes topic-tagged bytes and receives
 * SdkMessage objects; finalize warns and calls close while a positive handle remains.
 */
package com.welnolin.android.sdkapi;

import com.welnolin.android.etrace.utils.exceptions.NativeException;

public class SdkPipe {
    /**
     * Handler to the native pipe, internaly managed and opaque to Java level.
     */
    private long native_obj = 0L;

    /**
     * A zero argument leaves native_obj at 0, so finalize will not try to close it.
     */
    public SdkPipe(long nativeObj) {
        if (nativeObj != 0L) {
            native_obj = nativeObj;
        }
    }

    @Override
    public void finalize() {
        if (native_obj > 0L) {
            System.err.println("W: SdkPipe not closed");
            try {
                close();
            } catch (NativeException e) {
                System.err.println("E: calling close from SdkPipe.finalize: " + e);
            }
        }
    }

    // Operations

    public native void publish(String topic, byte[] data);
    public native SdkMessage receive();
    public native void close();
}
