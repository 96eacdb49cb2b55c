/*
 * Appends each message to a file after a separator line, then reports the file path through
 * LoggingService.
 */
package com.welnolin.idcheckio.gateway.network.interceptor

import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import java.io.File

class FileLogger(private val outFile: File) {
    val TAG: String = "FileLogger"

    fun log(message: String) {
        try {
            outFile.appendText("\n\n== New Request ==\n")
            outFile.appendText(message)

            LoggingService.writeLog(TAG, "Request intercepted -> ${outFile.absolutePath}", EnumLogLevel.DEBUG)
        } catch (e: Exception) {
            LoggingService.writeLog(TAG, "Error during request interception", EnumLogLevel.ERROR, e)
        }
    }
}
