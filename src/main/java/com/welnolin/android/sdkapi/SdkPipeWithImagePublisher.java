/*
 * SdkPipe variant adding native image-publishing calls; construction and handle cleanup are
 * inherited unchanged.
 */
package com.welnolin.android.sdkapi;

import android.media.Image;

public class SdkPipeWithImagePublisher extends SdkPipe {
    public SdkPipeWithImagePublisher(long nativeObj) {
        super(nativeObj);
    }

    public native boolean shouldSendImage();

    public native void publishImageOwned(String topic, byte[] data, byte[] params_data);

    public native void publishNativeImage(String topic, Image jimg);
}
