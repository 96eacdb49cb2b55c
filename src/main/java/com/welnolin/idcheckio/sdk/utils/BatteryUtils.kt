/*
 * Reads the last battery broadcast once and logs it as a percentage together with the plug state.
 * With a null receiver nothing stays registered, so there is nothing to unregister later.
 */
package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService

/**
 * Battery helpers.
 */
object BatteryUtils {
    private const val TAG = "BatteryUtils"

    /**
     * Logs the battery level and charging state (read from the sticky ACTION_BATTERY_CHANGED).
     */
    fun monitorBatteryStatus(context: Context) {
        // With a null receiver, this returns the sticky intent or null.
        val status = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = status?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = status?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val plugged = status?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        // A missing level or scale gives -1. Integer division truncates, so level 45 with scale 50
        // gives 90.
        val percent = if (level >= 0 && scale > 0) level * 100 / scale else -1
        LoggingService.writeLog(TAG, "Battery: $percent% (plugged=$plugged)", EnumLogLevel.INFO)
    }
}
