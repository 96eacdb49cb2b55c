package com.welnolin.idcheckio.sdk.service.log

import android.util.Log
import com.welnolin.idcheckio.sdk.BuildConfig
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel.DEBUG
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel.ERROR
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel.INFO
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel.VERBOSE
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel.WARN

/**
 * Service for displaying Log in Logcat exclusively in SDK Debug
 */
internal object LoggingService {
    /**
     * This flag is mutable and global, so setting it affects every caller of writeLog.
     */
    var isLogDisable = false

    /**
     * Display Log
     *
     * @param logTag  tag to display
     * @param message message to display
     * @param logLevel level of Log
     * @param e Exception to display if any
     */
    @JvmStatic
    fun writeLog(logTag: String, message: String, logLevel: EnumLogLevel, e: Exception? = null) {
        // isLogDisable silences every level, even in debug builds.
        if (!isLogDisable) {
            when (logLevel) {
                // Every level is gated on BuildConfig.DEBUG, so release builds write nothing. The
                // level only picks the Logcat priority and is not a threshold.
                VERBOSE -> if (BuildConfig.DEBUG) {
                    Log.v(logTag, message, e)
                }
                DEBUG -> if (BuildConfig.DEBUG) {
                    Log.d(logTag, message, e)
                }
                INFO -> if (BuildConfig.DEBUG) {
                    Log.i(logTag, message, e)
                }
                WARN -> if (BuildConfig.DEBUG) {
                    Log.w(logTag, message, e)
                }
                ERROR -> if (BuildConfig.DEBUG) {
                    Log.e(logTag, message, e)
                }
            }
        }
    }
}
