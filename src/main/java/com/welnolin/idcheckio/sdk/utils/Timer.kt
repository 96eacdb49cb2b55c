/*
 * Supplies a nanosecond camera timestamp from System.nanoTime or elapsedRealtimeNanos, selected by
 * process-wide state that setNanoTimeSource changes, and a general time read from SdkApi.
 */
package com.welnolin.idcheckio.sdk.utils

import android.os.SystemClock
import com.welnolin.android.sdkapi.SdkApi

object Timer {
    enum class TimeSource {
        NANO_TIME, ELAPSED_REALTIME
    }

    private var mSource = TimeSource.NANO_TIME

    val cameraNanoTime: Long
        get() = if (mSource == TimeSource.NANO_TIME) System.nanoTime() else SystemClock.elapsedRealtimeNanos()

    val time: Long
        get() = SdkApi.getTime()

    fun setNanoTimeSource(source: TimeSource) {
        mSource = source
    }
}
