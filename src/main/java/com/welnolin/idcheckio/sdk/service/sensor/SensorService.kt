/*
 * Wraps the device accelerometer and forwards its readings to an ISensorCallback. On construction
 * it checks for an accelerometer and records that sensor's minimum delay, and also its maximum
 * delay on Lollipop and later. startSensor registers this object as the listener for the first
 * accelerometer at the normal rate. Each accelerometer event then reaches the callback as three
 * axis values until stopSensor unregisters it.
 */
package com.welnolin.idcheckio.sdk.service.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService

class SensorService(private val mContext: Context, private val iSensorCallback: ISensorCallback) : SensorEventListener {
    private val sensorManager: SensorManager? =
        mContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    val isSensorSupported: Boolean =
        sensorManager != null && sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER) != null && sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size > 0
    var minDelay: Int? = null
    var maxDelay: Int? = null

    init {
        if (isSensorSupported) {
            val accelerometer = sensorManager!!.getSensorList(Sensor.TYPE_ACCELEROMETER)[0]
            minDelay = accelerometer.minDelay
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                maxDelay = accelerometer.maxDelay
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    override fun onSensorChanged(event: SensorEvent?) {
        if (event != null && null != event.sensor && event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // Android orders accelerometer values as x, y and z acceleration.
            iSensorCallback.onMovement(event.values[0], event.values[1], event.values[2])
        }
    }

    fun startSensor(): Boolean {
        LoggingService.writeLog(TAG, "Starting sensor ...", EnumLogLevel.INFO)
        if (isSensorSupported) {
            sensorManager!!.registerListener(
                this,
                sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER)[0],
                SensorManager.SENSOR_DELAY_NORMAL
            )
            return true
        } else {
            LoggingService.writeLog(
                TAG,
                "Accelerometer not supported by device",
                EnumLogLevel.WARN
            )
            // Nothing is registered in this case, so onMovement is never called.
            return false
        }
    }

    fun stopSensor() {
        // The check only covers a missing sensor service; it runs the same way whether or not
        // startSensor registered anything.
        if (null != sensorManager) {
            sensorManager.unregisterListener(this)
        }
    }

    companion object {
        private const val TAG = "SensorService"
    }
}
