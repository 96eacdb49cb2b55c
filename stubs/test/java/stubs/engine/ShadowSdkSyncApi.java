// Stands in for the native engine's synchronous API (the JNI side of SdkSyncApi), as a Robolectric
// shadow. Like the rest of the engine it works only once the engine runs (SdkApi.start, after an
// accepted licence). It reads no text (no OCR) and crops nothing: each given image is saved as the
// side's source and cropped picture in the configured output folder, its status "not verified".
package stubs.engine;

import com.google.protobuf.InvalidProtocolBufferException;
import com.welnolin.android.etrace.utils.exceptions.NativeException;
import com.welnolin.android.sdkapi.SdkSyncApi;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.SyncAPIConfiguration;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.SyncAPIImages;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.SyncAPIResults;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UIMessage;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Image;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.ProcessingResult;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.SmartCropResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = SdkSyncApi.class, isInAndroidSdk = false)
public class ShadowSdkSyncApi {

    private static SyncAPIConfiguration configuration;

    @Implementation
    protected static synchronized void configure(byte[] data) {
        if (!StandInEngine.get().isRunning()) {
            throw new NativeException("Engine not started");
        }
        try {
            configuration = SyncAPIConfiguration.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            throw new NativeException("Not a SyncAPIConfiguration");
        }
    }

    @Implementation
    protected static synchronized byte[] scanImages(byte[] data) {
        if (configuration == null || !StandInEngine.get().isRunning()) {
            throw new NativeException("Not configured");
        }
        SyncAPIImages images;
        try {
            images = SyncAPIImages.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            throw new NativeException("Not SyncAPIImages");
        }
        SyncAPIResults.Builder results = SyncAPIResults.newBuilder();
        for (int side = 1; side <= images.getImagesCount(); side++) {
            Image image = images.getImages(side - 1);
            if (image.getData().isEmpty()) {
                throw new NativeException("No image data for side " + side);
            }
            ProcessingResult.Builder result = ProcessingResult.newBuilder()
                    .setSource(DocumentCapture.stored(image, DocumentCapture.save(folder(), "side" + side + "_source.jpg", image.getData())))
                    .setCropResult(SmartCropResult.newBuilder()
                            .setImage(DocumentCapture.stored(image, DocumentCapture.save(folder(), "side" + side + "_cropped.jpg", image.getData())))
                            .setImageStatus(SmartCropResult.ImageStatus.UNKNOWN));
            results.addResults(SyncAPIResults.ResultWithStatus.newBuilder()
                    .setResult(result)
                    .setStatus(UIMessage.Kind.IMAGE_NOT_VERIFIED));
        }
        return results.build().toByteArray();
    }

    @Resetter
    public static synchronized void reset() {
        configuration = null;
    }

    private static String folder() {
        return configuration.getConfiguration().getImageOutput().getOutputFolder();
    }
}
