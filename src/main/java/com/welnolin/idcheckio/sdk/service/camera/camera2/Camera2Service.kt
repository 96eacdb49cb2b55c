/*
 * Drives one device camera through the Android Camera2 API: it lists usable cameras, opens the
 * chosen one, runs a repeating preview capture session and takes single JPEG stills. The expected
 * order is startCamera (stores the context and characteristics and builds the
 * SurfaceViewRenderer), then openCamera; the device state callback calls createCameraPreview, and
 * the session state callback then starts the repeating request. Preview frames go both to the
 * renderer's SurfaceTexture and to a YUV ImageReader whose frames reach cameraCallback through
 * onImageAvailable, gated by the sendPreview and enableSend flags. Flash, exposure lock, white
 * balance lock and control mode all edit the one shared mCaptureRequestBuilder and resubmit it as
 * the repeating request. A one-permit semaphore brackets opening and closing, camera callbacks run
 * on a background HandlerThread, and outcomes are reported as protobuf messages.
 */
package com.welnolin.idcheckio.sdk.service.camera.camera2

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.media.ImageReader
import android.media.ImageReader.OnImageAvailableListener
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.SparseIntArray
import android.view.Surface
import androidx.core.content.ContextCompat
import com.welnolin.android.etrace.RemoteTrace
import com.welnolin.android.etrace.utils.exceptions.NativeException
import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel.DEBUG
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel.ERROR
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel.VERBOSE
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel.WARN
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.camera.Facing
import com.welnolin.idcheckio.sdk.module.ui.IFinalResultListener
import com.welnolin.idcheckio.sdk.service.camera.CameraHandler
import com.welnolin.idcheckio.sdk.service.camera.CameraService
import com.welnolin.idcheckio.sdk.service.camera.CameraType
import com.welnolin.idcheckio.sdk.service.camera.ICameraCallback
import com.welnolin.idcheckio.sdk.service.camera.ICameraException
import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer
import com.welnolin.idcheckio.sdk.service.log.LoggingService.writeLog
import com.welnolin.idcheckio.sdk.service.video.MediaMuxerCaptureWrapper
import com.welnolin.idcheckio.sdk.utils.DeviceUtils
import com.welnolin.idcheckio.sdk.utils.ImageUtils
import com.welnolin.idcheckio.sdk.utils.SizeUtils.convertToAXTSize
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import com.google.protobuf.ByteString
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.atan
import kotlin.math.roundToInt

