package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.service.camera.camera1.Camera1Service

/**
 * Tap to focus: one autofocus pass, Camera1 only (null with Camera2, then nothing happens).
 */
class OneShotFocus(private val cameraService: Camera1Service?) : Command {
    override fun execute() {
        cameraService?.camera1AutoFocusService?.oneShotFocus()
    }
}
