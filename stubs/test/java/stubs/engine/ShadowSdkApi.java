// Stands in for the native engine (libidcheckiosdk.so): the JNI side of SdkApi, as a Robolectric
// shadow that drives StandInEngine.
package stubs.engine;

import android.media.Image;

import com.welnolin.android.sdkapi.ComponentType;
import com.welnolin.android.sdkapi.SdkApi;
import com.welnolin.android.sdkapi.SdkPipe;
import com.welnolin.android.sdkapi.SdkPipeWithImagePublisher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SdkApi.class, isInAndroidSdk = false)
public class ShadowSdkApi {

    /** Records where the SDK copied the engine's resources; useLogs is not used. */
    @Implementation
    protected static void earlyInit(String fullPath, boolean useLogs) {
        StandInEngine.get().earlyInit(fullPath);
    }

    @Implementation
    protected static boolean start(int watchdogTimeout) {
        return StandInEngine.get().start();
    }

    @Implementation
    protected static boolean stop() {
        return StandInEngine.get().stop();
    }

    @Implementation
    protected static String handlerStateName() {
        return StandInEngine.get().stateName();
    }

    @Implementation
    protected static void enableCrashDump(String dumpFolder, String sampleId) {
    }

    @Implementation
    protected static boolean triggerCrashDump() {
        return false;
    }

    @Implementation
    protected static void disableCrashDump() {
    }

    @Implementation
    protected static String enableZMQTracing(String sessionId) {
        return "";
    }

    @Implementation
    protected static String disableZMQTracing() {
        return "";
    }

    @Implementation
    protected static void extractYUV420(Image frameData) {
    }

    @Implementation
    protected static SdkPipe registerLocalComponents(ComponentType[] types) {
        return new SdkPipe(StandInEngine.get().register(types));
    }

    @Implementation
    protected static SdkPipeWithImagePublisher registerLocalComponentsWithImage(ComponentType[] types) {
        return new SdkPipeWithImagePublisher(StandInEngine.get().register(types));
    }

    @Implementation
    protected static long getTime() {
        return StandInEngine.time();
    }

    @Implementation
    protected static void runBenchmark() {
    }
}
