package com.welnolin.idcheckio.sdk.bean

/**
 * Environment the gateway calls go to (RetrofitClient, BaseUrlInterceptor, ApiExecutor).
 */
enum class SdkEnvironmentInternal {
    PROD,
    DEMO,
    QUALIF,
    GALLAM
}
