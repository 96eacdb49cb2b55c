package com.welnolin.idcheckio.sdk.bean

/**
 * State of the Camera1 autofocus loop (Camera1AutoFocusService).
 */
enum class AutoFocusStatus {
    FAIL,
    SUCCESS,
    BLOCK,
    IN_PROGRESS,
    UNAVAILABLE,
    STOPPED
}
