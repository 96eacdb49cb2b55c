package com.welnolin.idcheckio.sdk.service.sensor

/**
 * Accelerometer values from [SensorService].
 */
interface ISensorCallback {
    fun onMovement(x: Float, y: Float, z: Float)
}
