/*
 * Static bridge to a native library: every method but two is native, and those two single-type
 * registration helpers wrap their argument in a one-element array and delegate to the array-taking
 * native calls, which return the pipe objects defined alongside.
 */
package com.welnolin.android.sdkapi;

import android.media.Image;

public class SdkApi {
    public static native void earlyInit(String fullPath, boolean useLogs);

    public static native boolean start(int watchdogTimeout);
    public static native boolean stop();

    public static native String handlerStateName();

    public static native void enableCrashDump(String dumpFolder, String sampleId);
    public static native boolean triggerCrashDump();
    public static native void disableCrashDump();

    public static native String enableZMQTracing(String sessionId);
    public static native String disableZMQTracing();

    public static native void extractYUV420(Image frameData);

    /**
     * Builds {type} and delegates, so this behaves exactly like registerLocalComponents called
     * with a single-element array.
     */
    public static SdkPipe registerLocalComponent(final ComponentType type) {
        return registerLocalComponents(new ComponentType[] { type });
    }

    public static native SdkPipe registerLocalComponents(ComponentType[] types);

    public static SdkPipeWithImagePublisher registerLocalComponentWithImage(final ComponentType type) {
        return registerLocalComponentsWithImage(new ComponentType[] { type });
    }

    public static native SdkPipeWithImagePublisher registerLocalComponentsWithImage(ComponentType[] types);

    public static native long getTime();

    public static native void runBenchmark();
}
