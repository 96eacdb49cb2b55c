package com.welnolin.idcheckio.sdk.service.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import java.nio.ByteBuffer

/**
 * MP4 file written from the encoders registered with it (one video, optionally one audio). The
 * muxer starts once every encoder has added its track and stops when the last one has stopped;
 * [onStopped] then runs on the stopping encoder's thread, with the file complete.
 * @throws java.io.IOException when the file cannot be created
 */
class MediaMuxerCaptureWrapper(val outputPath: String) {
    private val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private val encoders = mutableListOf<MediaEncoder>()
    private var startedCount = 0

    var isStarted = false
        private set
    var onStopped: (() -> Unit)? = null

    internal fun addEncoder(encoder: MediaEncoder) {
        encoders.add(encoder)
    }

    fun prepare() = encoders.forEach { it.prepare() }

    fun startRecording() = encoders.forEach { it.startRecording() }

    fun stopRecording() = encoders.forEach { it.stopRecording() }

    /** Called by each encoder once its track is added; true when the muxer runs. */
    @Synchronized
    internal fun start(): Boolean {
        startedCount++
        if (startedCount == encoders.size) {
            muxer.start()
            isStarted = true
            (this as Object).notifyAll()
            LoggingService.writeLog(TAG, "Muxer started: $outputPath", EnumLogLevel.DEBUG)
        }
        return isStarted
    }

    /** Called by each started encoder when it ends. */
    @Synchronized
    internal fun stop() {
        startedCount--
        if (startedCount <= 0 && isStarted) {
            muxer.stop()
            muxer.release()
            isStarted = false
            LoggingService.writeLog(TAG, "Muxer stopped: $outputPath", EnumLogLevel.DEBUG)
            onStopped?.invoke()
        }
    }

    @Synchronized
    internal fun addTrack(format: MediaFormat): Int = muxer.addTrack(format)

    @Synchronized
    internal fun writeSampleData(trackIndex: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (isStarted) muxer.writeSampleData(trackIndex, buffer, info)
    }

    companion object {
        private const val TAG = "MediaMuxerCaptureWrapper"
    }
}
