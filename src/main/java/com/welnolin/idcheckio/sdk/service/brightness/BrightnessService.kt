/*
 * Keeps the host activity's screen at full brightness while the service runs, and reports the
 * window brightness to a message handler. start() backs up the system brightness and mode, marks
 * the service started and schedules a timer task every 500 ms. Each tick runs on the UI thread of
 * the activity found by unwrapping the context. It sends the window brightness when it differs
 * from the last value sent, then forces the window to full, and on "anssi" with write access the
 * system setting too. stop() cancels the timer, restores the backed-up values and clears all
 * state.
 */
package com.welnolin.idcheckio.sdk.service.brightness

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.provider.Settings

import com.welnolin.idcheckio.sdk.BuildConfig
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.allowWritePermission
import com.welnolin.idcheckio.sdk.utils.brightness
import com.welnolin.idcheckio.sdk.utils.brightnessAsFloat
import com.welnolin.idcheckio.sdk.utils.brightnessMode
import com.welnolin.idcheckio.sdk.utils.canWrite
import com.welnolin.idcheckio.sdk.utils.restoreAutoBrightness
import com.welnolin.idcheckio.sdk.utils.setBrightness
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

import java.util.Timer
import java.util.TimerTask

/**
 * BrightnessService class.
 *
 * This class is responsible of handling the brightness process.
 * It used to start, stop and increase the screen brightness over the existing
 *
 * @param mContext `Context` App context
 * @param msgHandler `IMsgHandler` ZMQ sockets handler
 * @param module `String` Module's ID
 * @property lastBrightness `Float?` Last brightness value sent
 * @property isStarted `Boolean` Check if brightness service is ready
 *
 */
internal class BrightnessService(val mContext: Context , val msgHandler: IMsgHandler, val module: String) {

    //Brightness handling
    private var timer: Timer? = null
    /**
     * Raw system brightness and mode captured by backupSettings; null before start and after stop,
     * in which case restoreSettings falls back to full window brightness.
     */
    private var previousSettingsBrightness: Int? = null
    private var previousSettingsMode: Int? = null

    /**
     * Last value passed to sendMessage; null means nothing has been sent yet, so the next tick
     * always sends.
     */
    private var lastBrightness: Float? = null
    /**
     * Checked both when scheduling and inside each tick, so UI-thread work queued by a tick does
     * nothing once stop has cleared it.
     */
    private var isStarted: Boolean = false

    private fun backupSettings() {
        previousSettingsBrightness = mContext.brightness
        previousSettingsMode = mContext.brightnessMode

        LoggingService.writeLog(TAG, "backupSettings: brightness=$previousSettingsBrightness mode=$previousSettingsMode", EnumLogLevel.DEBUG)
    }

