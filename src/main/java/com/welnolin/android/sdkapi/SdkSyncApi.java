package com.welnolin.android.sdkapi;

/**
 * Synchronous engine API used to analyse already captured images (no pipes).
 */
public class SdkSyncApi {
    /**
     * @param configuration serialized ZmqProtobuf.SyncAPIConfiguration
     */
    public static native void configure(byte[] configuration);

    /**
     * @param images serialized ZmqProtobuf.SyncAPIImages
     * @return serialized ZmqProtobuf.SyncAPIResults
     */
    public static native byte[] scanImages(byte[] images);
}
