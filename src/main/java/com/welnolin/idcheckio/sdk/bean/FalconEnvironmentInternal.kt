package com.welnolin.idcheckio.sdk.bean

/**
 * Liveness websocket server of each environment (same names as [SdkEnvironmentInternal]).
 * The system property idcheckio.liveness.url, when set, replaces the URL of every environment.
 */
enum class FalconEnvironmentInternal(private val url: String) {
    PROD("wss://liveness.vendor.example/ws"),
    DEMO("wss://liveness-test.vendor.example/ws"),
    QUALIF("wss://liveness.qualif.vendor.example/ws"),
    GALLAM("wss://liveness.gallam.vendor.example/ws");

    val wss: String
        get() = System.getProperty("idcheckio.liveness.url") ?: url
}
