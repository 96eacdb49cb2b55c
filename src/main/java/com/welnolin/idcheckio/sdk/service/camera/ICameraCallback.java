/*
 * Receives camera output: native Image frames, raw byte previews with size, format and timestamp,
 * generic messages, and the reason a preview failed to start.
 */
package com.welnolin.idcheckio.sdk.service.camera;

import android.media.Image;

import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse;

public interface ICameraCallback {
    void sendCallbackMessage(Object callbackMessage);

    void sendNativePreview(Image image);

    void onPreviewFailedToStart(String reason);

    void sendPreview(byte[] preview, int width, int height, ZmqProtobufResponse.eImageFormat.ImageFormat format, long timestamp);
}
