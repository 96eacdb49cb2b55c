/*
 * Reports a recorded video file to native code through the camera callback, as a
 * StopAudioVideoCaptureResponse. doInBackground takes the path and checks that the file exists. It
 * logs the size and sends a message with the absolute path, MPEG-4 format, the in-view orientation
 * flag, and the actionId from the constructor. onPostExecute receives whatever doInBackground
 * returned and deletes that file if it exists.
 */
package com.welnolin.idcheckio.sdk.task

import android.os.AsyncTask
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.camera.ICameraCallback
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import java.io.File

class SendVideoTask(private val cameraCallback: ICameraCallback, val actionId: Int) : AsyncTask<String, Void, String>() {

    override fun doInBackground(vararg params: String?): String? {
        LoggingService.writeLog(javaClass.simpleName, "doInBackground: start", EnumLogLevel.DEBUG)
        // Nothing is sent when no path, or a null path, is passed to execute.
        if (params.isNotEmpty() && params[0] != null) {
            val fileName = params[0]
            val file = File(fileName)
            if (file.exists()) {
                // utiliser requete proto pour envoyer au natif
                val size = file.length()
                LoggingService.writeLog(javaClass.simpleName, "Video Size= $size bytes", EnumLogLevel.DEBUG)
                // This runs on the background thread, so sendCallbackMessage is called off the
                // main thread.
                cameraCallback.sendCallbackMessage(
                    ZmqProtobuf.StopAudioVideoCaptureResponse.newBuilder()
                        .setVideo(ZmqProtobuf.CapturedAudioVideo.newBuilder()
                            .setPath(file.absolutePath)
                            .setFormat(ZmqProtobuf.eVideoFormat.VideoFormat.MPEG_4)
                            .setVideoInViewOrientation(true)
                            .build())
                        .setVideoActionId(actionId)
                        .build())
            } else {
                LoggingService.writeLog(javaClass.simpleName, "doInBackground: file does not exists! '$fileName'", EnumLogLevel.ERROR)
            }
        }
        return null
    }

    override fun onPostExecute(fileName: String?) {
        LoggingService.writeLog(javaClass.simpleName, "onPostExecute: file sent '$fileName'", EnumLogLevel.DEBUG)
        // A null argument only produces a warning; no file is touched.
        if (fileName != null) {
            val file = File(fileName)
            if (file.exists()) {
                //Suppression file temporaire
                file.delete()
            } else {
                LoggingService.writeLog(javaClass.simpleName, "onPostExecute: file does not exists! '$fileName'", EnumLogLevel.ERROR)
            }
        } else {
            LoggingService.writeLog(javaClass.simpleName, "onPostExecute: fileName is NULL!", EnumLogLevel.WARN)
        }
    }
}
