/*
 * Runs one MediaCodec on its own thread and moves its output into a shared muxer. The lock guards
 * the capture flags and a drain counter: frameAvailableSoon raises the counter and wakes the
 * thread, which drains once per count. stopRecording makes the thread drain, signal end of stream,
 * drain until the codec's end-of-stream flag, then release. The muxer starts only after every
 * registered encoder has reported its output format, so drain blocks on it in between, and release
 * undoes each encoder's start so the muxer stops with the last one.
 */
package com.welnolin.idcheckio.sdk.service.video

import android.media.MediaCodec
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import java.lang.ref.WeakReference
import java.nio.ByteBuffer

/**
 * Base of the encoders feeding a [MediaMuxerCaptureWrapper]. A subclass configures [mediaCodec] in
 * prepare(); startRecording() starts a thread that drains the codec into the muxer each time
 * frameAvailableSoon() is called, until stopRecording() ends the stream.
 */
abstract class MediaEncoder(wrapper: MediaMuxerCaptureWrapper?, protected val listener: MediaEncoderListener) : Runnable {

    interface MediaEncoderListener {
        fun onPrepared(encoder: MediaEncoder)
    }

    private val lock = Object()
    /**
     * Weak reference: once the wrapper is collected, drain and release skip it.
     */
    private val weakMuxer = WeakReference(wrapper)
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Pending drain requests; three calls before the thread wakes give three drain passes.
     */
    private var requestDrain = 0
    /**
     * Timestamp of the last sample written, used as the floor for ptsUs.
     */
    private var prevOutputPtsUs = 0L

    protected var trackIndex = -1
    protected var isEOS: Boolean? = false
    protected var muxerStarted: Boolean? = false
    protected var mediaCodec: MediaCodec? = null
    @Volatile
    protected var isCapturing: Boolean? = false
    @Volatile
    protected var requestStop: Boolean? = false

    /** Presentation time in microseconds, never going back. */
    protected val ptsUs: Long
        get() = maxOf(System.nanoTime() / 1000L, prevOutputPtsUs)

    init {
        // Registering here lets the wrapper's prepare, start and stop reach this encoder; a null
        // wrapper leaves it unregistered.
        wrapper?.addEncoder(this)
    }

    abstract fun prepare()

    open fun startRecording() {
        synchronized(lock) {
            isCapturing = true
            requestStop = false
        }
        // Starts a new drain thread on each call, named after the subclass.
        Thread(this, javaClass.simpleName).start()
    }

    open fun stopRecording() {
        synchronized(lock) {
            // Only the first stop while capturing takes effect.
            if (isCapturing != true || requestStop == true) return
            requestStop = true
            lock.notifyAll()
        }
    }

    /** Tells the drain thread new output is coming; false once the encoder stops. */
    fun frameAvailableSoon(): Boolean {
        synchronized(lock) {
            if (isCapturing != true || requestStop == true) return false
            requestDrain++
            lock.notifyAll()
        }
        return true
    }

    override fun run() {
        while (true) {
            var stop: Boolean
            var drainNow: Boolean
            // Reads both flags under the lock and waits at most 100 ms when idle, so a missed
            // notify only delays the loop.
            synchronized(lock) {
                stop = requestStop == true
                drainNow = requestDrain > 0
                if (drainNow) requestDrain--
                if (!stop && !drainNow) lock.wait(WAIT_MS)
            }
            // Stop takes precedence over pending drains: the first drain empties what is queued,
            // and the second runs after end of stream until the codec's end-of-stream flag.
            if (stop) {
                drain()
                signalEndOfInputStream()
                drain()
                release()
                return
            }
            if (drainNow) drain()
        }
    }

    /** Ends the input; input-buffer encoders queue an empty end-of-stream buffer. */
    protected open fun signalEndOfInputStream() {
        encode(null, 0, ptsUs)
    }

    open fun release() {
        isCapturing = false
        try {
            mediaCodec?.stop()
            mediaCodec?.release()
        } catch (e: Exception) {
            LoggingService.writeLog(TAG, "release: codec", EnumLogLevel.ERROR, e)
        }
        mediaCodec = null
        // Only an encoder that reached muxer.start calls stop, which keeps the wrapper's started
        // count balanced.
        if (muxerStarted == true) {
            muxerStarted = false
            try {
                weakMuxer.get()?.stop()
            } catch (e: Exception) {
                LoggingService.writeLog(TAG, "release: muxer", EnumLogLevel.ERROR, e)
            }
        }
    }

    /** Queues [length] bytes of [buffer] as input; a null buffer marks the end of the stream. */
    fun encode(buffer: ByteBuffer?, length: Int, presentationTimeUs: Long) {
        val codec = mediaCodec ?: return
        if (isCapturing != true) return
        // Input is dropped, not retried, when the encoder is not capturing or no input buffer
        // frees up within 10 ms.
        val index = codec.dequeueInputBuffer(TIMEOUT_US)
        if (index < 0) return
        // A null buffer or a non-positive length both end the stream; isEOS then makes drain keep
        // polling past timeouts.
        if (buffer == null || length <= 0) {
            isEOS = true
            codec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        } else {
            // Copies the remaining bytes of buffer into the cleared codec buffer.
            codec.getInputBuffer(index)?.apply { clear(); put(buffer) }
            codec.queueInputBuffer(index, 0, length, presentationTimeUs, 0)
        }
    }

    private fun drain() {
        val codec = mediaCodec ?: return
        val muxer = weakMuxer.get() ?: return
        var tries = 0
        // isCapturing turns false on the end-of-stream buffer or in release, which ends the loop.
        while (isCapturing == true) {
            val index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
            when {
                // Before end of stream, gives up after more than five timeouts in this pass; tries
                // is never reset, so they need not be consecutive. After end of stream it keeps
                // polling.
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (isEOS != true && ++tries > MAX_TRIES) return
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    trackIndex = muxer.addTrack(codec.outputFormat)
                    muxerStarted = true
                    // start returns false until every registered encoder has added its track; the
                    // wait wakes on the wrapper's notifyAll or every 100 ms, and ends if capture
                    // stops.
                    if (!muxer.start()) {
                        synchronized(muxer) { while (!muxer.isStarted && isCapturing == true) (muxer as Object).wait(100) }
                    }
                }
                index >= 0 -> {
                    val data = codec.getOutputBuffer(index)
                    // Codec config data is not written as a sample.
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) bufferInfo.size = 0
                    if (data != null && bufferInfo.size != 0 && muxerStarted == true) {
                        // The codec's timestamp is replaced by the drain-time clock, which is
                        // never earlier than the previous sample.
                        bufferInfo.presentationTimeUs = ptsUs
                        muxer.writeSampleData(trackIndex, data, bufferInfo)
                        prevOutputPtsUs = bufferInfo.presentationTimeUs
                    }
                    // Every dequeued buffer is released, whether or not it was written.
                    codec.releaseOutputBuffer(index, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        isCapturing = false
                        return
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "MediaEncoder"
        private const val TIMEOUT_US = 10000L
        private const val WAIT_MS = 100L
        private const val MAX_TRIES = 5
    }
}