    /**
     * Restores either the system settings or, when they can't be written, only the window.
     * Example: a backed-up brightness of 128 gives a window value of 128 / 255.0 ≈ 0.502; no
     * backup gives 1.0.
     */
    private fun restoreSettings() {
        if (mContext.canWrite && BuildConfig.FLAVOR == "anssi") {
            LoggingService.writeLog(TAG, "restoreSettings (canWrite=true): brightness=$previousSettingsBrightness mode=$previousSettingsMode", EnumLogLevel.DEBUG)
            previousSettingsBrightness?.let {
                mContext.setBrightness(it)
            }
            // Automatic mode is re-enabled only if it was the backed-up mode; otherwise the mode
            // is left as setBrightness leaves it.
            if (previousSettingsMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                mContext.restoreAutoBrightness()
        } else {
            LoggingService.writeLog(TAG, "restoreSettings (canWrite=false): brightness=$previousSettingsBrightness mode=$previousSettingsMode", EnumLogLevel.DEBUG)
            val activity = getActivity(mContext)
            val attributes = activity?.window?.attributes
            //Settings can't be written here => restore the window brightness instead
            attributes?.screenBrightness = previousSettingsBrightness?.let {
                (it / 255.0).toFloat()
            } ?: 1.0f
            // Assigning the attributes back to the window is what makes the changed
            // screenBrightness take effect.
            getActivity(mContext)?.window?.attributes = attributes
        }
    }

    /**
     * The timer fires immediately (delay 0) and then every 500 ms at a fixed rate; no timer is
     * created when isStarted is false.
     */
    private fun startService() {
        if (isStarted) {
            timer = Timer()
            timer?.scheduleAtFixedRate( object : TimerTask() {
                override fun run() {
                    getActivity(mContext)?.run {
                        runOnUiThread {
                            val attributes = window?.attributes
                            val currentBrightness = mContext.brightness

                            // A null or negative window brightness means the window follows the
                            // system setting, so the system value as a float is reported instead;
                            // otherwise the window's own value is reported.
                            var brightnessWindow = if (attributes?.screenBrightness == null) {
                                val brightness = mContext.brightnessAsFloat
                                LoggingService.writeLog(TAG, "startService: attributes?.screenBrightness == null (currentBrightness=$brightness)", EnumLogLevel.DEBUG)
                                brightness
                            } else {
                                if (attributes.screenBrightness < 0) {
                                    val brightness = mContext.brightnessAsFloat
                                    LoggingService.writeLog(TAG, "startService: attributes.screenBrightness < 0f (currentBrightness=$brightness)", EnumLogLevel.DEBUG)
                                    brightness
                                } else {
                                    LoggingService.writeLog(TAG, "startService: attributes.screenBrightness is ACTIVE (currentBrightness=${attributes.screenBrightness})", EnumLogLevel.DEBUG)
                                    attributes.screenBrightness
                                }
                            }

                            if (isStarted) {
                                // Sends only on change. For example, ticks reading 0.4 then 1.0
                                // send twice, and later ticks that keep reading 1.0 send nothing.
                                if (lastBrightness == null  || brightnessWindow != lastBrightness){
                                    LoggingService.writeLog(TAG, "startService: Brightness updated, sending new value : $brightnessWindow (lastBrightness=${lastBrightness.toString()})", EnumLogLevel.DEBUG)
                                    msgHandler.sendMessage(module, ZmqProtobuf.Measurement.newBuilder().setScreenBrightness(brightnessWindow).build())
                                    lastBrightness = brightnessWindow
                                }

                                // The system setting is only forced on the "anssi" flavor.
                                // canWrite is rechecked on every tick, so writes begin once
                                // access is granted.
                                if (mContext.canWrite && BuildConfig.FLAVOR == "anssi") {
                                    // Compares the raw 0–255 setting read at the start of this
                                    // tick, so the setting is written only when it is below full.
                                    if (currentBrightness != BRIGHTNESS_FULL) {
                                        LoggingService.writeLog(TAG, "startService: Brightness (settings) is not full", EnumLogLevel.DEBUG)
                                        mContext.setBrightness(BRIGHTNESS_FULL)
                                    }
                                }
                                //Force the window brightness to full
                                attributes?.screenBrightness = 1f
                                window?.attributes = attributes
                            }
                        }
                    }
                }
            }, 0, 500)
        } else {
            LoggingService.writeLog(TAG, "startService: Service is stopped", EnumLogLevel.DEBUG)
        }
    }

    /**
     * Gets the host activity from the mContext
     * @param context `Context?` App context
     */
    fun getActivity(context: Context?): Activity? {
        // Walks down ContextWrapper base contexts until an Activity is found. Any other context
        // gives null, and every caller then skips its window work.
        if (context == null) return null
        else if (context is Activity) return context
        else if (context is ContextWrapper) return getActivity(context.baseContext)

        return null
    }

    /**
     * Cancels the timer and stop brightness service
     */
    fun stop() {
        LoggingService.writeLog(TAG, "Stopping brightness service", EnumLogLevel.DEBUG)
        timer?.cancel()
        timer = null
        // Runs after the timer is cancelled, so no new tick can overwrite the restored brightness.
        restoreSettings()
        isStarted = false

        //Reset
        lastBrightness = null
        // Clearing the backups means a second stop without a new start sets the window to 1.0
        // rather than to earlier values.
        previousSettingsMode = null
        previousSettingsBrightness = null
    }

    /**
     * Starts the brightness service and takes settings backup to restore at the end
     */
    fun start() {
        // The backup is taken before anything is written, so the user's original values are the
        // ones restored.
        backupSettings()
        if ( (!mContext.canWrite) && BuildConfig.FLAVOR == "anssi")
            // Asked only on the "anssi" flavor and only when write access is missing; the service
            // starts either way and writes the setting only once canWrite becomes true.
            mContext.allowWritePermission()
        isStarted = true
        startService()
    }

    /**
     * Companion Object for default values
     */
    companion object {
        private const val TAG = "BrightnessService"
        /**
         * Top of the raw 0–255 system brightness scale written to the setting; the window uses 1f
         * for the same level.
         */
        private const val BRIGHTNESS_FULL = 255
    }
}
