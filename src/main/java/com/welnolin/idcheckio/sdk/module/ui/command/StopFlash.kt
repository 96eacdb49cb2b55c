/*
 * Turns the camera flash off through the camera service and logs the request at debug level first.
 */
package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.camera.CameraService
import com.welnolin.idcheckio.sdk.service.log.LoggingService

class StopFlash(var cameraService: CameraService) : Command {

    override fun execute() {
        LoggingService.writeLog("StopFlash", "Stopping flash", EnumLogLevel.DEBUG)
        cameraService.stopFlash()
    }
}
