/*
 * Turns messages from the SDK's message handler into screen changes: each handled message becomes
 * one or more SdkAction dispatches on a shared SdkViewModel, and a few also call ViewService
 * directly (camera view, color sequence, clearing). The constructor builds the view model and the
 * ViewService, initModule registers for messages and stores the handler, and initView measures the
 * layout and reports its size. A size produced while the module is not started is cached in
 * viewSize and sent from start(), while stop() unregisters listeners, cancels the eMRTD progress
 * timer and clears the view and camera. NFC start needs two messages, START_NFC and
 * NFC_READY_TO_START, in either order, before StartNfc is dispatched.
 */
package com.welnolin.idcheckio.sdk.module.ui

import android.content.Context
import android.content.res.Configuration
import android.os.CountDownTimer
import android.widget.FrameLayout

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import com.welnolin.idcheckio.sdk.bean.Data
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.bean.Theme
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.component.IdcheckioView
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.Module
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.module.ui.command.IEnumCommand
import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.view.EnumMessageView
import com.welnolin.idcheckio.sdk.service.view.ViewService
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkAction
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkViewModel
import com.welnolin.idcheckio.sdk.utils.BatteryUtils
import com.welnolin.idcheckio.sdk.utils.ProtobufUtils
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.AdjustCropRequest
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.CameraViewTransform
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.CustomButton
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.FaceLocation
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowColorSequence
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowDebug.ShowMask
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowDebug.ShowText
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowDialog
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowLivenessTutorial
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UICustomMessage
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ViewSize
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.eRotation.Rotation
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.FinalProcessingResults

/**
 * Acts as the camera preview listener, the message sender and the view size listener at once; the
 * same theme is given to both the view model and the ViewService, so both render with one set of
 * styles.
 */
