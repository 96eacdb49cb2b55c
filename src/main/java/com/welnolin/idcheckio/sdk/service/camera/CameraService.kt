package com.welnolin.idcheckio.sdk.service.camera

import android.content.Context
import android.graphics.SurfaceTexture

import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer

interface CameraService {

    fun getCameraView(): SurfaceViewRenderer?

    fun isStarted(): Boolean

    /* SERVING CAMERA SERVICE FROM MODULE */

    /**
     * Starts the camera
     */
    fun openCamera()

    /**
     * Takes the picture using the camera with or without sound
     * @param playSound `Boolean` Plays the shutter sound
     */
    fun takePicture(playSound: Boolean)

    /**
     * Closes the camera
     */
    fun stopCamera()

    /**
     * Inform the module to send the next preview frame
     */
    fun enableSendNextPreviewFrame()

    /**
     * Returns the current HFOV of the current camera
     * @return `Double` HFOV current camera
     */
    fun currentHFov(): Double


    fun resetSession()

    /* INTERNAL FUNCTIONS */
    fun handleSetSurfaceTexture(st: SurfaceTexture)

    fun startPreview()
    fun stopPreview()
    fun getAllCameraInfos(context: Context): List<Characteristics>
    fun startCamera(context: Context, currentCamera: Characteristics, cameraHandler: CameraHandler)

    fun startVideo(FPS: Int, withAudio : Boolean)
    /**
     * null is the default when no result value is passed.
     */
    fun stopVideo(saveResult: Int? = null)

    fun startFlash()
    fun stopFlash()

    fun changeWhiteBalance(enabled: Boolean)
    fun changeAutoExposure(enabled: Boolean)

    /**
     * Error code values shared by implementations.
     */
    companion object {
        // Error
        const val BIND_SURFACE_TEXTURE_FAILED = 10001
    }
}
