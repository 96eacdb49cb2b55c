/*
 * Bridges the SDK message bus and a device camera service. It registers for camera, broadcast and
 * liveness-reset messages, turns each incoming message into a call on the active CameraService,
 * and sends camera responses, preview frames and camera parameters back through the same handler.
 * The service is picked at construction by API level (Camera2 from Lollipop, Camera1 below) and
 * may be replaced by Camera1 in start() when no suitable camera is listed. Calls must come in
 * order: initModule sets msgHandler, start lists and announces cameras, and a CAMERA_REQUEST must
 * precede video requests. Service errors pass through stop() before reaching the outer
 * ICameraException.
 */
package com.welnolin.idcheckio.sdk.module.camera

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.Image

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.interfaces.AvailableCamerasMsg
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.ui.IFinalResultListener
import com.welnolin.idcheckio.sdk.module.ui.IPreviewReadyListener
import com.welnolin.idcheckio.sdk.service.camera.AutoFocusService
import com.welnolin.idcheckio.sdk.service.camera.CameraHandler
import com.welnolin.idcheckio.sdk.service.camera.CameraService
import com.welnolin.idcheckio.sdk.service.camera.CameraType
import com.welnolin.idcheckio.sdk.service.camera.ICameraCallback
import com.welnolin.idcheckio.sdk.service.camera.ICameraException
import com.welnolin.idcheckio.sdk.service.camera.camera1.Camera1AutoFocusService
import com.welnolin.idcheckio.sdk.service.camera.camera1.Camera1Service
import com.welnolin.idcheckio.sdk.service.camera.camera2.Camera2Service
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.ProtobufUtils
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.CameraRequest
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.CameraResponse
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.StartAudioVideoCapture
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.StartAudioVideoCaptureResponse
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.StopAudioVideoCapture
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.eImageFormat.ImageFormat

/**
 * The module is its own ICameraException and ICameraCallback, so the services report to it first,
 * and only then are errors forwarded to the outer iCameraException.
 */