class UIModule(
        rootView: FrameLayout,
        private val mContext: Context,
        private val resultListener: IFinalResultListener,
        theme: Theme,
        idcheckioView: IdcheckioView
) : AbstractModule(), Module, IPreviewReadyListener, IAbstractMsgSender,
        IViewSizeChanged {

    companion object {
        /**
         * Log tag for every LoggingService call in this class.
         */
        private const val TAG = "UIModule"
    }

    /**
     * Created in init with this module as its listener; all direct view work (adding the camera
     * view, colors, clearing) goes through it rather than through the view model.
     */
    val viewService: ViewService
    /**
     * Written by sendViewSize only while the module is not started, sent and reset to null by
     * start(), and reset again by stop().
     */
    var viewSize: ViewSize? = null // Cache view size before start.
    /**
     * Fetched from idcheckioView's ViewModelStore, so ViewModelProvider returns the instance
     * already held there for SdkViewModel, or creates one if none exists.
     */
    val viewModel: SdkViewModel
    /**
     * Becomes true on the first of START_NFC or NFC_READY_TO_START; the second of the pair finds
     * it true and starts NFC.
     */
    private var isNfcWaitingToStart = false
    // The chip reading's progress timer, cancelled by NFC_RESULT and stop().
    private var emrtdProgressTimer: CountDownTimer? = null


    /**
     * Runs before initModule, so no message handler exists yet and nothing is sent from here.
     */
    init {
        LoggingService.writeLog(TAG, "Create UI Module", EnumLogLevel.INFO, null)
        currentModule = EnumModule.UI
        // The anonymous owner forwards to idcheckioView's store, so the view model's lifetime
        // follows that store and not this module object.
        val viewModelStoreOwner = object : ViewModelStoreOwner {
            override fun getViewModelStore(): ViewModelStore {
                return idcheckioView.viewModelStore
            }
        }
        viewModel = ViewModelProvider(viewModelStoreOwner).get(SdkViewModel::class.java)

        // The theme is set on the view model before ViewService is built, because ViewService
        // receives this same view model.
        viewModel.theme = theme
        viewService = ViewService(rootView, mContext, this, theme, viewModel, idcheckioView)
    }

    /**
     * Registers for all BROADCAST, RESULT and UI messages plus the two NFC start messages, then
     * keeps the handler; later sends (sendViewSize, start, onViewUpdated, onColor) depend on this
     * having run.
     */
    override fun initModule(msgHandler: IMsgHandler) {
        LoggingService.writeLog(TAG, "Init UI Module", EnumLogLevel.INFO, null)
        msgHandler.registerListenerForMsgType(this, MsgType.BROADCAST)
        msgHandler.registerListenerForMsgType(this, MsgType.RESULT)
        msgHandler.registerListenerForMsgType(this, MsgType.UI)
        msgHandler.registerListenerForMsgList(this, listOf(EnumMsg.START_NFC, EnumMsg.NFC_READY_TO_START), false)
        this.msgHandler = msgHandler
    }

    /**
     * Measures the layout for the current orientation, copies the measured size into the view
     * model, then reports it through sendViewSize, which sends it now or caches it until start().
     */
    fun initView() {
        LoggingService.writeLog(TAG, "Initializing view.", EnumLogLevel.DEBUG, null)
        viewService.initView(mContext.resources.configuration.orientation)
        viewModel.viewSize = viewService.viewSize
        sendViewSize()
    }

    /**
     * The renderer may be null and is passed to ViewService unchanged.
     */
    override fun onCameraReady(renderer: SurfaceViewRenderer?) {
        viewService.addCameraViewToLayout(renderer)
    }

    /**
     * Each branch casts data to the type that message carries; a payload of another type makes the
     * `as` cast throw ClassCastException. Messages not listed are logged at ERROR level and
     * otherwise ignored.
     */
    override fun onMsg(msg: EnumMsg, data: Any?) {
        LoggingService.writeLog(TAG, "Receive Msg => $msg", EnumLogLevel.DEBUG, null)
        when (msg) {
            // Final results are parsed with the capture parameters and handed to the result
            // listener.
            EnumMsg.PROCESSING_RESULT -> receiveProcessingResult(data as FinalProcessingResults)
            EnumMsg.QUAD -> {
                LoggingService.writeLog(TAG, "Receive quad => $msg", EnumLogLevel.DEBUG, null)
                // An empty quad falls back to the default mask; a non-empty one moves the mask
                // onto the quad's corners.
                val quad = data as Quad
                if (quad.isEmpty()) {
                    viewModel.dispatch(SdkAction.ShowMask)
                } else {
                    viewModel.dispatch(SdkAction.UpdateMask(quad))
                }
            }
            EnumMsg.DISPLAY_MOTION -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.DISPLAY_MOTION))
            EnumMsg.SHOW_ZOOM -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.SHOW_ZOOM))
            EnumMsg.DATA -> {
                val popupData = data as Data
                viewModel.dispatch(SdkAction.ShowConfirmPopup(popupData, mContext))
            }
            EnumMsg.SHOW_FLASH -> viewModel.dispatch(SdkAction.ShowFlash)
            EnumMsg.IMAGE_BLUR -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.IMAGE_BLUR))
            EnumMsg.IMAGE_GLARE -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.IMAGE_GLARE))
            // OCR failure shows the DISPLAY_MRZ message view.
            EnumMsg.OCR_FAILED -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.DISPLAY_MRZ))
            EnumMsg.OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT))
            EnumMsg.OCR_SUCCEEDED_WITHOUT_MRZ_THIS_SIDE -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.OCR_SUCCEEDED_WITHOUT_MRZ_THIS_SIDE))
            EnumMsg.HIDE_FLASH -> viewModel.dispatch(SdkAction.HideFlash)
            // CLEAR and HIDE_ZOOM share one action: hiding the current message view.
            EnumMsg.CLEAR,
            EnumMsg.HIDE_ZOOM -> viewModel.dispatch(SdkAction.HideMessageView)
            EnumMsg.SHOW_MANUAL_BUTTON -> viewModel.dispatch(SdkAction.ShowManualButton)
            EnumMsg.HIDE_MANUAL_BUTTON -> viewModel.dispatch(SdkAction.HideManualButton)
            // The debug quad is hidden together with the mask.
            EnumMsg.HIDE_MASK -> {
                viewModel.dispatch(SdkAction.HideMask)
                viewModel.dispatch(SdkAction.HideDebugQuad)
            }
            // The mask is hidden first, so the loading view replaces it instead of showing over
            // it.
            EnumMsg.SHOW_SCANNER_ANIMATION -> {
                viewModel.dispatch(SdkAction.HideMask)
                viewModel.dispatch(SdkAction.ShowLoadingView(true))
            }
            EnumMsg.FALCON_NETWORK_RECO_LATER_GENERIC -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.FALCON_NETWORK_RECO_LATER_GENERIC))
            EnumMsg.FALCON_NETWORK_RECO_LATER_SATURATED -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.FALCON_NETWORK_RECO_LATER_SATURATED))
            EnumMsg.FALCON_NETWORK_ABORTED_TOKEN -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.FALCON_NETWORK_ABORTED_TOKEN))
            EnumMsg.HIDE_CONFIRM -> viewModel.dispatch(SdkAction.HidePopup)
            // A checksum failure reuses the same message view as
            // OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT.
            EnumMsg.OCR_CHECKSUM_KO -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT))
            EnumMsg.OCR_BAD_DOCTYPE -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.REJECTED_DOCUMENT))
            EnumMsg.PICTURE_IN_PROGRESS -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.DISPLAY_APPERTURE))
            EnumMsg.SHOW_INITIALIZATION_SPINNER,
            EnumMsg.SHOW_LOADING_SPINNER -> viewModel.dispatch(SdkAction.ShowLoadingView(true))
            // Four different "hide" messages, including HIDE_PROGRESS_BAR, all end in
            // HideLoadingView.
            EnumMsg.HIDE_INITIALIZATION_SPINNER,
            EnumMsg.HIDE_LOADING_SPINNER,
            EnumMsg.HIDE_SCANNER_ANIMATION,
            EnumMsg.HIDE_PROGRESS_BAR -> viewModel.dispatch(SdkAction.HideLoadingView)
            // Puts back the custom mask and removes both hexagon overlays, the same end state that
            // END_COLORS reaches.
            EnumMsg.LIVENESS_RESET -> {
                viewModel.dispatch(SdkAction.ShowCustomMask)
                viewModel.dispatch(SdkAction.HideHexagoneFace)
                viewModel.dispatch(SdkAction.HideHexagoneTarget)
            }
            EnumMsg.LIVENESS_QA_ACQUIRING_DATA -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_ACQUIRING_DATA))
            EnumMsg.LIVENESS_QA_TOO_BLUR -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_TOO_BLUR))
            EnumMsg.LIVENESS_QA_WRONG_EXPOSURE -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_WRONG_EXPOSURE))
            EnumMsg.LIVENESS_QA_EXPOSURE_SIDE -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_EXPOSURE_SIDE))
            EnumMsg.LIVENESS_QA_ROLLING_INTENSITY -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_ROLLING_INTENSITY))
            EnumMsg.LIVENESS_QA_FACE_DETECTION -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_FACE_DETECTION))
            EnumMsg.LIVENESS_QA_TOO_MANY_FACES -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_TOO_MANY_FACES))
            EnumMsg.LIVENESS_QA_FACE_TOO_SMALL -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_FACE_TOO_SMALL))
            EnumMsg.LIVENESS_QA_FACE_TOO_BIG -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_FACE_TOO_BIG))
            EnumMsg.LIVENESS_QA_NOT_CENTERED -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_NOT_CENTERED))
            EnumMsg.LIVENESS_QA_MOTION -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_MOTION))
            EnumMsg.LIVENESS_QA_SECURE_WAIT -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_SECURE_WAIT))
            EnumMsg.LIVENESS_QA_ENV_TOO_BRIGHT -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_ENV_TOO_BRIGHT))
            EnumMsg.LIVENESS_QA_MOTION_ABORT_TOOBIG -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_MOTION_ABORT_TOOBIG))
            EnumMsg.LIVENESS_QA_MOTION_ABORT_LOSTFACE -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_MOTION_ABORT_LOSTFACE))
            EnumMsg.LIVENESS_QA_MOTION_ABORT_TOOBLURY -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_MOTION_ABORT_TOOBLURY))
            EnumMsg.LIVENESS_QA_MOTION_ABORT_TRANSLATE -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_MOTION_ABORT_TRANSLATE))
            EnumMsg.LIVENESS_QA_TURN_HEAD_RIGHT -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_MOTION_TURN_HEAD_RIGHT))
            EnumMsg.LIVENESS_QA_TURN_HEAD_BACK -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_MOTION_TURN_HEAD_BACK))
            EnumMsg.LIVENESS_QA_SCREEN_BRIGHTNESS_TOO_LOW -> viewModel.dispatch(SdkAction.ShowMessageView(EnumMessageView.LIVENESS_QA_SCREEN_BRIGHTNESS_TOO_LOW))
            // The Boolean is the opposite of skipability: a skippable verso prompt passes false, a
            // non-skippable one passes true.
            EnumMsg.PROMPT_SCAN_VERSO_SKIPABLE -> viewModel.dispatch(SdkAction.ShowSide2Popup(false, mContext))
            EnumMsg.PROMPT_SCAN_VERSO_NON_SKIPABLE -> viewModel.dispatch(SdkAction.ShowSide2Popup(true, mContext))
            EnumMsg.START_TOUCH_SCREEN -> viewModel.dispatch(SdkAction.StartFocusOnTouch)
            EnumMsg.STOP_TOUCH_SCREEN -> viewModel.dispatch(SdkAction.StopFocusOnTouch)
            // The view model is put into color mode (hexagons shown, custom mask hidden) before
            // ViewService starts the colors; battery status is checked at start and end.
            EnumMsg.START_COLORS -> {
                BatteryUtils.monitorBatteryStatus(mContext)
                viewModel.dispatch(SdkAction.AddHexagoneTarget)
                viewModel.dispatch(SdkAction.AddHexagoneFace)
                viewModel.dispatch(SdkAction.HideCustomMask)
                viewModel.dispatch(SdkAction.StartColors)
                viewService.startColors()
            }
            // Undoes START_COLORS step by step in reverse: hexagons hidden, custom mask shown,
            // then ViewService resets the colors.
            EnumMsg.END_COLORS -> {
                BatteryUtils.monitorBatteryStatus(mContext)
                viewModel.dispatch(SdkAction.HideHexagoneTarget)
                viewModel.dispatch(SdkAction.HideHexagoneFace)
                viewModel.dispatch(SdkAction.ShowCustomMask)
                viewModel.dispatch(SdkAction.EndColors)
                viewService.resetColors()
            }
            // These payloads are protobuf messages and are handed to the private helpers below.
            EnumMsg.LIVENESS_TUTORIAL -> onShowLivenessTutorial(data as ShowLivenessTutorial)
            EnumMsg.DIALOG -> onShowDialog(data as ShowDialog)
            EnumMsg.CUSTOM_MESSAGE -> onCustomUiMessage(data as UICustomMessage)
            EnumMsg.CUSTOM_BUTTON -> onCustomButton(data as CustomButton)
            EnumMsg.COLOR -> onColor(data as ShowColorSequence)
            EnumMsg.DEBUG_QUAD -> showDebugQuad(data as Quad)
            EnumMsg.ENABLE_LOGO -> viewModel.dispatch(SdkAction.ShowLogo)
            // The Boolean payload goes straight into ShowLoadingView; the face hexagons are hidden
            // while it is visible.
            EnumMsg.DISPLAY_PROGRESS_BAR -> {
                viewModel.dispatch(SdkAction.ShowLoadingView(data as Boolean))
                viewModel.dispatch(SdkAction.HideHexagoneFace)
                viewModel.dispatch(SdkAction.HideHexagoneTarget)
            }
            EnumMsg.FACE_LOCATION -> onFaceLocation(data as FaceLocation)
            EnumMsg.CAMERA_VIEW_TRANSFORM -> onCameraViewTransform(data as CameraViewTransform)
            EnumMsg.ADJUST_CROP -> onAdjustCrop(data as AdjustCropRequest)
            // The debug mask's four corners are copied into a Quad in leftTop, leftBottom,
            // rightTop, rightBottom order, and sent with the mask's id and color.
            EnumMsg.DEBUG_MASK -> {
                val showMask = data as ShowMask
                val quad = Quad(showMask.m.leftTop, showMask.m.leftBottom, showMask.m.rightTop, showMask.m.rightBottom)
                viewModel.dispatch(SdkAction.UpdateDebugMask(quad, showMask.id, showMask.color))
            }
            EnumMsg.DEBUG_TEXT -> {
                val showText = data as ShowText
                viewModel.dispatch(SdkAction.UpdateDebugText(showText.text))
            }
            // START_NFC never shows the loading view; only NFC_READY_TO_START may, and only when
            // it arrives first.
            EnumMsg.START_NFC -> checkAndStartNfc()
            EnumMsg.NFC_READY_TO_START -> checkAndStartNfc(true)
            // Opens the eMRTD bottom sheet and starts a fake progress timer, because chip reading
            // reports no progress until NFC_RESULT.
            EnumMsg.CHIP_FOUND -> {
                viewModel.dispatch(SdkAction.NfcFound)
                viewModel.dispatch(SdkAction.ShowEmrtdBottomSheet)
                // Ticks about once a second for 10 s, and CountDownTimer also ticks once right at
                // start. The cap keeps progress from passing 10, so this timer alone never pushes
                // the progress bar beyond 10. Only NFC_RESULT moves it to 100, and cancels it.
                emrtdProgressTimer = object : CountDownTimer(10000, 1000) {
                    // Each timer has its own counter starting at 0, so the first tick dispatches
                    // 1.
                    private var progress = 0
                    override fun onTick(msUntilFinished: Long) {
                        if (progress != 10) {
                            progress++
                        }
                        viewModel.dispatch(SdkAction.UpdateEmrtdProgress(progress))
                    }

                    // Nothing is dispatched at the end, so the bar stays at its last tick value
                    // until NFC_RESULT.
                    override fun onFinish() {
                    }
                }.start()
            }
            EnumMsg.NFC_BACK_PRESSED -> viewModel.dispatch(SdkAction.NfcBackPressed)
            // Cancelling first stops any later tick from dispatching a value below 100 after the
            // bar is filled; the listener is told before the sheet is hidden.
            EnumMsg.NFC_RESULT -> {
                emrtdProgressTimer?.cancel()
                viewModel.dispatch(SdkAction.UpdateEmrtdProgress(100))
                resultListener.onNfcEnd()
                viewModel.dispatch(SdkAction.HideEmrtdBottomSheet)
            }
            // A successful or failed finalize both tear the module down through stop().
            EnumMsg.FINALIZE,
            EnumMsg.FINALIZE_FAILED -> stop()
            // Listed explicitly so it is neither acted on nor logged as unhandled.
            EnumMsg.IMAGE_OK -> {}
            else -> LoggingService.writeLog(TAG, "Unhandled msg: $msg", EnumLogLevel.ERROR)
        }
    }

    /**
     * Example: START_NFC then NFC_READY_TO_START sets the flag and then dispatches HideLoadingView
     * and StartNfc; in the reverse order, NFC_READY_TO_START sets the flag and shows the loading
     * view, and START_NFC then hides it and starts NFC.
     */
    private fun checkAndStartNfc(showLoading: Boolean = false) {
        if (isNfcWaitingToStart) {
            viewModel.dispatch(SdkAction.HideLoadingView)
            viewModel.dispatch(SdkAction.StartNfc)
        } else {
            isNfcWaitingToStart = true
            if (showLoading) {
                viewModel.dispatch(SdkAction.ShowLoadingView(true))
            }
        }

    }

    /**
     * Releases the observers that ViewService registered.
     */
    fun onNfcEnd() {
        viewService.clearObservers()
    }

    /**
     * Reports the new rotation with the main view's current layout width and height; mainView must
     * be set, or the `!!` throws. The local copy lets the inherited property be null-checked once.
     * The log line is written even when no handler exists.
     */
    override fun onViewUpdated(rotation: Rotation) {
        val msgHandler = msgHandler
        if (msgHandler != null) {
            msgHandler.sendMessage(this.toString(), ViewSize.newBuilder().apply {
                orientation = rotation
                setSize(ZmqProtobuf.Size.newBuilder().setW(viewService.mainView!!.layoutParams.width).setH(viewService.mainView!!.layoutParams.height))
            }.build())
        }
        LoggingService.writeLog(TAG, "onViewUpdated(rotation : ${rotation.name})", EnumLogLevel.DEBUG)
    }

    /**
     * Parsing uses the inherited captureParams, so results depend on the parameters set for this
     * capture.
     */
    private fun receiveProcessingResult(finalResults: FinalProcessingResults) {
        LoggingService.writeLog(TAG, "Received Processing result", EnumLogLevel.INFO, null)
        val result = ProtobufUtils.parseResults(finalResults, captureParams)
        resultListener.onSdkEnd(result)
    }

    /**
     * Example: a 1080×1920 layout in portrait is sent as size 1080×1920 with ROTATION_0; in
     * landscape the rotation becomes ROTATION_270.
     */
    private fun sendViewSize() {
        val viewSize = ViewSize.newBuilder()
        val size = ZmqProtobuf.Size.newBuilder()
        size.setW(viewService.viewSize.width)
        size.setH(viewService.viewSize.height)
        viewSize.setSize(size.build())
        // Only landscape maps to ROTATION_270; every other orientation value, including undefined,
        // maps to ROTATION_0.
        val rotation = if (mContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LoggingService.writeLog(TAG, "sendViewSize(orientation == ${Configuration.ORIENTATION_LANDSCAPE} -> ROTATION_270)", EnumLogLevel.DEBUG)
            Rotation.ROTATION_270
        } else {
            LoggingService.writeLog(TAG, "sendViewSize(orientation != ${Configuration.ORIENTATION_LANDSCAPE} -> ROTATION_0)", EnumLogLevel.DEBUG)
            Rotation.ROTATION_0
        }

        viewSize.orientation = rotation

        // When started but no handler is set, the size is neither sent nor cached, so it is lost.
        if (isStarted) {
            val msgHandler = msgHandler
            msgHandler?.sendMessage(this.toString(), viewSize.build())

        } else {
            this.viewSize = viewSize.build()
        }
    }

    /**
     * Shows the crop quad used for debugging; HIDE_MASK removes it.
     */
    private fun showDebugQuad(quad: Quad) {
        LoggingService.writeLog(TAG, "Receive UIMsg => Quad : DEBUGCROPMASK", EnumLogLevel.DEBUG, null)
        viewModel.dispatch(SdkAction.ShowDebugQuad(quad))
    }

    /**
     * The parent's start runs first; capture params reach the view model only when they are
     * non-null.
     */
    override fun start() {
        super.start()
        captureParams?.let {
            viewModel.dispatch(SdkAction.SetCaptureParams(it))
        }
        // The cached size is sent once and then cleared, so a later start() does not send it
        // again.
        val viewSize = this.viewSize
        if (viewSize != null) {
            msgHandler?.sendMessage(this.toString(), viewSize)
            this.viewSize = null
        }
    }

    /**
     * Listeners are removed before the view and camera are cleared, so no message handled during
     * teardown can update a view that is being removed. The timer is cancelled so it stops
     * dispatching progress once the view is gone.
     */
    override fun stop() {
        super.stop()
        msgHandler?.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.BROADCAST))
        msgHandler?.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.UI))
        msgHandler?.removeListenerForMsgList(this, listOf(EnumMsg.START_NFC, EnumMsg.NFC_READY_TO_START))
        viewSize = null
        emrtdProgressTimer?.cancel()
        viewService.clearView(null)
        viewService.clearCamera()
    }

    /**
     * Only the tutorial id reaches the view model; ViewModel code decides what that id shows.
     */
    private fun onShowLivenessTutorial(showLivenessTutorial: ShowLivenessTutorial) {
        LoggingService.writeLog(TAG, "onShowLivenessTutorial => tutorial = '${showLivenessTutorial.id}'", EnumLogLevel.DEBUG)
        viewModel.dispatch(SdkAction.ShowTutorial(showLivenessTutorial.id))
    }

    /**
     * The whole dialog message is dispatched, type and text included.
     */
    private fun onShowDialog(showDialog: ShowDialog) {
        LoggingService.writeLog(TAG, "onShowDialog => dialog = [${showDialog.dialogType}] ${showDialog.text}", EnumLogLevel.DEBUG)
        viewModel.dispatch(SdkAction.ShowDialog(showDialog))
    }

    /**
     * Passes the whole custom message, not just the logged text.
     */
    private fun onCustomUiMessage(customMessage: UICustomMessage) {
        LoggingService.writeLog(TAG, "Receive UIMsg => UI_CUSTOM_MESSAGE : ${customMessage.text}", EnumLogLevel.DEBUG, null)
        viewModel.dispatch(SdkAction.CustomMessage(customMessage))
    }

    /**
     * The full button description goes to the view model; only its label is logged.
     */
    private fun onCustomButton(customButton: CustomButton) {
        LoggingService.writeLog(TAG, "Receive UIMsg => CUSTOM_BUTTON : ${customButton.label}", EnumLogLevel.DEBUG, null)
        viewModel.dispatch(SdkAction.ShowCustomButton(customButton))
    }

    /**
     * Needs initModule to have run: the handler is passed with `!!` and throws if it is still
     * null. The sender identifier is the same toString() value this module uses in its own
     * sendMessage calls.
     */
    private fun onColor(colorSequence: ShowColorSequence) {
        LoggingService.writeLog(TAG, "onColor: TS -> ${Timer.time}", EnumLogLevel.DEBUG)
        LoggingService.writeLog(TAG, "Receive UIMsg => SHOW_COLOR_SEQ : ${colorSequence.colorsCount}", EnumLogLevel.DEBUG, null)
        val senderIdentifier = this.toString()
        val msgHandler = msgHandler
        viewService.showColorsSeq(colorSequence, senderIdentifier, msgHandler!!)
    }

    /**
     * Example: with leftTop.x = 200 and rightBottom.x = 80, rightBottom becomes the first corner
     * and leftTop the last; when both x values are equal, rightBottom is first and leftTop is
     * last. faceOK goes along with the quad.
     */
    private fun onFaceLocation(faceLocation: FaceLocation) {
        // First and last corners are picked depending on which of leftTop / rightBottom lies further left
        viewModel.dispatch(SdkAction.MoveHexagoneFace(Quad(
                if (faceLocation.wholeFace.leftTop.x < faceLocation.wholeFace.rightBottom.x) faceLocation.wholeFace.leftTop else faceLocation.wholeFace.rightBottom,
                faceLocation.wholeFace.leftBottom,
                faceLocation.wholeFace.rightTop,
                if (faceLocation.wholeFace.leftTop.x >= faceLocation.wholeFace.rightBottom.x) faceLocation.wholeFace.leftTop else faceLocation.wholeFace.rightBottom),
                faceLocation.faceOK))
    }

    /**
     * The zoom factor is only logged; only the liveness face target moves the target hexagon.
     */
    private fun onCameraViewTransform(viewTransform: CameraViewTransform) {
        LoggingService.writeLog(TAG, "onCameraViewTransform => ${viewTransform.zoomFactor}", EnumLogLevel.DEBUG)

        viewModel.dispatch(SdkAction.MoveHexagoneTarget(viewTransform.livenessFaceTarget))
    }

    /**
     * Both the crop mask and its source go to the view model, which shows the crop-adjust view.
     */
    private fun onAdjustCrop(request: AdjustCropRequest) {
        LoggingService.writeLog(TAG, "onAdjustCropRequest => Mask = ${request.cropMask}", EnumLogLevel.DEBUG)
        viewModel.dispatch(SdkAction.ShowAdjustCrop(request.cropMask, request.source))
    }

    /**
     * Both maps are updated with the same entry so ViewService and the view model stay in step; an
     * existing entry for the key is replaced.
     */
    fun setCommand(enumCommand: IEnumCommand, command: Command) {
        viewService.commandList[enumCommand] = command
        viewModel.commandList[enumCommand] = command

    }

    /**
     * Removes the entry from both maps; a key that is not present leaves both maps unchanged.
     */
    fun removeCommand(enumCommand: IEnumCommand) {
        viewService.commandList.remove(enumCommand)
        viewModel.commandList.remove(enumCommand)
    }

}
