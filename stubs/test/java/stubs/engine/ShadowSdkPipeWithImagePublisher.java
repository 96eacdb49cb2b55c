// Stands in for the native engine (libidcheckiosdk.so): the JNI side of SdkPipeWithImagePublisher,
// which hands the camera's preview frames to StandInEngine.
package stubs.engine;

import android.media.Image;

import com.google.protobuf.InvalidProtocolBufferException;
import com.welnolin.android.etrace.utils.exceptions.NativeException;
import com.welnolin.android.sdkapi.SdkPipeWithImagePublisher;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ImageMetadata;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SdkPipeWithImagePublisher.class, isInAndroidSdk = false)
public class ShadowSdkPipeWithImagePublisher extends ShadowSdkPipe {

    @Implementation
    protected boolean shouldSendImage() {
        return StandInEngine.get().isRunning();
    }

    /** A raw frame with its serialised ImageMetadata; the engine only looks at the metadata. */
    @Implementation
    protected void publishImageOwned(String topic, byte[] data, byte[] params_data) {
        ImageMetadata metadata;
        try {
            metadata = ImageMetadata.parseFrom(params_data);
        } catch (InvalidProtocolBufferException e) {
            throw new NativeException("Not an ImageMetadata on topic " + topic);
        }
        StandInEngine.get().previewFrame(handle(), metadata.getWidth(), metadata.getHeight());
    }

    /** Reads the frame at once: the camera closes the Image right after this call. */
    @Implementation
    protected void publishNativeImage(String topic, Image jimg) {
        StandInEngine.get().previewFrame(handle(), jimg.getWidth(), jimg.getHeight());
    }
}