class CameraModule(

    private val mContext: Context,
    private val iCameraException: ICameraException,
    private val resultListener: IFinalResultListener,
    private val sdkInteractionInterface: IdcheckioInteractionInterface,
    captureParamsExt: CaptureParams) : AbstractModule(), IAbstractMsgSender,
    ICameraException, ICameraCallback {

    /** Field for service **/
    private var mCharacteristics: Characteristics? = null
    /**
     * Stays null until start() fills it, so the !! uses in showCamera and startCamera depend on
     * start() having run.
     */
    private var cameras: List<Characteristics>? = null
    /**
     * Built once in init around this module and handed to every startCamera call, including after
     * a fallback to Camera1.
     */
    private var mCameraHandler : CameraHandler
    private var previewReadyListener : IPreviewReadyListener? = null

    /** Camera Service (Camera1 or Camera2) **/
    var mCameraService: CameraService
    /**
     * Only a Camera1 setup creates one; under Camera2 it stays null, so every autofocus message
     * handled in onMsg does nothing.
     */
    private var mAutofocusService : AutoFocusService? = null

    init {
        mCameraHandler = CameraHandler(this)
        // Assigned before the services are built because both branches read documentType through
        // captureParams!!.
        captureParams = captureParamsExt
        LoggingService.writeLog(TAG, "init: ${captureParams?.documentType}", EnumLogLevel.DEBUG)
        currentModule = EnumModule.CAMERA

        // For example, API 21 or higher gives a Camera2Service and no autofocus service, while API
        // 19 gives Camera1Service plus Camera1AutoFocusService wrapping it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mCameraService =
                Camera2Service(this,this,resultListener, captureParams!!.documentType)
        } else {
            mCameraService = Camera1Service(this, this, resultListener)
            mAutofocusService = Camera1AutoFocusService(mCameraService as Camera1Service, captureParams!!.documentType)
        }
    }

    /**
     * Returns false when the list is null or empty. For LIVENESS and SELFIE it also needs a
     * FRONT-facing entry, so a list holding only back cameras for a SELFIE session gives false,
     * which makes start() fall back to Camera1. Any other document type accepts any camera.
     */
    private fun checkIfOneCameraIsAvailable(): Boolean {
        val availableCameras = cameras ?: return false
        if (availableCameras.isEmpty()) {
            return false
        }
        return when (captureParams?.documentType) {
            DocumentType.LIVENESS, DocumentType.SELFIE -> {
                availableCameras.any { it.facing == com.welnolin.idcheckio.sdk.interfaces.camera.Facing.FRONT }
            }
            else -> true
        }
    }

    /***************************************************************************
     *                           Camera Handling                               *
     ***************************************************************************/

    fun handleSetSurfaceTexture(surfaceTexture : SurfaceTexture) {
        mCameraService.handleSetSurfaceTexture(surfaceTexture)
    }

    /**
     * The first request starts the service. A request that arrives while the service runs only
     * replies OK with the current horizontal field of view and passes a null view to the listener.
     */
    private fun showCamera(cameraRequest: CameraRequest) {
        LoggingService.writeLog("CameraModule", "showCamera(cameraRequest.id=${cameraRequest.id})", EnumLogLevel.DEBUG)
        // start the camera only if it's not started
        if(!mCameraService.isStarted()) {
            // Picks the characteristics matching the request from the listed cameras, so start()
            // must have run before any CAMERA_REQUEST arrives.
            mCharacteristics = ProtobufUtils.getCharacteristicFromCameraRequest(cameraRequest, cameras!!)
            // If no characteristics match, nothing is started and no CameraResponse is sent from
            // here.
            mCharacteristics?.let {
                mCameraService.startCamera(mContext, it, mCameraHandler)
                // The preview view is handed to the UI after startCamera and before openCamera, so
                // the listener gets it before the camera opens; with no listener linked the view
                // is simply not delivered.
                previewReadyListener?.onCameraReady(mCameraService.getCameraView())
                mCameraService.openCamera()
            }
        } else {
            // if the camera preview service is already running, send CameraResponse.ok
            LoggingService.writeLog("CameraModule", "showCamera(cameraRequest.id=${cameraRequest.id}) -> service started, sending back : CameraResponse.OK", EnumLogLevel.DEBUG)
            sendCallbackMessage(CameraResponse.newBuilder().setOk(true).setHFov(mCameraService.currentHFov()).build())
            previewReadyListener?.onCameraReady(null)
        }
    }

    /***************************************************************************
     *                           Video Handling                                *
     ***************************************************************************/

    fun stopVideo(stopAV: StopAudioVideoCapture) {
        LoggingService.writeLog("CameraModule", "stopVideo(stopAV.videoActionId=${stopAV.videoActionId})", EnumLogLevel.DEBUG)
        mCameraService.stopVideo(stopAV.videoActionId)
    }

    /***************************************************************************
     *                              Module Management                          *
     ***************************************************************************/

    override fun initModule(msgHandler: IMsgHandler) {
        LoggingService.writeLog("CameraModule", "initModule()", EnumLogLevel.DEBUG)
        msgHandler.registerListenerForMsgType(this, MsgType.CAMERA)
        msgHandler.registerListenerForMsgType(this, MsgType.BROADCAST)
        msgHandler.registerListenerForMsgList(this, listOf(EnumMsg.LIVENESS_RESET), false)
        this.msgHandler = msgHandler
    }

    /**
     * Lists cameras from the current service. If the check fails, the service is replaced by a new
     * Camera1Service with its autofocus service and the list is rebuilt from it. Then
     * super.start() runs, then startCamera().
     */
    override fun start() {
        cameras = mCameraService.getAllCameraInfos(mContext)
        if (!checkIfOneCameraIsAvailable()) {
            // Logged whenever the check fails, including when the current service is already
            // Camera1.
            LoggingService.writeLog(TAG, "No camera with hardware level full for camera 2. Starting Camera 1.", EnumLogLevel.INFO)
            mCameraService = Camera1Service(this, this, resultListener)
            mAutofocusService = Camera1AutoFocusService(mCameraService as Camera1Service, captureParams!!.documentType)
            cameras = mCameraService.getAllCameraInfos(mContext)
        }
        super.start()
        startCamera()
    }

    /** Configure and Start Cameras **/
    private fun startCamera() {
        LoggingService.writeLog("CameraModule", "startCamera() -> sending IdcheckioInteraction.UPDATE_CAMERA_LIST with ${cameras?.size ?: 0} cameras", EnumLogLevel.DEBUG)
        // The full list is reported to the SDK interaction first. It is filtered by isEnabled only
        // afterwards, so the filter sees the flags as they stand once this call returns.
        sdkInteractionInterface.onIdcheckioInteraction(IdcheckioInteraction.UPDATE_CAMERA_LIST, AvailableCamerasMsg(cameras!!.toMutableList()))
        val availableCameras = cameras?.filter { it.isEnabled }
        LoggingService.writeLog("CameraModule", "startCamera() -> after IdcheckioInteraction.UPDATE_CAMERA_LIST we have ${availableCameras?.size ?: 0} cameras", EnumLogLevel.DEBUG)
        // An empty enabled list fails the whole session with NO_CAMERA; otherwise the enabled
        // cameras are sent to the engine as camera parameters.
        if(availableCameras == null || availableCameras.isEmpty()) {
            resultListener.onSdkFailed(ErrorMsg(IdcheckioError.NO_CAMERA, message = "No camera available for session"), true)

        } else {
            msgHandler?.sendMessage(toString(), ProtobufUtils.characteristicsToCameraParameters(availableCameras, mContext))
        }
    }

    /**
     * Clears the autofocus service after stopping it, so later messages and a second stop() skip
     * it. The listeners are removed by the full message lists of each group, which covers what
     * initModule registered by type.
     */
    override fun stop() {
        super.stop()
        mAutofocusService?.run {
            stopAutoFocus()
            mAutofocusService = null
        }
        mCameraService.stopCamera()
        // stop() can run more than once, from FINALIZE, FINALIZE_FAILED, onCameraError or
        // onCameraDisconnection; each call repeats these removals and stopCamera.
        msgHandler?.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.CAMERA))
        msgHandler?.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.BROADCAST))
        msgHandler?.removeListenerForMsgList(this, listOf(EnumMsg.LIVENESS_RESET))
    }

    /***************************************************************************
     *                             UI management                               *
     ***************************************************************************/

    fun linkToUI(previewReadyListener: IPreviewReadyListener) {
        this.previewReadyListener = previewReadyListener
    }

    /***************************************************************************
     *                          Send message(s) to UI                          *
     ***************************************************************************/

    override fun sendCallbackMessage(msg: Any) {
        LoggingService.writeLog("CameraModule", "sendCallbackMessage()", EnumLogLevel.DEBUG)
        // toString() serves as the sender identity for every outgoing message. Before initModule,
        // msgHandler is null and the message is silently dropped.
        msgHandler?.sendMessage(toString(), msg)
    }

    override fun sendNativePreview(image: Image) {
        LoggingService.writeLog("CameraModule", "sendNativePreview()", EnumLogLevel.DEBUG)
        msgHandler?.sendNativePreview(toString(), image)
    }

    /**
     * The preview session could not be set up: the engine is told the camera is not usable.
     */
    override fun onPreviewFailedToStart(reason: String?) {
        LoggingService.writeLog("CameraModule", "onPreviewFailedToStart($reason)", EnumLogLevel.ERROR)
        // A null reason is replaced by a fixed text, so the engine always receives a non-empty
        // reason with ok=false.
        sendCallbackMessage(CameraResponse.newBuilder().setOk(false).setReason(reason ?: "Preview failed to start").build())
    }

    override fun sendPreview(byteArray: ByteArray, previewWidth: Int, previewHeight: Int, format: ImageFormat, timestamp: Long) {
        LoggingService.writeLog("CameraModule", "sendPreview()", EnumLogLevel.DEBUG)
        // The raw frame buffer, its size, its format and its timestamp are forwarded unchanged to
        // the handler.
        msgHandler?.sendPreview(toString(), byteArray, previewWidth, previewHeight, format, timestamp)
    }

    /***************************************************************************
     *                              Receive message                            *
     ***************************************************************************/

    override fun onMsg(msg: EnumMsg, data: Any?) {
        LoggingService.writeLog("CameraModule", "onMsg($msg)", EnumLogLevel.DEBUG)
        // The payload is cast without a check. A CAMERA_REQUEST, START_VIDEO or STOP_VIDEO message
        // carrying a different type throws ClassCastException here.
        when(msg) {
            EnumMsg.CAMERA_REQUEST -> {
                showCamera(data as CameraRequest)
            }

            EnumMsg.START_VIDEO -> {
                startVideo(data as StartAudioVideoCapture)
            }

            EnumMsg.STOP_VIDEO -> {
                stopVideo(data as StopAudioVideoCapture)
            }
            EnumMsg.TAKE_PICTURE -> mCameraService.takePicture(false)
            EnumMsg.START_CAPTURE -> {
                // START_CAPTURE is not handled locally; it is turned into a protobuf Request of
                // kind START_CAPTURE and sent on to the engine.
                msgHandler?.sendMessage(toString(), ZmqProtobuf.Request.newBuilder().setKind(ZmqProtobuf.Request.Kind.START_CAPTURE).build())
            }

            // Both finalize outcomes tear the module down the same way.
            EnumMsg.FINALIZE -> stop()
            EnumMsg.FINALIZE_FAILED -> stop()
            EnumMsg.LOCK_AE -> mCameraService.changeAutoExposure(true)
            EnumMsg.UNLOCK_AE -> mCameraService.changeAutoExposure(false)
            EnumMsg.LOCK_AWB -> mCameraService.changeWhiteBalance(true)
            EnumMsg.UNLOCK_AWB -> mCameraService.changeWhiteBalance(false)
            EnumMsg.AUTOFOCUS_STATUS -> mAutofocusService?.getAutoFocusStatus()
            EnumMsg.START_PREVIEW -> {
                // Autofocus is started before the preview, so under Camera1 focusing is already
                // running when frames begin; under Camera2 only startPreview takes effect.
                mAutofocusService?.startAutofocus()
                mCameraService.startPreview()
            }
            EnumMsg.STOP_PREVIEW -> mCameraService.stopPreview()
            EnumMsg.START_AUTOFOCUS -> mAutofocusService?.startAutofocus()
            EnumMsg.STOP_AUTOFOCUS -> mAutofocusService?.stopAutoFocus()
            // Arms the service to send its next preview frame, which comes back through
            // sendPreview or sendNativePreview.
            EnumMsg.SEND_PREVIEW_FRAME -> mCameraService.enableSendNextPreviewFrame()
            EnumMsg.LIVENESS_RESET -> {
                // A liveness reset resets the camera session without stopping the module or
                // removing any listener.
                mCameraService.resetSession()
            }

            else -> LoggingService.writeLog("CameraModule", "Unhandled msg: $msg", EnumLogLevel.ERROR)
        }
    }

    /***************************************************************************
     *                               Service Callback                          *
     ***************************************************************************/

    override fun onCameraError(errorCode : Int) {
        LoggingService.writeLog("CameraModule", "onCameraError()", EnumLogLevel.DEBUG)
        // stop() runs before the outer handler is told, so the camera is released and the
        // listeners are removed by the time the error is reported.
        stop()
        iCameraException.onCameraError(errorCode)
    }

    override fun onCameraDisconnection() {
        LoggingService.writeLog("CameraModule", "onCameraDisconnection()", EnumLogLevel.DEBUG)
        // A disconnection follows the same order as an error: stop() first, then the outer
        // callback.
        stop()
        iCameraException.onCameraDisconnection()
    }

    /***************************************************************************
     *                                  Video                                  *
     ***************************************************************************/
    private fun startVideo(capture: StartAudioVideoCapture) {
        LoggingService.writeLog("CameraModule", "startVideo(videoActionId=${capture.videoActionId}, fps=${capture.fps}", EnumLogLevel.DEBUG)
        // Video needs a running camera, which only a prior CAMERA_REQUEST provides. Otherwise a
        // failure response with the current Timer time and the same videoActionId is sent, and
        // nothing starts.
        if(!mCameraService.isStarted()) {
            LoggingService.writeLog("CameraModule", "startVideo on not started camera", EnumLogLevel.ERROR)
            val fail = StartAudioVideoCaptureResponse.newBuilder().setOk(false).setTsStarted(Timer.time)
                .setReason("Camera not started: missing CameraRequest?").setVideoActionId(capture.videoActionId)
            msgHandler?.sendMessage(toString(), fail.build())
            return
        }
        LoggingService.writeLog("CameraModule", "startVideo: TS -> ${Timer.time}", EnumLogLevel.DEBUG)
        // mCharacteristics!! relies on showCamera having set it when the service was started.
        ProtobufUtils.getCharacteristicFromVideoRequest(capture, mCharacteristics!!)
        // The capture type is switched to VIDEO on the shared characteristics object, and then
        // recording starts with or without audio as the request asks.
        mCharacteristics?.captureType = CameraType.VIDEO
        mCameraService.startVideo(capture.videoActionId, capture.withAudio)
    }

    companion object {
        private const val TAG: String = "CameraModule"
    }
}
