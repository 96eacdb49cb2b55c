package com.welnolin.idcheckio.sdk.interfaces

import com.welnolin.idcheckio.sdk.interfaces.camera.CameraData

/**
 * Available cameras message
 */
data class AvailableCamerasMsg(val cameras: List<CameraData>) : IdcheckioMsg()
