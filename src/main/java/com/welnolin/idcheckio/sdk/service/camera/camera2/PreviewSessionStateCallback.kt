/*
 * Responds to the camera capture session finishing its configuration. If configuration fails, it
 * marks the service as not started. If it succeeds and the camera device is still open, it stores
 * the session on the service and starts the live preview. For liveness documents with no sample
 * taken yet, it posts a delayed single capture. When that capture completes, it marks the sample
 * done, logs the result and asks the service to rebuild the preview. All shared state lives in
 * fields of the given Camera2Service.
 */
package com.welnolin.idcheckio.sdk.service.camera.camera2

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService.writeLog

internal class PreviewSessionStateCallback(private val service: Camera2Service) : CameraCaptureSession.StateCallback() {
    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
        writeLog(TAG, "previewSessionStateCallback.onConfigureFailed()", EnumLogLevel.WARN)
        // Clearing isStarted is the only reaction here; no session is stored.
        service.isStarted = false
    }

    override fun onConfigured(session: CameraCaptureSession) {
        writeLog(
            TAG,
            "previewSessionStateCallback.onConfigured(${service.mCharacteristics.captureType.name}) previewSampleDone=${service.previewSampleDone}",
            EnumLogLevel.DEBUG
        )

        /*
         * The camera is already closed
         */
        if (service.mCameraDevice == null) {
            // Returning early means a session configured after the device was closed is neither
            // stored nor used for preview.
            return
        }

        // The session must be stored first, because updatePreview and the delayed capture both
        // read it from the service.
        service.mCameraCaptureSession = session

        // Display live preview
        service.updatePreview()

        // If liveness document, we acquire a sample preview first
        if (service.documentType == DocumentType.LIVENESS && !service.previewSampleDone) {
            // Called when Preview Picture is done
            val captureListener: CameraCaptureSession.CaptureCallback = object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    result: TotalCaptureResult
                ) {
                    super.onCaptureCompleted(session, request, result)
                    writeLog(
                        TAG,
                        "previewSessionStateCallback.onCaptureCompleted ${result[CaptureResult.LENS_APERTURE]}",
                        EnumLogLevel.DEBUG
                    )
                    // The flag is set before createCameraPreview, so a later onConfigured call
                    // sees true and does not schedule another sample capture.
                    service.previewSampleDone = true
                    service.logCharacteristics(result)
                    service.createCameraPreview()
                }
            }

            // Wait a little before trying to capture the preview
            service.mCameraView?.postDelayed({
                // This runs WAIT_FOR_CAMERA_SETTINGS_MS after onConfigured. If mCameraView is
                // null, nothing is posted and previewSampleDone stays false.
                try {
                    writeLog(TAG, "Capturing sample preview for Measurement analysis", EnumLogLevel.VERBOSE)
                    // Both receivers use safe calls, so captured is null when either the builder
                    // or the stored session is null, and then no capture is sent.
                    val captured = service.mCaptureRequestBuilder?.let {
                        service.mCameraCaptureSession?.capture(
                            it.build(),
                            captureListener,
                            service.mBackgroundHandler
                        )
                    }
                    if (captured == null) {
                        writeLog(TAG, "onConfigured : captureRequestBuilder is null", EnumLogLevel.WARN)
                    }
                } catch (e: IllegalStateException) {
                    // Each of the three exceptions is only logged. In every case previewSampleDone
                    // stays false and nothing here schedules a retry.
                    writeLog(
                        TAG,
                        "previewSessionStateCallback.onConfigured: IllegalStateException while trying to capture sample preview",
                        EnumLogLevel.DEBUG,
                        e
                    )
                } catch (e: CameraAccessException) {
                    writeLog(TAG, "Failed to access camera", EnumLogLevel.ERROR, e)
                } catch (e: IllegalArgumentException) {
                    writeLog(TAG, "Surface is not ready", EnumLogLevel.ERROR, e)
                }
            }, WAIT_FOR_CAMERA_SETTINGS_MS)
        }
    }

    companion object {
        private const val TAG = "Camera2Service"
        /**
         * This is the delay in milliseconds between configuration and the sample capture.
         */
        private const val WAIT_FOR_CAMERA_SETTINGS_MS = 500L
    }
}
