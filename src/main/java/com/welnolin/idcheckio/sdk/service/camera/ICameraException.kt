package com.welnolin.idcheckio.sdk.service.camera

/**
 * Camera failures reported by the camera services.
 */
interface ICameraException {
    fun onCameraError(code: Int)

    fun onCameraDisconnection()
}
