package com.welnolin.idcheckio.sdk;

/**
 * Build constants of the SDK (what Gradle would generate): a release build of the default flavour.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
}
