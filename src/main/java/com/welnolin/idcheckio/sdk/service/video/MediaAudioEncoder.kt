/*
 * Encodes microphone audio to mono AAC at 44.1 kHz and 64 kbit/s through MediaCodec, as a
 * MediaEncoder subclass tied to a MediaMuxerCaptureWrapper. prepare picks an encoder, configures
 * and starts the codec, stores it in mediaCodec and notifies the listener. startRecording then
 * launches an AudioThread that reads 16-bit PCM from the first audio source that initializes. The
 * thread passes each chunk to encode with a ptsUs timestamp and calls frameAvailableSoon after it.
 * The thread loops only while the inherited isCapturing flag is true and requestStop and isEOS are
 * false. release only drops the thread reference before the base release.
 */
package com.welnolin.idcheckio.sdk.service.video

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Build
import android.os.Process
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import java.nio.ByteBuffer

class MediaAudioEncoder(wrapper: MediaMuxerCaptureWrapper?, listener: MediaEncoder.MediaEncoderListener) :
    MediaEncoder(wrapper, listener) {
    private var audioThread: AudioThread? = null
    override fun prepare() {
        LoggingService.writeLog(TAG, "prepare()", EnumLogLevel.VERBOSE)
        // A trackIndex of -1 means no muxer track has been assigned yet; isEOS and muxerStarted
        // both start out false.
        trackIndex = -1
        isEOS = false
        muxerStarted = isEOS
        // get the audio codec with aac format
        val mime = MIME_TYPE
        val codecInfo = selectAudioCodec(mime)
        // Without a matching encoder, prepare returns with mediaCodec unset and the listener never
        // told.
        if (codecInfo == null) {
            LoggingService.writeLog(
                TAG,
                "prepare : Unable to find an appropriate codec for $mime",
                EnumLogLevel.ERROR
            )
            return
        }
        LoggingService.writeLog(
            TAG,
            "prepare: selected codec: ${codecInfo.name}",
            EnumLogLevel.DEBUG
        )
        // The single channel here matches the CHANNEL_IN_MONO format that AudioThread records in.
        val audioFormat = MediaFormat.createAudioFormat(
            mime,
            SAMPLE_RATE, 1
        )
        audioFormat.setInteger(
            MediaFormat.KEY_AAC_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AACObjectLC
        )
        audioFormat.setInteger(
            MediaFormat.KEY_CHANNEL_MASK,
            AudioFormat.CHANNEL_IN_MONO
        )
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1)
        LoggingService.writeLog(
            TAG,
            "prepare: format = $audioFormat",
            EnumLogLevel.DEBUG
        )
        val codec = MediaCodec.createEncoderByType(mime)
        codec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        mediaCodec = codec
        LoggingService.writeLog(TAG, "prepare finished", EnumLogLevel.DEBUG)
        // A listener exception is only logged; the codec stays started and assigned.
        try {
            listener.onPrepared(this)
        } catch (e: Exception) {
            LoggingService.writeLog(
                TAG,
                "prepare: An error occurred",
                EnumLogLevel.ERROR,
                e
            )
        }
    }

    override fun release() {
        // The running thread is not stopped here; it exits once its loop condition fails.
        audioThread = null
        super.release()
    }

    override fun startRecording() {
        super.startRecording()
        // create and execute audio capturing thread
        if (audioThread == null) {
            audioThread = AudioThread()
            audioThread!!.start()
        }
    }

    /**
     * Thread to capture audio data from internal mic as uncompressed 16bit PCM data
     * and write them to the MediaCodec encoder
     */
    inner class AudioThread : Thread() {
        override fun run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            try {
                val minBufferSize = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                val audioBufSize = FRAMES_PER_BUFFER * SAMPLES_PER_FRAME
                // When the system minimum exceeds 25 * 1024 = 25600 bytes, it is rounded up to
                // whole 1024-byte frames and doubled. For example, a minimum of 30000 gives (29 +
                // 1) * 1024 * 2 = 61440 bytes.
                val values =
                    if (audioBufSize < minBufferSize) (minBufferSize / SAMPLES_PER_FRAME + 1) * SAMPLES_PER_FRAME * 2 else audioBufSize
                var audioRecord: AudioRecord? = null
                // Sources are tried in AUDIO_SOURCES order. A source that throws or does not reach
                // STATE_INITIALIZED leaves audioRecord null, and the next source is tried.
                for (source in AUDIO_SOURCES) {
                    try {
                        audioRecord = AudioRecord(
                            source, SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, values
                        )
                        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) audioRecord = null
                    } catch (e: Exception) {
                        audioRecord = null
                    }
                    if (audioRecord != null) break
                }
                if (audioRecord == null) {
                    LoggingService.writeLog(
                        TAG,
                        "AudioThread.run: failed to initialize AudioRecord, check if AUDIO permission is enabled",
                        EnumLogLevel.ERROR
                    )
                } else {
                    try {
                        // Capture is checked once before recording starts. If it has already
                        // ended, the recorder is released without any read.
                        if (isCapturing!!) {
                            LoggingService.writeLog(
                                TAG,
                                "AudioThread.run: start audio recording",
                                EnumLogLevel.VERBOSE
                            )
                            // Each read asks for SAMPLES_PER_FRAME bytes, so a chunk holds at most
                            // 1024 bytes, which is 512 mono 16-bit samples.
                            val buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME)
                            var readBytes: Int
                            audioRecord.startRecording()
                            try {
                                while (isCapturing!! && !requestStop!! && !isEOS!!) {
                                    // read audio data from internal mic
                                    buf.clear()
                                    readBytes = audioRecord.read(buf, SAMPLES_PER_FRAME)
                                    if (readBytes > 0) {
                                        // set audio data to encoder
                                        buf.position(readBytes)
                                        buf.flip()
                                        encode(buf, readBytes, ptsUs.toLong())
                                        frameAvailableSoon()
                                    }
                                }
                                // One more signal after the loop ends.
                                frameAvailableSoon()
                            } finally {
                                // stop runs here and release runs in the outer finally, so the
                                // recorder is freed even if encode throws.
                                audioRecord.stop()
                            }
                        }
                    } finally {
                        audioRecord.release()
                    }
                }
            } catch (e: Exception) {
                LoggingService.writeLog(
                    TAG,
                    "AudioThread.run: An error occurred during AudioRecord initialization",
                    EnumLogLevel.ERROR,
                    e
                )
            }
            LoggingService.writeLog(
                TAG,
                "AudioThread: finished",
                EnumLogLevel.VERBOSE
            )
        }
    }

    companion object {
        private const val TAG = "MediaAudioEncoder"
        private const val MIME_TYPE = "audio/mp4a-latm"
        private const val SAMPLE_RATE = 44100 // 44.1[KHz] is only setting guaranteed to be available on all devices.
        private const val BIT_RATE = 64000
        /**
         * Used as a byte count by the buffer sizing and by read in AudioThread.
         */
        private const val SAMPLES_PER_FRAME = 1024 // AAC, bytes/frame/channel
        private const val FRAMES_PER_BUFFER = 25 // AAC, frame/buffer/sec

        /**
         * select a codec that matches a specific MIME type, preferring the Google AAC encoder
         * @param mimeType
         * @return null if no codec matched
         */
        private fun selectAudioCodec(mimeType: String): MediaCodecInfo? {
            var result: MediaCodecInfo? = null
            // get the list of available codecs
            val infoList: MutableList<MediaCodecInfo> = ArrayList()
            // Both branches collect every encoder whose supported types match mimeType, ignoring
            // case. The Lollipop branch reads the codecInfos array; older releases walk the list
            // by index.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val codecInfos = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
                for (codecInfo in codecInfos) {
                    if (!codecInfo.isEncoder) {
                        continue
                    }
                    val types = codecInfo.supportedTypes
                    for (j in types.indices) {
                        if (types[j].equals(mimeType, ignoreCase = true)) {
                            LoggingService.writeLog(
                                TAG,
                                "codec:" + codecInfo.name + ",MIME=" + types[j],
                                EnumLogLevel.DEBUG
                            )
                            infoList.add(codecInfo)
                        }
                    }
                }
            } else {
                val numCodecs = MediaCodecList.getCodecCount()
                for (i in 0 until numCodecs) {
                    val codecInfo = MediaCodecList.getCodecInfoAt(i)
                    if (!codecInfo.isEncoder) {
                        continue
                    }
                    val types = codecInfo.supportedTypes
                    for (j in types.indices) {
                        if (types[j].equals(mimeType, ignoreCase = true)) {
                            LoggingService.writeLog(
                                TAG,
                                "codec:" + codecInfo.name + ",MIME=" + types[j],
                                EnumLogLevel.DEBUG
                            )
                            infoList.add(codecInfo)
                        }
                    }
                }
            }
            LoggingService.writeLog(
                TAG,
                "Matching codecs:" + infoList.size,
                EnumLogLevel.DEBUG
            )
            for (i in infoList.indices) {
                LoggingService.writeLog(
                    TAG,
                    "$i -> ${infoList[i].name} - ${infoList[i].supportedTypes.joinToString()}",
                    EnumLogLevel.DEBUG
                )
            }

            // look for a 'google.aac.encoder' codec
            for (info in infoList) {
                // Among the matches, a codec with this name is preferred.
                if (info.name.equals("OMX.google.aac.encoder", ignoreCase = true)) {
                    result = info
                    break
                }
            }

            // If not found, return the first one
            if (result == null && infoList.isNotEmpty()) {
                // Without the preferred codec, the first match in list order is used; with no
                // matches the result stays null.
                result = infoList[0]
            }
            return result
        }

        /**
         * audio source to use to record audio from internal mic
         */
        private val AUDIO_SOURCES = intArrayOf(
            MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT, MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.VOICE_RECOGNITION
        )
    }
}
