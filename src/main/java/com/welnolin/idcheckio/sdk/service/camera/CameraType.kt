package com.welnolin.idcheckio.sdk.service.camera

/**
 * What the camera is used for at the moment.
 */
enum class CameraType {
    PREVIEW,
    VIDEO,
    CAPTURE
}