/**
 * Implements CameraService and is also the OnImageAvailableListener of its own preview
 * ImageReader. Notifications to cameraException and cameraCallback are skipped when they are null,
 * but startCamera needs cameraCallback to be non-null because it passes it to the renderer with
 * !!.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class Camera2Service(
        val cameraException: ICameraException?,
        val cameraCallback: ICameraCallback?,
        private val resultListener: IFinalResultListener,
        val documentType: DocumentType
) : CameraService, OnImageAvailableListener {

    /**
     * Set by getAllCameraInfos or startCamera; openCamera, isPortrait, getVideoFileName and the
     * lazy cameraManager throw UninitializedPropertyAccessException if neither has run yet.
     */
    private lateinit var context : Context

    /**
     * Built in startCamera; createCameraPreview and takePicture do nothing until its
     * mSurfaceTexture is non-null.
     */
    internal var mCameraView: SurfaceViewRenderer? = null

    /**
     * Resolved on first use, so context must already be set, and it keeps the manager from that
     * first context even if a later call passes another one.
     */
    private val cameraManager : CameraManager by lazy { context.getSystemService(Context.CAMERA_SERVICE) as CameraManager }

    /**
     * Configuration of the chosen camera: openCamera and createCameraPreview read previewSize,
     * pictureSize and captureType from it, and startVideo and stopVideo write the video id, audio
     * flag and capture type back into it.
     */
    internal lateinit var mCharacteristics: Characteristics

    /**
     * Set only in onOpened and cleared on close, disconnect and error; most methods treat null as
     * "camera not open" and return or log.
     */
    internal var mCameraDevice: CameraDevice? = null
    internal var mCameraCaptureSession: CameraCaptureSession? = null
    /**
     * One builder shared by every setting method, so settings pile up: a flash change keeps an
     * earlier AE or AWB lock. createCameraPreview replaces it only when captureType is PREVIEW.
     */
    internal var mCaptureRequestBuilder: CaptureRequest.Builder? = null

    /**
     * Created in openCamera and cleared in stopBackgroundThread; the handler is what the
     * ImageReader, session and capture callbacks run on.
     */
    private var mBackgroundThread: HandlerThread? = null
    internal var mBackgroundHandler: Handler? = null
    /**
     * YUV reader at preview size holding at most 2 images; its surface joins the preview session
     * so each preview frame is also delivered to onImageAvailable.
     */
    private var imageReader: ImageReader? = null

    /**
     * Remembered so that onConfigured, createCameraPreview and takePicture reapply torch mode when
     * they build a new request.
     */
    private var isFlashActivated: Boolean = false
    private var isRecording: Boolean = false

    /**
     * Single permit: openCamera takes it with a timeout and onOpened, onDisconnected or onError
     * give it back; closeCamera takes and returns it, so closing waits while an open is pending.
     */
    private val cameraOpenCloseLock = Semaphore(1)

    /**
     * Set true by startCamera and onOpened; set false by stopCamera, disconnect, error and any
     * exception while building a preview or picture session.
     */
    internal var isStarted: Boolean = false
    /**
     * sendPreview is the on/off switch set by startPreview and stopPreview; enableSend is a
     * one-shot token cleared after each sent frame and re-armed by enableSendNextPreviewFrame or
     * startPreview.
     */
    private var sendPreview : Boolean = false
    private var enableSend : Boolean = true
    /**
     * Gates the VERBOSE timing logs in onImageAvailable and takePicture.
     */
    private var verboseDebug : Boolean = false

    /**
     * Once validateFrame returns true, later completed captures skip validation and sensor logging
     * until resetSession clears it.
     */
    internal var previewSampleDone : Boolean = false

    /**
     * [CameraDevice.StateCallback] related to camera state (initial sate, open, closed...).
     */
    private val mDeviceStateCallback : CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
        /**
         * This method is called when the camera is opened.  We start camera preview here if
         * the TextureView displaying this has been set up.
         *
         * @param camera The opened camera device
         */
        override fun onOpened(camera: CameraDevice) {
            // Runs on the thread whose looper was current when openCamera called
            // CameraManager.openCamera, since no handler is passed there.
            writeLog(TAG, "deviceStateCallback.onOpened(camera:${camera.id})", DEBUG)
            // Must be stored before createCameraPreview, which reports NO_CAMERA and returns when
            // mCameraDevice is null, and before currentHFov, which returns 0.0 without it.
            mCameraDevice = camera
            logOpenedCamera()
            createCameraPreview()
            // Gives back the permit taken by tryAcquire in openCamera, so a later open or
            // closeCamera is not blocked.
            cameraOpenCloseLock.release()
            isStarted = true
            if (cameraCallback != null) {
                // Reports success with the horizontal field of view in degrees, read from this
                // device's characteristics.
                val cameraResponse = ZmqProtobuf.CameraResponse.newBuilder()
                        .setOk(true)
                        .setHFov(currentHFov())
                        .build()
                cameraCallback.sendCallbackMessage(cameraResponse)

            }
        }

        /**
         * Method called when a camera device is no longer available for use.
         *
         * @param camera The camera device that is disconnected.
         */
        override fun onDisconnected(camera: CameraDevice) {
            writeLog(TAG, "deviceStateCallback.onDisconnected(camera:$camera)", DEBUG)
            // Tears down in the order thread, lock, device, reader, so no more background
            // callbacks run for the lost device.
            stopBackgroundThread()
            cameraOpenCloseLock.release()
            camera.close()
            imageReader?.close()
            mCameraDevice = null
            isStarted = false
            // The listener learns of the loss after mCameraDevice is nulled and isStarted is
            // false, so calls it makes see a closed camera.
            cameraException?.onCameraDisconnection()
        }

        /**
         * Method called when a camera device has encountered a serious error.
         *
         * @param camera The camera device that has encountered the error.
         * @param error The error code.
         */
        override fun onError(camera: CameraDevice, error: Int) {
            writeLog(TAG, "deviceStateCallback.onError(camera:$camera, error:$error)", WARN)
            // closePreviewSession stops and closes the session only while isStarted is false, but
            // clears mCameraCaptureSession in every case.
            closePreviewSession()
            stopBackgroundThread()
            cameraOpenCloseLock.release()
            camera.close()
            imageReader?.close()
            // The CameraResponse failure goes out only while isStarted is false; otherwise the
            // error reaches only cameraException below.
            if (!isStarted && cameraCallback != null) {
                val cameraResponse = ZmqProtobuf.CameraResponse.newBuilder()
                        .setOk(false)
                        .setReason("onCameraError($error)")
                        .build()
                cameraCallback.sendCallbackMessage(cameraResponse)
            }
            mCameraDevice = null
            isStarted = false
            cameraException?.onCameraError(error)
        }
    }

    /**
     * Based on android cameraPreview code.
     *
     */
    private class PreviewSessionStateCallback internal constructor(outer: Camera2Service) : CameraCaptureSession.StateCallback()
    {
        /**
         * A weak reference, so the callback held by the camera framework does not keep the service
         * alive; each callback returns early once it has been collected.
         */
        private val sOuter : WeakReference<Camera2Service> = WeakReference(outer)

        /**
         * Callback method called when the session is ready to process requests (happens once).
         *
         * @param session The session object.
         */
        // To avoid CPU cycles consumption we only process one frame over two.
        var imgReceivedAvailable : Int = 0
        /**
         * Runs on the background handler once the session built by createCameraPreview is ready:
         * stores the session, sets AF, flash and AE modes on the shared builder and starts the
         * repeating preview request with a frame-sampling callback.
         */
        override fun onConfigured(session: CameraCaptureSession) {
            writeLog(TAG, "previewSessionStateCallback.onConfigured(session:$session)", DEBUG)
            // If the service has been garbage-collected there is nothing left to start.
            val outer = sOuter.get() ?: return
            // The camera is already closed
            if (null == outer.mCameraDevice) {
                // The device was closed while the session was being configured, so no repeating
                // request is started.
                return
            }
            // When the session is ready, we start displaying the preview.
            outer.mCameraCaptureSession = session
            try {
                // This runs after createCameraPreview on the same builder and keeps the
                // CONTINUOUS_VIDEO focus mode set there, so the preview stays in focus.
                val af = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                outer.mCaptureRequestBuilder!!.set(CaptureRequest.CONTROL_AF_MODE, af)
                // Flash mode is always set from isFlashActivated here, so a startFlash call made
                // before the session existed still takes effect.
                if (outer.isFlashActivated) {
                    outer.mCaptureRequestBuilder!!.set(
                            CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_TORCH
                    )
                } else {
                    outer.mCaptureRequestBuilder!!.set(
                            CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_OFF
                    )
                }
                // Flash is automatically enabled when necessary.
                outer.mCaptureRequestBuilder!!.set(
                        CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                )
                // Finally, we start displaying the camera preview.
                val previewRequest = outer.mCaptureRequestBuilder!!.build()
                // The capture callback also runs on the background handler, so
                // imgReceivedAvailable is only touched from that thread.
                session.setRepeatingRequest(previewRequest, object : CameraCaptureSession.CaptureCallback() {
                    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                        super.onCaptureCompleted(session, request, result)
                        // Trace from 0: the first completed capture is processed and sets the
                        // counter to 1, the second sees 1, drops it to 0 and is skipped, the third
                        // is processed again, so every other capture is handled.
                        if (imgReceivedAvailable > 0) {
                            writeLog(TAG, "skip frame processing", DEBUG)
                            imgReceivedAvailable--
                            return
                        }
                        imgReceivedAvailable = 1
                        // After one frame has passed validation no more frames are checked until
                        // resetSession sets previewSampleDone back to false.
                        if (outer.previewSampleDone) {
                            return
                        }
                        // mCameraView must be non-null here; startCamera sets it before the camera
                        // is opened.
                        outer.previewSampleDone = outer.mCameraView!!.validateFrame(outer.documentType)
                        // Sensor values are logged and sent only for the frames that went through
                        // validation.
                        outer.logCharacteristics(result)
                    }
                }, outer.mBackgroundHandler)
            } catch (e: CameraAccessException) {
                // The failure is only logged: no preview is shown and isStarted keeps its value.
                writeLog(TAG, "previewSessionStateCallback.onConfigured -> Failed to set repeating request", ERROR, e)
            }
        }

        /**
         * Notify the camera callback that the preview session failed to be configured.
         *
         * @param session The Session that failed to be configured.
         */
        override fun onConfigureFailed(session: CameraCaptureSession) {
            writeLog(TAG, "previewSessionStateCallback.onConfigureFailed(session:$session)", DEBUG)
            val outer = sOuter.get() ?: return
            // Each of PREVIEW, VIDEO and CAPTURE calls onPreviewFailedToStart(null); any other
            // capture type reports nothing.
            when (outer.mCharacteristics.captureType) {
                (CameraType.PREVIEW) -> outer.cameraCallback?.onPreviewFailedToStart(null)
                (CameraType.VIDEO) -> outer.cameraCallback?.onPreviewFailedToStart(null)
                (CameraType.CAPTURE) -> outer.cameraCallback?.onPreviewFailedToStart(null)
                else -> {}
            }
        }
    }

    /**
     * One instance serves every preview session, so its imgReceivedAvailable counter carries over
     * from one session to the next.
     */
    private val previewSessionStateCallback : PreviewSessionStateCallback = PreviewSessionStateCallback(this)

    /**
     * Used for still captures: takePicture creates its own session, which replaces the preview
     * session, so when the still completes a fresh preview session is built.
     */
    private val captureStateCallback : CameraCaptureSession.CaptureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            writeLog(TAG, "captureStateCallback.onCaptureCompleted", DEBUG)
            super.onCaptureCompleted(session, request, result)
            createCameraPreview()
        }
    }

    /**
     * Reads every camera id from CameraManager, fills a Characteristics object per camera and
     * returns only those whose hardware level is not LEGACY. Any exception below ends the loop and
     * returns the cameras gathered so far, possibly an empty list.
     */
    override fun getAllCameraInfos(context: Context): List<Characteristics> {
        writeLog(TAG, "getAllCameraInfos()", DEBUG)
        // Must be set before cameraManager is first touched, because the lazy delegate reads
        // context.
        this.context = context
        val listCharacteristics: MutableList<Characteristics> = ArrayList()
        try {
            for (cameraID in cameraManager.cameraIdList) {
                val cameraCharacteristics = getCameraCharacteristics(cameraID)
                val map = cameraCharacteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
                val supportedHardwareLevel = cameraCharacteristics[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL]
                // A camera that reports no hardware level is treated as able to record and grab
                // previews.
                val canRecordAndGrabPreviews = supportedHardwareLevel == null || supportedHardwareLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                val characteristics = Characteristics()
                // A non-numeric id throws NumberFormatException, a RuntimeException, which the
                // catch below turns into a partial result.
                characteristics.cameraID = cameraID.toInt()
                // A camera without a stream configuration map throws NullPointerException here and
                // is handled the same way.
                characteristics.previewSizeList = convertToAXTSize(map!!.getOutputSizes(SurfaceTexture::class.java))
                characteristics.pictureSizeList = convertToAXTSize(map.getOutputSizes(ImageFormat.YUV_420_888))
                characteristics.videoSizeList = convertToAXTSize(map.getOutputSizes(MediaRecorder::class.java))
                val orientation = cameraCharacteristics[CameraCharacteristics.SENSOR_ORIENTATION]
                // Falls back to 90 degrees when the sensor orientation is not reported.
                characteristics.orientationValue = orientation ?: SENSOR_ORIENTATION_DEFAULT_DEGREES
                val cameraInfo = cameraCharacteristics[CameraCharacteristics.LENS_FACING]
                // Anything other than a front lens, including a missing value, is recorded as
                // BACK.
                characteristics.facing = if (cameraInfo != null && cameraInfo == CameraCharacteristics.LENS_FACING_FRONT) Facing.FRONT else Facing.BACK
                characteristics.isFlashAvailable = cameraCharacteristics[CameraCharacteristics.FLASH_INFO_AVAILABLE] ?: false
                characteristics.modelName = DeviceUtils.modelName
                characteristics.imageFormat = "NV21"
                characteristics.videoFormat = "MPEG_4"
                characteristics.hardWareLevel = supportedHardwareLevel
                characteristics.canRecordAndGrabPreviews = canRecordAndGrabPreviews
                // getViewAngle returns radians; when size or focal length is missing its 1.1 rad
                // fallback becomes about 63.03 degrees.
                characteristics.horizontalViewAngle = Math.toDegrees(getHorizontalViewAngle(cameraCharacteristics))
                characteristics.verticalViewAngle = Math.toDegrees(getVerticalViewAngle(cameraCharacteristics))

                characteristics.focalLength = cameraCharacteristics[CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS]?.firstOrNull()
                // Missing physical size data yields the text "null x null".
                characteristics.sensorSize = "${cameraCharacteristics[CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE]?.width} x ${cameraCharacteristics[CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE]?.height}"

                // Absent mode lists are stored as the string "null"; present ones look like "[0,
                // 1, 2, 3]".
                characteristics.antiBanding = cameraCharacteristics[CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES]?.joinToString(prefix = "[", postfix = "]") ?:"null"
                characteristics.sceneMode = cameraCharacteristics[CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES]?.joinToString(prefix = "[", postfix = "]") ?: "null"

                // These lock keys are only read on API 23 and above; on older releases the fields
                // keep their values from Characteristics.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    characteristics.isAutoExposureLockSupported = cameraCharacteristics[CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE]
                    characteristics.isAutoWhiteBalanceLockSupported =  cameraCharacteristics[CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE]
                }

                // True whenever the list of optical stabilization modes has at least one entry.
                characteristics.isVideoStabilizationSupported = (cameraCharacteristics[CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION]?.isNotEmpty() == true)

                // A missing timestamp source becomes -1 and is reported as UNKNOWN.
                val timeSource = (cameraCharacteristics[CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE] ?: -1)
                characteristics.timeSource = if (timeSource == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME) "REALTIME" else "UNKNOWN"

                writeLog(TAG, "getAllCameraInfos() >  characteristics : $characteristics", DEBUG)
                // LEGACY cameras are still logged above but are left out of the returned list.
                if (canRecordAndGrabPreviews) {
                    // Legacy cameras are skipped
                    listCharacteristics.add(characteristics)
                }
            }
            return listCharacteristics
        } catch (e: CameraAccessException) {
            writeLog(TAG, "Failed to access cameraCharacteristics.", ERROR, e)
        } catch (e: RuntimeException) {
            writeLog(TAG, "Camera released during process...", ERROR, e)
        }
        return listCharacteristics
    }

    /**
     * Returns a rectangle of half the sensor area size, centered in the sensor area.
     */
    private fun calculateSensorAreaRect(sensorArraySize: Rect): Rect
    {
        // Worked example for a 4000 x 3000 area: window 2000 x 1500, origin (1000, 750), result
        // Rect(1000, 750, 3000, 2250). Only width and height are used, so the result is measured
        // from (0, 0).
        val win_w = sensorArraySize.width() / 2.0f;
        val win_h = sensorArraySize.height() / 2.0f;
        val origin_x = (sensorArraySize.width() - win_w) / 2.0f;
        val origin_y = (sensorArraySize.height() - win_h) / 2.0f;
        val f = RectF(origin_x, origin_y, origin_x + win_w, origin_y + win_h)
        return Rect(f.left.roundToInt(), f.top.roundToInt(), f.right.roundToInt(), f.bottom.roundToInt());
    }
    /**
     * Sets CONTROL_AE_LOCK on the shared builder and resubmits it as the repeating request. The OK
     * response is sent whenever no exception is thrown, including when the builder or session is
     * null and only a warning is logged.
     */
    override fun changeAutoExposure(exposureLocked: Boolean) {
        writeLog(TAG, "changeAutoExposure(lock=$exposureLocked)", DEBUG)
        try {
            if (mCaptureRequestBuilder == null) {
                writeLog(TAG, "changeAutoExposure : captureRequestBuilder is null", WARN)
            } else {
                // The lock stays in the shared builder, so later resubmissions by flash or white
                // balance calls keep it until createCameraPreview builds a new builder.
                mCaptureRequestBuilder?.set(CaptureRequest.CONTROL_AE_LOCK, exposureLocked)
                // When the session is null the elvis branch logs a warning instead of throwing.
                mCameraCaptureSession?.setRepeatingRequest(mCaptureRequestBuilder!!.build(), null, this.mBackgroundHandler)
                        ?: writeLog(TAG, "changeAutoExposure : captureRequestBuilder is null", WARN)
            }
            cameraCallback?.sendCallbackMessage(
                    if (exposureLocked)
                        ZmqProtobuf.Response.newBuilder()
                                .setRequest(ZmqProtobuf.Request.Kind.LOCK_AE)
                                .setStatus(ZmqProtobuf.Response.Status.OK)
                                .build()
                    else
                        ZmqProtobuf.Response.newBuilder()
                                .setRequest(ZmqProtobuf.Request.Kind.UNLOCK_AE)
                                .setStatus(ZmqProtobuf.Response.Status.OK)
                                .build())

        } catch (e: CameraAccessException) {
            // In each of these failure cases no response is sent to cameraCallback.
            writeLog(TAG, "Failed to lock/unlock auto exposure", ERROR, e)
        } catch (e: IllegalStateException) {
            writeLog(TAG, "Session is not active", ERROR, e)
        } catch (e: IllegalArgumentException) {
            writeLog(TAG, "Surface is not ready", ERROR, e)
        }

    }

    /**
     * Same flow as changeAutoExposure but for CONTROL_AWB_LOCK, answering with LOCK_AWB or
     * UNLOCK_AWB on success.
     */
    override fun changeWhiteBalance(whiteBalanceLocked: Boolean) {
        writeLog(TAG, "changeWhiteBalance(lock=$whiteBalanceLocked)", DEBUG)
        try {
            if (mCaptureRequestBuilder == null) {
                writeLog(TAG, "changeWhiteBalance : captureRequestBuilder is null", WARN);
            } else {
                // The AWB lock also persists in the shared builder across later resubmissions.
                mCaptureRequestBuilder?.set(CaptureRequest.CONTROL_AWB_LOCK, whiteBalanceLocked);
                mCameraCaptureSession?.setRepeatingRequest(mCaptureRequestBuilder!!.build(), null, this.mBackgroundHandler)
                        ?: writeLog(TAG, "changeWhiteBalance : captureRequestBuilder is null", WARN)
            }
            cameraCallback?.sendCallbackMessage(
                    if (whiteBalanceLocked)
                        ZmqProtobuf.Response.newBuilder()
                                .setRequest(ZmqProtobuf.Request.Kind.LOCK_AWB)
                                .setStatus(ZmqProtobuf.Response.Status.OK)
                                .build()
                    else
                        ZmqProtobuf.Response.newBuilder()
                                .setRequest(ZmqProtobuf.Request.Kind.UNLOCK_AWB)
                                .setStatus(ZmqProtobuf.Response.Status.OK)
                                .build())

        } catch (e: CameraAccessException) {
            writeLog(TAG, "Failed to lock/unlock white balance", ERROR, e)
        } catch (e: IllegalStateException) {
            writeLog(TAG, "Session is not active", ERROR, e)
        } catch (e: IllegalArgumentException) {
            writeLog(TAG, "Surface is not ready", ERROR, e)
        }
    }

    /**
     * Degrees of horizontal field of view for the open device, or 0.0 when no device is open; with
     * missing lens data it is about 63.03 from the 1.1 rad fallback.
     */
    override fun currentHFov(): Double {
        return if (mCameraDevice != null)
            Math.toDegrees(getHorizontalViewAngle(getCameraCharacteristics(mCameraDevice!!.id)))
        else
            0.0
    }

    /**
     * Re-arms the one-shot token so onImageAvailable sends exactly one more preview frame.
     */
    override fun enableSendNextPreviewFrame() {
        if (verboseDebug)
            writeLog(TAG, "Enabling sending next frame.", VERBOSE)
        enableSend = true
    }

    override fun getCameraView(): SurfaceViewRenderer? {
        return mCameraView
    }

    /**
     * The renderer becomes the frame listener of the texture; createCameraPreview reports a
     * NO_CAMERA failure if the device is not open yet, and onOpened builds the session once it is.
     */
    override fun handleSetSurfaceTexture(surfaceTexture: SurfaceTexture) {
        surfaceTexture.setOnFrameAvailableListener(this.getCameraView())
        createCameraPreview()
    }

    override fun isStarted(): Boolean {
        return isStarted
    }

    /**
     * On image available method: sends the latest preview image when sending is enabled.
     *
     * @param reader
     * The ImageReader
     */
    override fun onImageAvailable(reader: ImageReader?) {
        // Runs on the background handler for every frame written to the preview ImageReader,
        // whether or not it will be sent.
        try {
            // acquireLatestImage drops any older queued frames, so only the newest frame is
            // considered.
            val image = reader?.acquireLatestImage()
            if (image != null) {
                try {
                    val imgTs = image.timestamp
                    val now = Timer.cameraNanoTime
                    // Nanoseconds to milliseconds: a frame 45,000,000 ns older than
                    // Timer.cameraNanoTime gives 45.
                    val tsDiffMS = (now - imgTs)/1000000L
                    if (verboseDebug)
                        writeLog(TAG, "TS $imgTs NOW $now", VERBOSE)
                    // Both flags must be true: sendPreview turns sending on, enableSend allows one
                    // frame until it is re-armed.
                    if (sendPreview && enableSend) {
                        // Only one preview is sent until the next one is enabled.
                        enableSend = false
                        val ttS3 = Timer.time
                        cameraCallback?.sendNativePreview(image)
                        val ttS4 = Timer.time
                        if (verboseDebug)
                            writeLog(TAG, "SENDPREVIEW NATIVE ${ttS4 - ttS3} FROM $tsDiffMS", VERBOSE)
                    }
                } catch (ne: NativeException) {
                    writeLog(TAG, "Failed to send information to image bus.", ERROR, ne)
                }
                // Closing returns the buffer to the reader, which holds at most 2 images; it also
                // runs after a NativeException is logged.
                image.close()
            }
        } catch (e: IllegalStateException) {
            // Thrown when both reader buffers are still held, so the frame is skipped and only
            // logged.
            writeLog(TAG, "Too many images are currently acquired", ERROR, e)
        }

    }

    /**
     * Starts the background thread, creates the preview ImageReader and asks CameraManager to open
     * the chosen camera; the rest of setup continues in mDeviceStateCallback.onOpened. startCamera
     * must have run first so context and mCharacteristics are set.
     */
    override fun openCamera() {
        writeLog(TAG, "openCamera > (mCharacteristics.getVideoActionId() = ${mCharacteristics.videoActionId}))", DEBUG)
        // The thread comes first so mBackgroundHandler is non-null when the reader listener is
        // registered.
        startBackgroundThread()
        // Size comes from previewSize, which must be non-null; format YUV_420_888 with room for 2
        // images.
        imageReader = ImageReader.newInstance(mCharacteristics.previewSize!!.width, mCharacteristics.previewSize!!.height, ImageFormat.YUV_420_888, 2)
        imageReader?.setOnImageAvailableListener(this, mBackgroundHandler)

        // Without the camera permission it returns silently, leaving the thread and reader
        // created.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // Waits up to 2500 ms for the permit; on timeout the RuntimeException reaches the caller
        // and no open is attempted.
        if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
            throw RuntimeException("Time out waiting to lock camera opening.")
        }

        writeLog(TAG, "openCamera: opening camera ${mCharacteristics.cameraID} (hardwareLevel=${mCharacteristics.getHardwareLevelAsString()})", DEBUG)
        try {
            // The null handler makes device state callbacks run on the calling thread's looper.
            cameraManager.openCamera(mCharacteristics.cameraID.toString(), mDeviceStateCallback, null)
        } catch (e: CameraAccessException) {
            writeLog(TAG, "openCamera: Failed to start camera", ERROR, e)
        } catch (e: NullPointerException) {
            writeLog(TAG, "openCamera: Failed to access Camera2API -> unsupported by device.", ERROR, e)
        } catch (e: SecurityException) {
            writeLog(TAG, "openCamera: Camera permission is missing", ERROR, e)
            // Only a missing permission is passed on to cameraException; the other failures are
            // just logged.
            cameraException?.onCameraDisconnection()
        }
    }

    /**
     * Lets the next completed captures run validateFrame and logCharacteristics again.
     */
    override fun resetSession() {
        this.previewSampleDone = false
    }

    /**
     * Does not open the device: it stores context and characteristics and builds the renderer.
     * isPortrait is read once here, so the renderer gets the orientation at this moment.
     */
    override fun startCamera(context: Context, characteristics: Characteristics, cameraHandler: CameraHandler) {
        writeLog(TAG, "startCamera(characteristics:$characteristics)", DEBUG)
        this.context = context
        mCharacteristics = characteristics
        // cameraCallback!! throws NullPointerException when the service was built without a
        // callback.
        mCameraView = SurfaceViewRenderer(context, cameraHandler, characteristics, cameraCallback!!, isPortrait)
        isStarted = true
    }

    /**
     * The flag is set before anything else, so a session configured later still starts with torch
     * even when the builder is null now.
     */
    override fun startFlash() {
        writeLog(TAG, "startFlash", DEBUG)
        isFlashActivated = true
        try {
            if (mCaptureRequestBuilder == null) {
                writeLog(TAG, "startFlash : captureRequestBuilder is null", WARN);
            } else {
                // Resubmits the whole shared builder, so any AE or AWB lock set earlier is kept
                // with the torch.
                mCaptureRequestBuilder?.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                mCameraCaptureSession?.setRepeatingRequest(mCaptureRequestBuilder!!.build(), null, this.mBackgroundHandler)
                        ?: writeLog(TAG, "startFlash : captureRequestBuilder is null", WARN)
            }
        } catch (e: CameraAccessException) {
            writeLog(TAG, "Failed to switch flash", ERROR, e)
        } catch (e: IllegalStateException) {
            writeLog(TAG, "Session is not active", ERROR, e)
        } catch (e: IllegalArgumentException) {
            writeLog(TAG, "Surface is not ready", ERROR, e)
        }

    }

    /**
     * Setting enableSend too means the very next preview frame is sent without waiting for
     * enableSendNextPreviewFrame.
     */
    override fun startPreview() {
        writeLog(TAG, "startPreview()", DEBUG)
        sendPreview = true
        enableSend = true
    }

    /**
     * Recording is done by the renderer into a muxer writing the MP4 path from getVideoFileName,
     * which uses the videoActionId just stored.
     */
    override fun startVideo(videoActionId: Int, recordAudio: Boolean) {
        writeLog(TAG, "startVideo(videoActionId:$videoActionId): TS -> ${Timer.time}", DEBUG)
        // Written into mCharacteristics before the muxer is made, so the file name and audio
        // setting follow this call.
        mCharacteristics.withAudio = recordAudio
        mCharacteristics.videoActionId = videoActionId
        mCameraView?.setMediaMuxer(MediaMuxerCaptureWrapper(getVideoFileName()))
        mCameraView?.startRecording()
        isRecording = true
    }

    /**
     * Closes device and reader, then closeCamera, which blocks on the semaphore while an open is
     * still pending, then stops the background thread.
     */
    override fun stopCamera() {
        writeLog(TAG, "stopCamera()", DEBUG)
        mCameraDevice?.close()
        imageReader?.close()
        mCameraDevice = null
        closeCamera()
        stopBackgroundThread()
        isStarted = false
    }

    override fun stopFlash() {
        writeLog(TAG, "stopFlash", DEBUG)
        // Cleared before anything else, so later sessions start with flash off even if the builder
        // is null now.
        isFlashActivated = false
        try {
            if (mCaptureRequestBuilder == null) {
                writeLog(TAG, "stopFlash : captureRequestBuilder is null", WARN);
            } else {
                // Resubmits the shared builder with flash off, keeping any earlier AE or AWB lock.
                mCaptureRequestBuilder?.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                mCameraCaptureSession?.setRepeatingRequest(mCaptureRequestBuilder!!.build(), null, this.mBackgroundHandler)
                        ?: writeLog(TAG, "stopFlash : captureRequestBuilder is null", WARN)
            }

        } catch (e: CameraAccessException) {
            writeLog(TAG, "Failed to switch flash", ERROR, e)
        } catch (e: IllegalStateException) {
            writeLog(TAG, "Session is not active", ERROR, e)
        } catch (e: IllegalArgumentException) {
            writeLog(TAG, "Surface is not ready", ERROR, e)
        }

    }

    /**
     * enableSend is left as it is; only the on/off switch is cleared.
     */
    override fun stopPreview() {
        writeLog(TAG, "stopPreview()", DEBUG)
        sendPreview = false
    }

    /**
     * The id is stored even when no recording is running; only an active recording is stopped.
     */
    override fun stopVideo(videoActionId: Int?) {
        writeLog(TAG, "stopVideo(videoActionId:$videoActionId)", DEBUG)
        mCharacteristics.videoActionId = videoActionId
        if (isRecording) {
            writeLog(TAG, "Stopping video recording...", DEBUG)
            mCameraView?.stopRecording()
            // Back to PREVIEW so the next createCameraPreview builds a preview request again.
            mCharacteristics.captureType = CameraType.PREVIEW
            isRecording = false
        }
    }

    /**
     * Builds a one-off session holding a JPEG ImageReader and the preview surface, captures one
     * still into the reader and sends it to cameraCallback as an Image message. The saveFile value
     * is only logged.
     */
    override fun takePicture(saveFile: Boolean) {
        writeLog(TAG, "takePicture(isManual:$saveFile)", DEBUG)
        if (null == mCameraDevice) {
            writeLog(TAG, "takePicture: cameraDevice == null)", ERROR)
            return
        }

        if (null == mCameraView?.mSurfaceTexture) {
            writeLog(TAG, "createCameraPreview: mCameraView.mSurfaceTexture == null)", ERROR)
            return
        }

        try {
            // A new JPEG reader is made per call at pictureSize, which must be non-null; it is
            // closed in its own listener once the image is sent.
            val pictureReader = ImageReader.newInstance(mCharacteristics.pictureSize!!.width, mCharacteristics.pictureSize!!.height, ImageFormat.JPEG, 2)

            val pictureSurfaces = ArrayList<Surface?>(2)
            pictureSurfaces.add(pictureReader.surface)
            // Both surfaces are in the session but only the JPEG reader is a target of the
            // request, so the preview does not update during the still.
            pictureSurfaces.add(Surface(getCameraView()!!.mSurfaceTexture))

            val captureBuilder = mCameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            captureBuilder.addTarget(pictureReader.surface)
            // Continuous picture autofocus here, unlike the continuous video mode used for the
            // preview request.
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            if (isFlashActivated) {
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            }
            pictureReader.setOnImageAvailableListener(object : OnImageAvailableListener {
                // Runs on the background handler once the JPEG image is ready.
                override fun onImageAvailable(reader: ImageReader) {
                    val image = reader.acquireLatestImage()
                    val pTS1 = Timer.time
                    val pictureData = ImageUtils.ImageToBytes(image)
                    val pTS2 = Timer.time
                    if (verboseDebug)
                        writeLog(TAG, "PICTURE GETBYTES ${pTS2 - pTS1}", VERBOSE)
                    // Any format other than JPEG is labelled NV21 in the message; the reader above
                    // is created as JPEG.
                    val imageFormat = if (image.format == ImageFormat.JPEG) ImageFormat.JPEG else ImageFormat.NV21
                    if (cameraCallback != null) {
                        // ByteString.copyFrom copies the bytes, so the image can be closed right
                        // after the message is built.
                        val protoImage = ZmqProtobufResponse.Image.newBuilder()
                                .setData(ByteString.copyFrom(pictureData))
                                .setFormat(if (imageFormat == ImageFormat.JPEG) ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG else ZmqProtobufResponse.eImageFormat.ImageFormat.NV21)
                                .setWidth(image.width)
                                .setHeight(image.height)
                                .build()
                        cameraCallback.sendCallbackMessage(protoImage)
                    }
                    image.close()
                    // One reader per picture: it is closed once its image is sent.
                    reader.close()
                }
            }, mBackgroundHandler)

            // The new session replaces the preview session; its onConfigured fires the single
            // capture.
            mCameraDevice!!.createCaptureSession(pictureSurfaces, object : CameraCaptureSession.StateCallback() {

                override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                    writeLog(TAG, "takePicture -> onConfigured", DEBUG)
                    try {
                        // captureStateCallback rebuilds the preview session when this capture
                        // completes.
                        cameraCaptureSession.capture(captureBuilder.build(), captureStateCallback, mBackgroundHandler)
                    } catch (e: CameraAccessException) {
                        writeLog(TAG, "takePicture -> onConfigured -> Failed to start camera", ERROR, e)
                        // This runs on the background handler thread, where a rethrow would end
                        // the process: the failure is kept as the catches of takePicture keep it.
                        this@Camera2Service.isStarted = false
                    }

                }

                // A configuration failure is only logged; nothing is sent to cameraCallback.
                override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                    writeLog(TAG, "takePicture -> onConfigureFailed", DEBUG)
                }
            }, mBackgroundHandler)
        } catch (e: CameraAccessException) {
            // Each of these catches marks the service as not started.
            writeLog(TAG, "Failed to start camera", ERROR, e)
            this.isStarted = false
        } catch (e: IllegalArgumentException) {
            writeLog(TAG, "createCameraPreview: The templateType is not supported by this device.", ERROR, e)
            this.isStarted = false
        } catch (e: IllegalStateException) {
            writeLog(TAG, "createCameraPreview: The camera device has been closed.", ERROR, e)
            this.isStarted = false
        }
    }

    /**
     * Read from the current resources each time it is called; startCamera uses it once when
     * building the renderer.
     */
    private val isPortrait: Boolean
        get() {
            val orientation = context.resources.configuration.orientation
            return orientation == Configuration.ORIENTATION_PORTRAIT
        }

    /**
     * Holds the permit while the session and device close, so it cannot overlap an open; the
     * finally block gives the permit back.
     */
    private fun closeCamera() {
        try {
            cameraOpenCloseLock.acquire()
            closePreviewSession()
            if (null != mCameraDevice) {
                mCameraDevice?.close()
                mCameraDevice = null
            }
        } catch (e: InterruptedException) {
            writeLog(TAG, "Failed to close camera", ERROR, e)
            // An interrupted wait is turned into a RuntimeException for the caller after logging.
            throw RuntimeException("Interrupted while trying to lock camera closing.")
        } finally {
            cameraOpenCloseLock.release()
        }
    }

    /**
     * Stops the repeating request, aborts in-flight captures and closes the session, in that
     * order, only while isStarted is false; the session reference is cleared in every case.
     */
    private fun closePreviewSession() {
        try {
            if (!isStarted && mCameraCaptureSession != null) {
                mCameraCaptureSession!!.stopRepeating()
                mCameraCaptureSession!!.abortCaptures()
                mCameraCaptureSession!!.close()
            }
        } catch (e: CameraAccessException) {
            writeLog(TAG, "closePreviewSession: Failed to close session", ERROR, e)
        } catch (e: IllegalStateException) {
            writeLog(TAG, "closePreviewSession: Already closed", ERROR, e)
        }

        mCameraCaptureSession = null
    }

    /**
     * Creates the preview capture session.
     */
    internal fun createCameraPreview() {
        // Closes any previous session, points the preview SurfaceTexture at previewSize, builds a
        // TEMPLATE_PREVIEW request targeting the texture and the preview ImageReader, adds
        // centered metering regions for LIVENESS, then asks the device for a session handled by
        // previewSessionStateCallback. Any exception marks the service as not started.
        writeLog(TAG, "createCameraPreview: $documentType", DEBUG)

        if (null == mCameraDevice) {
            writeLog(TAG, "createCameraPreview: this.cameraDevice == null)", ERROR)
            // The second argument is true; this path runs whenever the device is not open, for
            // example when the surface texture arrives before onOpened.
            resultListener.onSdkFailed(
                ErrorMsg(IdcheckioError.NO_CAMERA, null,
                    "No camera available for session, did you grant permission?"),
                true
            )
            return
        }

        // Without a texture it only logs; handleSetSurfaceTexture calls this method again once the
        // texture exists.
        if (null == mCameraView || null == mCameraView!!.mSurfaceTexture) {
            writeLog(TAG, "createCameraPreview: this.mCameraView.mSurfaceTexture == null)", ERROR)
            return
        }

        try {
            // The previous session is dropped before a new one is requested.
            closePreviewSession()
            val surfaces: MutableList<Surface> = ArrayList()
            // TextureView to SurfaceTexture
            val st = mCameraView!!.mSurfaceTexture
            // Sets the texture's buffer to previewSize, which must be non-null, so the preview
            // stream and texture agree in size.
            st?.setDefaultBufferSize(mCharacteristics.previewSize!!.width, mCharacteristics.previewSize!!.height)
            val previewSurface = Surface(st)
            surfaces.add(previewSurface)
            // Only PREVIEW makes a new builder; for other capture types the previous builder,
            // possibly null, is reused.
            when (mCharacteristics.captureType) {
                CameraType.PREVIEW -> {
                    mCaptureRequestBuilder = mCameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                }
                else -> {
                    writeLog(TAG, "createCameraPreview: unsupported mode ${mCharacteristics.captureType}", WARN)
                }
            }

            if (mCaptureRequestBuilder != null) {
                // Adding the reader surface to both the session and the request makes every
                // preview frame reach onImageAvailable as well as the screen.
                imageReader?.surface?.let {
                    surfaces.add(it)
                    mCaptureRequestBuilder?.addTarget(it)
                }
                mCaptureRequestBuilder?.addTarget(previewSurface)
                mCaptureRequestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                // For LIVENESS the AE, AWB and AF regions are each set only if the camera reports
                // at least one region of that kind.
                if (documentType == DocumentType.LIVENESS) {
                    if (!isRegionControlSupported) {
                        writeLog(TAG, "createCameraPreview: No Region control support", WARN)
                    } else {
                        writeLog(TAG, "createCameraPreview: Region control supported", DEBUG)
                        val cameraId = mCameraDevice!!.id
                        val sensorRect = getCameraCharacteristics(cameraId)[CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE]
                        val focusRect = calculateSensorAreaRect(sensorRect!!)
                        // Weight 1000 is the largest weight a MeteringRectangle accepts, applied
                        // to the centered half-size area from calculateSensorAreaRect.
                        val meteringRect = MeteringRectangle(focusRect, 1000)
                        writeLog(TAG, "createCameraPreview: sensorRect=$sensorRect focusRect=$focusRect", DEBUG)
                        if (isMeteringAreaAESupported()) {
                            writeLog(TAG, "createCameraPreview: isMeteringAreaAESupported = TRUE", DEBUG)
                            mCaptureRequestBuilder?.set(CaptureRequest.CONTROL_AE_REGIONS, arrayOf(meteringRect))
                        }
                        if (isMeteringAreaAWBSupported()) {
                            writeLog(TAG, "createCameraPreview: isMeteringAreaAWBSupported = TRUE", DEBUG)
                            mCaptureRequestBuilder?.set(CaptureRequest.CONTROL_AWB_REGIONS, arrayOf(meteringRect))
                        }
                        if (isMeteringAreaAFSupported()) {
                            writeLog(TAG, "createCameraPreview: isMeteringAreaAFSupported = TRUE", DEBUG)
                            mCaptureRequestBuilder?.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(meteringRect))
                        }
                    }
                } else if (isFlashActivated) {
                    mCaptureRequestBuilder!!.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
                }
            } else {
                writeLog(TAG, "createCameraPreview : captureRequestBuilder is null", WARN);
            }

            // The session is created even when the builder is null; onConfigured then fails on the
            // builder's !! use.
            mCameraDevice?.createCaptureSession(surfaces, previewSessionStateCallback, mBackgroundHandler)

            return
        } catch (e: CameraAccessException) {
            writeLog(TAG, "createCameraPreview: The camera device is no longer connected or has encountered a fatal error", ERROR, e)
        } catch (e: IllegalArgumentException) {
            writeLog(TAG, "createCameraPreview: The templateType is not supported by this device.", ERROR, e)
        } catch (e: IllegalStateException) {
            writeLog(TAG, "createCameraPreview: The camera device has been closed.", ERROR, e)
        }
        // Reached only when one of the exceptions above was caught.
        this.isStarted = false
    }

    private fun getCameraCharacteristics(cameraId: String): CameraCharacteristics {
        return cameraManager.getCameraCharacteristics(cameraId)
    }

    private fun getHorizontalViewAngle(cameraCharacteristics: CameraCharacteristics): Double {
        return getViewAngle(cameraCharacteristics, false)
    }

    private fun getVerticalViewAngle(cameraCharacteristics: CameraCharacteristics): Double {
        return getViewAngle(cameraCharacteristics, true)
    }

    /**
     * Field of view in radians as 2 * atan(sensor size / (2 * focal length)) using the first
     * listed focal length. Example: width 6.17 mm and focal length 4.0 mm give atan(0.771) =
     * 0.657, doubled to 1.314 rad, about 75.2 degrees. Missing data returns 1.1 rad.
     */
    private fun getViewAngle(cameraCharacteristics: CameraCharacteristics, useVertical: Boolean): Double {
        val fovAngle = 1.1
        val physicalSize = cameraCharacteristics.get(
                CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE
        )
        val availableFocalLengths = cameraCharacteristics.get(
                CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS
        )

        return if (physicalSize != null &&
                availableFocalLengths != null &&
                availableFocalLengths.isNotEmpty()
        ) {
            val sensorDimension: Float = if (useVertical) physicalSize.height else physicalSize.width
            val rectDim = sensorDimension / (2 * availableFocalLengths[0])
            (2 * atan(rectDim)).toDouble()
        } else fovAngle
    }

    /**
     * Creates the temp directory under filesDir if needed and names the file after videoActionId,
     * such as 42.mp4, or liveness.mp4 when the id is null.
     */
    private fun getVideoFileName(): String {
        val tempDirectory = File(context.filesDir.absolutePath, "idcheckio_temp")
        if (!tempDirectory.exists()) {
            tempDirectory.mkdir()
        }
        return context.filesDir.absolutePath + "/idcheckio_temp/" + (mCharacteristics.videoActionId ?: "liveness") + ".mp4"
    }

    /**
     * mCameraDevice must be non-null; a missing CONTROL_MAX_REGIONS_AE counts as 0, meaning
     * unsupported.
     */
    private fun isMeteringAreaAESupported(): Boolean {
        val cameraId = mCameraDevice!!.id
        val cameraCharacteristics = getCameraCharacteristics(cameraId)
        val maxRegionsAE = cameraCharacteristics[CameraCharacteristics.CONTROL_MAX_REGIONS_AE]
        return (maxRegionsAE ?: 0) > 0
    }

    /**
     * Same check for autofocus regions, with a missing value counting as 0.
     */
    private fun isMeteringAreaAFSupported(): Boolean {
        val cameraId = mCameraDevice!!.id
        val cameraCharacteristics = getCameraCharacteristics(cameraId)
        val maxRegionsAF = cameraCharacteristics[CameraCharacteristics.CONTROL_MAX_REGIONS_AF]
        return (maxRegionsAF ?: 0) > 0
    }

    /**
     * Same check for white balance regions, with a missing value counting as 0.
     */
    private fun isMeteringAreaAWBSupported(): Boolean {
        val cameraId = mCameraDevice!!.id
        val cameraCharacteristics = getCameraCharacteristics(cameraId)
        val maxRegionsAWB = cameraCharacteristics[CameraCharacteristics.CONTROL_MAX_REGIONS_AWB]
        return (maxRegionsAWB ?: 0) > 0
    }

    /**
     * False when no device is open, when the hardware level is LEGACY, when CONTROL_MAX_REGIONS_AE
     * is missing or 0, or when the active array size is missing; true only when all of these are
     * present.
     */
    private val isRegionControlSupported: Boolean
        get() {
            if (null == mCameraDevice) return false
            val cameraId = mCameraDevice!!.id ?: return false

            val cameraCharacteristics = getCameraCharacteristics(cameraId)

            // Legacy hardware level has no region control support
            val hardwareLevelUnsupported = arrayOf<Int>(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
            val cameraHardwareLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
            if (hardwareLevelUnsupported.contains(cameraHardwareLevel)) {
                writeLog(TAG, "isRegionControlSupported: hardwareLevel too low (${cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)})", DEBUG)
                return false
            }

            val maxRegionsAE = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE)
            if (null != maxRegionsAE) {
                writeLog(TAG, "isRegionControlSupported: ${maxRegionsAE > 0} -> CONTROL_MAX_REGIONS_AE=$maxRegionsAE ", DEBUG)
                if (0 == maxRegionsAE) {
                    return false
                }
                val sensorRect = getCameraCharacteristics(cameraId)[CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE]
                if (sensorRect != null) {
                    return true
                }
                writeLog(TAG, "isRegionControlSupported: no data on SENSOR_INFO_ACTIVE_ARRAY_SIZE", DEBUG)
            }

            return false
        }

    /**
     * Called from the preview capture callback for validated frames; any missing value is sent as
     * "N/A".
     */
    internal fun logCharacteristics(result : TotalCaptureResult) {
        val iso = result[CaptureResult.SENSOR_SENSITIVITY]
        // Exposure time comes in nanoseconds and is turned into seconds: 33,333,333 ns gives about
        // 0.0333.
        val expoDuration = result[CaptureResult.SENSOR_EXPOSURE_TIME]?.toDouble()?.div(
            1_000_000_000.0
        )
        val aperture = result[CaptureResult.LENS_APERTURE]
        writeLog(TAG, "logCharacteristics: ISO=$iso, expoDuration=$expoDuration, aperture=$aperture", DEBUG)
        cameraCallback?.let {
            val msg = ZmqProtobuf.Measurement.newBuilder()
                    .setSensor(ZmqProtobuf.SensorMeasurement.newBuilder()
                            .setExposureTime(expoDuration?.toString() ?: "N/A")
                            .setAperture(aperture?.toString() ?: "N/A")
                            .setSensitivity(iso?.toString() ?: "N/A")
                            .build())
                    .build()
            it.sendCallbackMessage(msg)
        }
    }

    /**
     * Only traces and logs the opened device's hardware level and facing; nothing is stored.
     */
    private fun logOpenedCamera() {
        if (mCameraDevice == null) {
            return
        }
        val cameraId = mCameraDevice!!.id
        val cameraCharacteristics = getCameraCharacteristics(cameraId)
        val hl = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
        // The numbers match the Camera2 hardware level constants: LIMITED 0, FULL 1, LEGACY 2,
        // LEVEL_3 3, EXTERNAL 4; anything else or null is UNKNOWN.
        val hardwareLevelConstant = when (hl) {
            0 -> "LIMITED"
            1 -> "FULL"
            2 -> "LEGACY"
            3 -> "LEVEL_3"
            4 -> "EXTERNAL"
            else -> "UNKNOWN"
        }
        val info = cameraCharacteristics[CameraCharacteristics.LENS_FACING]
        val facing = if (info != null && info == CameraCharacteristics.LENS_FACING_FRONT) Facing.FRONT else Facing.BACK
        RemoteTrace.trace("Camera 2 API : hardwareLevel=$hardwareLevelConstant!")
        writeLog(TAG, "Camera ACTIVATED : cameraID=${mCameraDevice?.id} facing=$facing -> hardwareLevel=$hardwareLevelConstant", DEBUG)
    }

    /**
     * Creates a new thread on every call and overwrites the previous references.
     */
    private fun startBackgroundThread() {
        writeLog(TAG, "startBackgroundThread", DEBUG)
        mBackgroundThread = HandlerThread("CameraBackground")
        mBackgroundThread!!.start()
        mBackgroundHandler = Handler(mBackgroundThread!!.looper)
    }

    private fun stopBackgroundThread() {
        writeLog(TAG, "stopBackgroundThread", DEBUG)
        // quitSafely lets messages already due run before the looper stops; both references are
        // cleared at once so later calls see no handler.
        mBackgroundThread?.quitSafely()
        mBackgroundThread = null
        mBackgroundHandler = null
    }

    /**
     * Sets CONTROL_MODE to AUTO on the shared builder and resubmits it; a missing builder or
     * session is logged as a warning and nothing else happens.
     */
    internal fun updatePreview() {
        writeLog(TAG, "updatePreview", DEBUG)
        var error: String? = null
        if (null == mCameraDevice) {
            return
        }
        try {
            if (mCaptureRequestBuilder != null) {
                mCaptureRequestBuilder?.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                if (mCameraCaptureSession != null) {
                    mCameraCaptureSession?.setRepeatingRequest(mCaptureRequestBuilder!!.build(), null, this.mBackgroundHandler)
                } else {
                    error = "cameraCaptureSession is NULL"
                }
            } else {
                error = "captureRequestBuilder is NULL"
            }
            if (error != null) {
                writeLog(TAG, "updatePreview: An error occurred : $error", WARN)
            }
        } catch (e: CameraAccessException) {
            writeLog(TAG, "updatePreview: Failed to start camera", ERROR, e)
        } catch (e: IllegalStateException) {
            writeLog(TAG, "Session is not active", ERROR, e)
        } catch (e: IllegalArgumentException) {
            writeLog(TAG, "Surface is not ready", ERROR, e)
        }

    }

    companion object {

        /**
         * Tag used for every log line written by this class.
         */
        private const val TAG = "Camera2Service"

        /**
         * Used by getAllCameraInfos when a camera reports no sensor orientation.
         */
        private const val SENSOR_ORIENTATION_DEFAULT_DEGREES = 90
        private const val SENSOR_ORIENTATION_INVERSE_DEGREES = 270

        private val DEFAULT_ORIENTATIONS = SparseIntArray()
        private val INVERSE_ORIENTATIONS = SparseIntArray()

        init {
            // Maps each Surface rotation constant to a degree value: ROTATION_0 gives 90,
            // ROTATION_90 gives 0, ROTATION_180 gives 270, ROTATION_270 gives 180.
            DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90)
            DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0)
            DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270)
            DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180)
        }

        init {
            // Same keys with the values turned half a circle: ROTATION_0 gives 270, ROTATION_90
            // gives 180, ROTATION_180 gives 90, ROTATION_270 gives 0.
            INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270)
            INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180)
            INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90)
            INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0)
        }
    }
}
