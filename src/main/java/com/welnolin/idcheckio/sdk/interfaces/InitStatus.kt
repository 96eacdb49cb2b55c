package com.welnolin.idcheckio.sdk.interfaces

/**
 * State of the SDK initialisation, as set by Idcheckio (activate, preload, stop).
 */
enum class InitStatus {
    NOT_STARTED,
    PRELOADING,
    PRELOAD_DONE,
    PENDING,
    SUCCESS,
    FAILED,
    STOPPING,
    WAITING_FOR_RESTART
}
