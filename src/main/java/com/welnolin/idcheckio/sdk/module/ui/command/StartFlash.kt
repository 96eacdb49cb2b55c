/*
 * Turns the camera flash on through the camera service and logs the request at debug level first.
 */
package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.camera.CameraService
import com.welnolin.idcheckio.sdk.service.log.LoggingService

class StartFlash(var cameraService: CameraService) : Command {

    override fun execute() {
        LoggingService.writeLog("StartFlash", "Starting flash", EnumLogLevel.DEBUG)
        cameraService.startFlash()
    }
}
