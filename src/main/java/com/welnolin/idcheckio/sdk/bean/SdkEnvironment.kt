package com.welnolin.idcheckio.sdk.bean

/**
 * Environment given to Idcheckio.activate; each name is also a [SdkEnvironmentInternal] name.
 */
enum class SdkEnvironment {
    PROD,
    DEMO
}
