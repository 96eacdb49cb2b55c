/*
 * Listens on a named SdkPipe in the background and forwards each non-empty message, with its send
 * date, to a MsgHandler on the main thread. doInBackground looks up the pipe in the handler's
 * sdkPipeMap. It then loops on blocking receive calls while the handler is started and the task is
 * not cancelled, publishing each message as progress. onProgressUpdate passes each published
 * message to processMessage. A NativeException ends the loop.
 */
package com.welnolin.idcheckio.sdk.task

import android.os.AsyncTask
import com.welnolin.android.etrace.utils.exceptions.NativeException
import com.welnolin.android.sdkapi.SdkMessage
import com.welnolin.android.sdkapi.SdkPipe
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.handler.IMsgHandler.MsgWithMetadata
import com.welnolin.idcheckio.sdk.handler.MsgHandler
import com.welnolin.idcheckio.sdk.service.log.LoggingService

class ReceiveMessageTask(pipeName: String?) : AsyncTask<MsgHandler, MsgWithMetadata, Void?>() {

    var sdkPipe : SdkPipe? = null
    /**
     * When no pipe name is given, the literal "javaClass" serves as both the map key and the log
     * tag.
     */
    val name : String = pipeName ?: "javaClass"
    /**
     * Assigned at the start of doInBackground, before any publishProgress, so it is set by the
     * time onProgressUpdate reads it.
     */
    lateinit var msgHandler: MsgHandler

    override fun doInBackground(vararg params: MsgHandler): Void? {
        // AsyncTask runs on a pooled thread, so the name is saved here and restored at the end to
        // avoid leaking the temporary name to later tasks.
        val previousThreadName = Thread.currentThread().name
        msgHandler = params[0]
        sdkPipe = msgHandler.sdkPipeMap[name]

        if (sdkPipe != null) {
            Thread.currentThread().name = "$name ReceiveMessageTask"
            LoggingService.writeLog(name, "listen to message.", EnumLogLevel.DEBUG)

            // A local non-null copy, because sdkPipe is a mutable var and cannot be smart-cast.
            val pipe : SdkPipe = sdkPipe!!
            // The condition is rechecked only after receive returns, so stopping takes effect
            // after the current receive finishes.
            while ((msgHandler).isStarted && !isCancelled) {
                try {
                    val sdkMessage : SdkMessage = pipe.receive()
                    val data : ByteArray? = sdkMessage.data
                    val sendDate : Long = sdkMessage.sendDate

                    if ((data != null) && (data.isNotEmpty())) {
                        LoggingService.writeLog(name, "Received msg with size " + data.size, EnumLogLevel.DEBUG)
                        publishProgress(MsgWithMetadata(data, sendDate))
                    } else
                        LoggingService.writeLog(name, "Received empty msg", EnumLogLevel.DEBUG)

                    // Each received message is closed, whether it was empty or published.
                    sdkMessage.close()
                } catch (e: NativeException) {
                    LoggingService.writeLog(name, "Failed to receive message", EnumLogLevel.ERROR, e)
                    // One receive failure ends listening for good; the task then finishes.
                    break
                }
            }

            LoggingService.writeLog(name, "Stop to receive message.", EnumLogLevel.DEBUG)
        } else
            LoggingService.writeLog(name, "The pipe $name is null", EnumLogLevel.WARN)

        // Reached whether or not the pipe was found, so the thread name is always restored.
        Thread.currentThread().name = previousThreadName
        return null
    }

    @Deprecated("Deprecated in Java")
    override fun onCancelled() {
        super.onCancelled()
        val startTime = System.currentTimeMillis()
        LoggingService.writeLog("Module", "Stopping $name in : ${System.currentTimeMillis() - startTime} ms", EnumLogLevel.DEBUG)
    }

    @Suppress("DEPRECATION")
    override fun onProgressUpdate(vararg values: MsgWithMetadata?) {
        val data : ByteArray? = values[0]?.data

        if ((data != null) && (data.isNotEmpty()))
            // The data was checked above, so processMessage only gets messages whose payload has
            // at least one byte.
            msgHandler.processMessage(values[0]!!)
        else
            LoggingService.writeLog("Module", "$name empty msg", EnumLogLevel.VERBOSE)
    }
}
