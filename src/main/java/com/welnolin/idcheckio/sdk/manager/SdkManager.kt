/*
 * Coordinates the SDK's modules: init creates the client module, initView creates the UI module,
 * and start checks the capture parameters, then creates the camera, sensor, device and network
 * modules, initializes all of them with the shared message handler and builds the command map
 * passed to the UI module. Module callbacks arrive through the listener interfaces and are
 * forwarded to the host's interaction listener or to cisManager. ERROR and RESULT interactions
 * stop the view. The NFC path runs from onDocumentCreatedForEmrtd through startNfc, then a
 * two-flag handshake, then onNfcEnd. Calls must come in order: init, then initView or start, then
 * stop.
 */
package com.welnolin.idcheckio.sdk.manager

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.widget.FrameLayout
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.Data
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters
import com.welnolin.idcheckio.sdk.bean.EnumInternalError
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.Forceable
import com.welnolin.idcheckio.sdk.bean.ICisListener
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.bean.SdkEnvironmentInternal
import com.welnolin.idcheckio.sdk.bean.Theme
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.component.IdcheckioView
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.MsgHandler
import com.welnolin.idcheckio.sdk.interfaces.DataMsg
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioUIMsg
import com.welnolin.idcheckio.sdk.interfaces.QuadMsg
import com.welnolin.idcheckio.sdk.interfaces.UIMsg
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.Module
import com.welnolin.idcheckio.sdk.module.camera.CameraModule
import com.welnolin.idcheckio.sdk.module.client.ClientModule
import com.welnolin.idcheckio.sdk.module.device.DeviceModule
import com.welnolin.idcheckio.sdk.module.network.NetworkModule
import com.welnolin.idcheckio.sdk.module.sensor.SensorModule
import com.welnolin.idcheckio.sdk.module.ui.IFinalResultListener
import com.welnolin.idcheckio.sdk.module.ui.IPreviewReadyListener
import com.welnolin.idcheckio.sdk.module.ui.UIModule
import com.welnolin.idcheckio.sdk.module.ui.command.AcceptAdjustCrop
import com.welnolin.idcheckio.sdk.module.ui.command.AcceptResults
import com.welnolin.idcheckio.sdk.module.ui.command.Back
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.module.ui.command.ConfirmDialogClick
import com.welnolin.idcheckio.sdk.module.ui.command.CustomButtonClick
import com.welnolin.idcheckio.sdk.module.ui.command.DeclineAdjustCrop
import com.welnolin.idcheckio.sdk.module.ui.command.DeclineResults
import com.welnolin.idcheckio.sdk.module.ui.command.EndColors
import com.welnolin.idcheckio.sdk.module.ui.command.EnumCommand
import com.welnolin.idcheckio.sdk.module.ui.command.EnumCommandInternal
import com.welnolin.idcheckio.sdk.module.ui.command.IEnumCommand
import com.welnolin.idcheckio.sdk.module.ui.command.OneShotFocus
import com.welnolin.idcheckio.sdk.module.ui.command.ScanVerso
import com.welnolin.idcheckio.sdk.module.ui.command.SkipTutorial
import com.welnolin.idcheckio.sdk.module.ui.command.SkipVerso
import com.welnolin.idcheckio.sdk.module.ui.command.StartColors
import com.welnolin.idcheckio.sdk.module.ui.command.StartFlash
import com.welnolin.idcheckio.sdk.module.ui.command.StopFlash
import com.welnolin.idcheckio.sdk.module.ui.command.TakePicture
import com.welnolin.idcheckio.sdk.service.camera.ICameraException
import com.welnolin.idcheckio.sdk.service.camera.camera1.Camera1Service
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkViewModel
import com.welnolin.idcheckio.sdk.utils.InteractionListenerUtils
import com.welnolin.idcheckio.sdk.utils.ParametersUtils
import com.welnolin.idcheckio.sdk.utils.ProtobufUtils
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.NFCMessage
import java.util.EnumMap

/**
 * Class handling logic between all the modules
 */
class SdkManager(
    private val mContext: Activity,
    private val idcheckioView: IdcheckioView
) : ICameraException, IdcheckioInteractionInterface, IFinalResultListener,
    ICisListener, IAbstractMsgSender {

    /**
     * Set to true by the first start call that passes the isStarted guard. Nothing in this class
     * sets it back to false.
     */
    var shouldSdkManagerBeStarted: Boolean = false

    private val TAG: String = SdkManager::class.java.simpleName

    /**
     * Guards start against running twice. It is set before the parameter check, so a rejected
     * start still leaves it true. stop, onCameraDisconnection and onCameraError clear it.
     */
    internal var isStarted: Boolean = false

    /**
     * Set when initView ran before start. start then calls initView again, and because isStarted
     * is true by that point, the call goes to the UI module's initView.
     */
    private var initViewOnStart: Boolean = false

    /**
     * Both are assigned only in init. initUI reads them, so calling initView before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootView: FrameLayout
    private lateinit var theme: Theme

    /**
     * Null until initView or start assigns it. initCamera, initSensor and initCommand dereference
     * it with !!, so they are only reached from start after it has been set.
     */
    private var captureParams: CaptureParams? = null

    /**
     * Variable holding all different Module present in our Sdk
     */
    private val modules: MutableMap<EnumModule, Module> =
        EnumMap(EnumModule::class.java)

    /**
     * Variable holding all different Command used to command every module
     */
    private val commands: MutableMap<IEnumCommand, Command> =
        HashMap()

    /**
     * When present, onSdkEnd hands the result to it instead of to the listener, and onNfcEnd
     * passes it the last NFC error.
     */
    var cisManager: CisManager? = null

    /**
     * Holds the host's listener and the set of registered interactions. onIdcheckioInteraction
     * forwards an interaction only when a listener is set and isPresent reports it.
     */
    var interactionListenerUtils = InteractionListenerUtils()

    /**
     * NFC launch handshake: NFC_READY_TO_START is raised only after both the NFC activity is ready
     * and the start button is clicked. Whichever event arrives first sets its flag, and the second
     * one raises the message and clears that flag for the next session.
     */
    private var isNfcActivityReady = false
    private var isNfcWaitingToStart = false

    /**
     * Holds the last mapped NFC error until onNfcEnd passes it to cisManager and clears it. It
     * stays null when no mapped error arrived.
     */
    private var emrtdError: ErrorMsg? = null

    /**
     *  Function creating the Camera Module and linking the UI to it
     */
    private fun initCamera() {
        // The camera links to the UI module only if that module already exists, that is, only if
        // initView ran before start. If it did not, the camera gets no preview listener here.
        val camera = CameraModule(mContext, this, this, this, captureParams!!)
        if (modules.containsKey(EnumModule.UI)) {
            camera.linkToUI(modules.getValue(EnumModule.UI) as IPreviewReadyListener)
        }
        modules[EnumModule.CAMERA] = camera
    }

    /**
     * Function creating the Sensor Module
     */
    private fun initSensor() {
        modules[EnumModule.SENSOR] =
            SensorModule(mContext, captureParams!!)
    }

    /**
     * Create client module
     */
    private fun initClient() {
        // The client module is initialized right away. It is also in the map, so the loop in
        // initModules calls initModule on it again. The same happens to the UI module.
        modules[EnumModule.CLIENT] =
            ClientModule(this).apply { initModule(Idcheckio.msgHandler) }
    }

    /**
     * Function creating the UI Module
     */
    private fun initUI() {
        try {
            // The UI module copies captureParams when it is created. This value is null if
            // initView was called without parameters.
            modules[EnumModule.UI] =
                UIModule(rootView, mContext, this, theme, idcheckioView).apply { this.captureParams = this@SdkManager.captureParams }
        } catch (e: IllegalStateException) { // The UI module fails to initialize once the fragment has been detached
            LoggingService.writeLog(
                TAG,
                "IdcheckioView fragment has been detached. Failed to initialize ui module.",
                EnumLogLevel.ERROR
            )
            // On this path no UI entry is added to the map. Later code that casts modules[UI] with
            // a hard `as UIModule` depends on this entry being present.
            Idcheckio.msgHandler.stop()
        }
    }

    /**
     * Function creating the Device Module
     */
    private fun initDevice() {
        modules[EnumModule.DEVICE] = DeviceModule(mContext).apply {
            this.captureParams = this@SdkManager.captureParams
        }
    }

    /**
     * Function creating the Network Module
     */
    private fun initNetwork() {
        modules[EnumModule.NETWORK] = NetworkModule(this).apply {
            this.captureParams = this@SdkManager.captureParams
        }
    }

    /**
     * Function initializing all the different Module from our Sdk
     */
    private fun initModules() {
        // EnumMap iterates in EnumModule declaration order, not insertion order. So the order of
        // the init calls below does not decide the order of initModule or start.
        initCamera()
        initSensor()
        initDevice()
        initNetwork()
        for (module in modules.values) {
            module.initModule(Idcheckio.msgHandler)
        }
        // Must come after the init calls. initCommand hard-casts modules[CAMERA] and reads its
        // mCameraService.
        initCommand(Idcheckio.msgHandler)
    }

    private fun initCommand(handler: MsgHandler) {
        // Camera is cast with a hard cast because initModules has just created it. UI is cast
        // softly because initUI may have failed or may never have run.
        val moduleCamera = modules[EnumModule.CAMERA] as CameraModule
        val moduleUI = modules[EnumModule.UI] as? UIModule
        commands[EnumCommand.TakePicture] =
            TakePicture(handler, EnumModule.CAMERA.seqModule)
        // The flash commands capture the camera service as it is now. start assigns cameraService
        // again after the modules have started.
        commands[EnumCommand.StopFlash] = StopFlash(moduleCamera.mCameraService)
        commands[EnumCommand.StartFlash] = StartFlash(moduleCamera.mCameraService)
        commands[EnumCommand.AcceptResults] =
            AcceptResults(handler, EnumModule.UI.seqModule)
        commands[EnumCommand.DeclineResults] =
            DeclineResults(handler, EnumModule.UI.seqModule)
        // A null SCAN_BOTH_SIDES parameter gives a null forceable. start sets this field again
        // from the same parameter.
        commands[EnumCommand.ScanVerso] = ScanVerso(
            handler,
            EnumModule.UI.seqModule,
            captureParams!!.parameters[EnumParameters.SCAN_BOTH_SIDES] as Forceable?
        )
        commands[EnumCommand.SkipVerso] = SkipVerso(handler, EnumModule.UI.seqModule)
        commands[EnumCommandInternal.StartColors] =
            StartColors(handler, EnumModule.UI.seqModule)
        commands[EnumCommandInternal.SkipTutorial] =
            SkipTutorial(handler, EnumModule.UI.seqModule)
        commands[EnumCommandInternal.ConfirmDialogClick] =
            ConfirmDialogClick(handler, EnumModule.UI.seqModule)
        commands[EnumCommandInternal.EndColors] =
            EndColors(handler, EnumModule.UI.seqModule)
        // When the camera service is not a Camera1Service, the safe cast passes null into
        // OneShotFocus.
        commands[EnumCommandInternal.OneShotFocus] =
            OneShotFocus(moduleCamera.mCameraService as? Camera1Service)
        commands[EnumCommand.DeclineAdjustCrop] =
            DeclineAdjustCrop(handler, EnumModule.UI.seqModule)
        commands[EnumCommandInternal.CustomButtonClick] =
            CustomButtonClick(handler, EnumModule.UI.seqModule)
        // Back receives whether the document type is LIVENESS, plus the TOKEN and SDK_ENVIRONMENT
        // extras. Each extra becomes null if it is absent or of another type.
        commands[EnumCommandInternal.Back] = Back(
            mContext,
            captureParams?.documentType == DocumentType.LIVENESS,
            captureParams?.extraParameters?.get(EnumExtraParameters.TOKEN) as? String,
            captureParams?.extraParameters?.get(EnumExtraParameters.SDK_ENVIRONMENT) as? SdkEnvironmentInternal
        )
        // Commands reach the UI only when the UI module exists. Without it, the map is filled but
        // no setCommand call happens, and AcceptAdjustCrop is never created, because it needs the
        // UI's viewService.
        moduleUI?.run {
            commands[EnumCommand.AcceptAdjustCrop] =
                AcceptAdjustCrop(handler, EnumModule.UI.seqModule, viewService)
            commands.entries.forEach { (enum, command) ->
                setCommand(enum, command)
            }
        }
    }


    /**
     * Must run before initView, start and registerInteraction. initUI reads rootView and theme,
     * and registerInteraction hard-casts the client module created here.
     */
    fun init(rootView: FrameLayout, theme: Theme) {
        this.rootView = rootView
        this.theme = theme

        preInitModules()
    }

    private fun preInitModules() {
        initClient()
    }

    /**
     * Before start, this stores the parameters, creates the UI module and flags start to
     * initialize the view. After start, it only asks the existing UI module to rebuild its view,
     * and the argument is ignored.
     */
    fun initView(captureParams: CaptureParams? = null) {
        if (isStarted) {
            val uiModule = modules[EnumModule.UI] as? UIModule
            uiModule?.initView()
        } else {
            this.captureParams = captureParams
            initUI()
            initViewOnStart = true
        }
    }

    /**
     * Clearing isStarted lets a later start call rebuild and restart the modules.
     */
    override fun onCameraDisconnection() {
        isStarted = false
    }

    /**
     * Only TAKE_PICTURE_FAILED is reported to the host, as an INTERNAL_ERROR that also stops the
     * view. Any other code only clears isStarted.
     */
    override fun onCameraError(code: Int) {
        when (code) {
            EnumInternalError.TAKE_PICTURE_FAILED.code -> {
                onSdkFailed(
                    ErrorMsg(
                        IdcheckioError.INTERNAL_ERROR,
                        EnumInternalError.TAKE_PICTURE_FAILED.code,
                        "An hardware exception occured while using the camera."
                    ), true
                )
            }
        }

        isStarted = false
    }

    /**
     * The CIS flow starts the capture through the same guarded path as a direct start call.
     */
    override fun onCisReady(captureParams: CaptureParams) {
        start(captureParams)
    }

    /**
     * NFC starts right away only when the hosting activity is locked to portrait. Otherwise the
     * view is asked to switch to portrait and nothing else happens in this method.
     */
    override fun onDocumentCreatedForEmrtd() {
        val activity = idcheckioView.activity
        if (activity != null && activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            startNfc()
        } else {
            idcheckioView.requestPortraitForNfc()
        }
    }

    override fun onEnd(result: IdcheckioResult) {
    }

    override fun onFatalError() {
        idcheckioView.stop(false)
    }

    /**
     * Wraps each payload in a host-facing message and attaches the commands the host may run in
     * reply. For example, SHOW_FLASH yields a UIMsg that carries StartFlash and StopFlash.
     */
    override fun onIdcheckioInteraction(interaction: IdcheckioInteraction, data: Any?) {
        LoggingService.writeLog(TAG, "onIdcheckioInteraction(${interaction.name})", EnumLogLevel.DEBUG)
        if (interactionListenerUtils.interactionInterface != null &&
            interactionListenerUtils.isPresent(interaction)) {
            when (interaction) {
                IdcheckioInteraction.UI -> {
                    if(data != null) {
                        // The data for a UI interaction is expected to be an IdcheckioUIMsg. Any
                        // other type throws ClassCastException.
                        val castedData = data as IdcheckioUIMsg
                        val uiData = UIMsg(castedData).apply {
                            when(castedData) {
                                IdcheckioUIMsg.SHOW_FLASH -> {
                                    // Inside apply, the left-hand commands is the UIMsg's own map,
                                    // and the right-hand side reads this manager's map. The !!
                                    // throws if initCommand has not run.
                                    commands[EnumCommand.StartFlash] = this@SdkManager.commands[EnumCommand.StartFlash]!!
                                    commands[EnumCommand.StopFlash] = this@SdkManager.commands[EnumCommand.StopFlash]!!
                                }
                                IdcheckioUIMsg.SHOW_MANUAL_BUTTON -> {
                                    commands[EnumCommand.TakePicture] = this@SdkManager.commands[EnumCommand.TakePicture]!!
                                }
                                IdcheckioUIMsg.PROMPT_SCAN_VERSO_SKIPABLE -> {
                                    commands[EnumCommand.ScanVerso] = this@SdkManager.commands[EnumCommand.ScanVerso]!!
                                    commands[EnumCommand.SkipVerso] = this@SdkManager.commands[EnumCommand.SkipVerso]!!
                                }
                                IdcheckioUIMsg.PROMPT_SCAN_VERSO_NON_SKIPABLE -> {
                                    commands[EnumCommand.ScanVerso] = this@SdkManager.commands[EnumCommand.ScanVerso]!!
                                }
                                else -> {}
                            }
                        }
                        interactionListenerUtils.interactionInterface!!.onIdcheckioInteraction(interaction, uiData)
                    } else {
                        LoggingService.writeLog(
                            TAG,
                            "onIdcheckioInteraction(${interaction.name}) > data is NULL",
                            EnumLogLevel.WARN
                        )
                    }
                }
                IdcheckioInteraction.DATA -> {
                    if(data != null) {
                        // The raw Data is converted with the current captureParams. The result is
                        // sent with AcceptResults and DeclineResults so the host can answer it.
                        val dataMsg = DataMsg(ProtobufUtils.parseData(data as Data, captureParams)).apply {
                            commands[EnumCommand.AcceptResults] = this@SdkManager.commands[EnumCommand.AcceptResults]!!
                            commands[EnumCommand.DeclineResults] = this@SdkManager.commands[EnumCommand.DeclineResults]!!
                        }
                        // The safe call returns Unit when the listener is set, so the elvis log
                        // runs only when the listener is null at this point.
                        interactionListenerUtils.interactionInterface?.onIdcheckioInteraction(interaction, dataMsg)
                            ?: LoggingService.writeLog(
                                TAG,
                                "onIdcheckioInteraction(${interaction.name}) > data is NULL",
                                EnumLogLevel.WARN
                            )
                    } else {
                        LoggingService.writeLog(
                            TAG,
                            "onIdcheckioInteraction(${interaction.name}) > data is NULL",
                            EnumLogLevel.WARN
                        )
                    }
                }
                IdcheckioInteraction.QUAD -> {
                    if(data != null) {
                        // The data for a QUAD interaction is expected to be a Quad. Any other type
                        // throws ClassCastException.
                        val quadData = data as Quad
                        val quadDataMsg = QuadMsg(quadData)
                        interactionListenerUtils.interactionInterface?.onIdcheckioInteraction(interaction, quadDataMsg)
                            ?: LoggingService.writeLog(
                                TAG,
                                "onIdcheckioInteraction(${interaction.name}) > data is NULL",
                                EnumLogLevel.WARN
                            )
                    } else {
                        LoggingService.writeLog(
                            TAG,
                            "onIdcheckioInteraction(${interaction.name}) > data is NULL",
                            EnumLogLevel.WARN
                        )
                    }
                }
                IdcheckioInteraction.ERROR -> {
                    interactionListenerUtils.interactionInterface?.onIdcheckioInteraction(interaction, data)
                    // After an error or a final result is forwarded, the view is stopped without
                    // waiting for the host.
                    idcheckioView.stop(false)
                }
                IdcheckioInteraction.RESULT -> {
                    interactionListenerUtils.interactionInterface?.onIdcheckioInteraction(interaction, data)
                    idcheckioView.stop(false)
                }
                else -> {
                    // Interactions other than UI, DATA, QUAD, ERROR and RESULT are forwarded
                    // unchanged.
                    interactionListenerUtils.interactionInterface?.onIdcheckioInteraction(interaction, data)
                }
            }
        } else {
            // This branch runs when no listener is set or the interaction was never registered.
            // The event is dropped with only a log entry.
            LoggingService.writeLog(
                TAG,
                "onIdcheckioInteraction: no interactionInterface defined for ${interaction.name}",
                EnumLogLevel.WARN
            )
        }
    }

    /**
     * Handles only NFC_ACTIVITY_READY and NFC_ERROR, the two messages startNfc subscribes to.
     * Every other message is ignored.
     */
    override fun onMsg(msg: EnumMsg, data: Any?) {
        when (msg) {
            // Example: if the start button was clicked first, isNfcWaitingToStart is true, so this
            // call clears it and raises NFC_READY_TO_START. If this event comes first, it only
            // sets isNfcActivityReady.
            EnumMsg.NFC_ACTIVITY_READY -> {
                if (isNfcWaitingToStart) {
                    isNfcWaitingToStart = false
                    Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_READY_TO_START, null)
                } else {
                    isNfcActivityReady = true
                }
            }

            EnumMsg.NFC_ERROR -> {
                val castedData = data as NFCMessage

                // Maps each NFC error to a public error. CARD_RESPONSE_TIMEOUT, SESSION_CANCELLED
                // and MISC all map to EMRTD_SESSION_FAILED, and MISC reuses the card's own
                // miscError text. An unmapped error returns early, so the earlier emrtdError is
                // kept.
                emrtdError = when (castedData.error) {
                    NFCMessage.Error.CARD_DETECTION_TIMEOUT -> ErrorMsg(
                        IdcheckioError.CHIP_DETECTION_TIMEOUT,
                        message = idcheckioView.resources.getString(R.string.idcheckio_sdk_error_detection_timeout)
                    )
                    NFCMessage.Error.MISC -> ErrorMsg(
                        IdcheckioError.EMRTD_SESSION_FAILED,
                        message = castedData.miscError
                    )
                    NFCMessage.Error.CARD_DISAPPEARED -> ErrorMsg(
                        IdcheckioError.CHIP_DISAPPEARED,
                        message = idcheckioView.resources.getString(R.string.idcheckio_sdk_error_chip_disappeared)
                    )
                    NFCMessage.Error.CARD_RESPONSE_TIMEOUT -> ErrorMsg(
                        IdcheckioError.EMRTD_SESSION_FAILED,
                        message = idcheckioView.resources.getString(R.string.idcheckio_sdk_error_emrtd_session_failed)
                    )
                    NFCMessage.Error.NFC_DISABLED -> ErrorMsg(
                        IdcheckioError.NFC_DISABLED,
                        message = idcheckioView.resources.getString(R.string.idcheckio_sdk_error_nfc_disabled)
                    )
                    NFCMessage.Error.SESSION_CANCELLED -> ErrorMsg(
                        IdcheckioError.EMRTD_SESSION_FAILED,
                        message = idcheckioView.resources.getString(R.string.idcheckio_sdk_error_emrtd_session_failed)

                    )
                    NFCMessage.Error.NETWORK_ERROR -> ErrorMsg(
                        IdcheckioError.NETWORK_ERROR,
                        message = idcheckioView.resources.getString(R.string.idcheckio_sdk_error_network_error)
                    )
                    else -> return
                }
            }

            else -> {}
        }
    }

    /**
     * Unsubscribes from the NFC messages, gives cisManager the last error (null on success),
     * clears that error for the next session, and notifies the UI module. The error is read before
     * it is cleared.
     */
    override fun onNfcEnd() {
        Idcheckio.msgHandler.removeListenerForMsgList(
            this, listOf(
                EnumMsg.NFC_ACTIVITY_READY,
                EnumMsg.NFC_ERROR
            )
        )
        cisManager?.onNfcEnd(emrtdError)
        emrtdError = null
        // Hard cast: this assumes the UI module exists by the time NFC ends.
        val uiModule = modules[EnumModule.UI] as UIModule
        uiModule.onNfcEnd()
    }

    /**
     * When cisManager is set, the result goes to it and the method returns before the view is
     * stopped. The listener then receives nothing from this method.
     */
    override fun onSdkEnd(result: IdcheckioResult) {
        if (interactionListenerUtils.interactionInterface != null) {
            cisManager?.let {
                it.sendResult(result)
                return
            }
            // Reached only when no cisManager is set.
            interactionListenerUtils.interactionInterface!!.onIdcheckioInteraction(IdcheckioInteraction.RESULT, result)
        } else {
            LoggingService.writeLog(
                TAG,
                "You need to give an interface to the sdk to receive the final result of the capture.",
                EnumLogLevel.WARN
            )
        }
        idcheckioView.stop(false)
    }

    /**
     * stopView decides whether the view is torn down. onCameraError passes true.
     */
    override fun onSdkFailed(error: ErrorMsg, stopView: Boolean) {
        if (interactionListenerUtils.interactionInterface != null) {
            interactionListenerUtils.interactionInterface!!.onIdcheckioInteraction(IdcheckioInteraction.ERROR, error)
        } else {
            LoggingService.writeLog(
                TAG,
                "You need to give an interface to the sdk to receive the final result of the capture.",
                EnumLogLevel.WARN
            )
        }

        if (stopView) {
            idcheckioView.stop(false)
        }
    }

    /**
     * Mirror of NFC_ACTIVITY_READY: whichever of the two events arrives second raises
     * NFC_READY_TO_START.
     */
    override fun onStartButtonClick() {
        if (isNfcActivityReady) {
            isNfcActivityReady = false
            Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_READY_TO_START, null)
        } else {
            isNfcWaitingToStart = true
        }
    }

    /**
     * Re-enters for the eMRTD phase with new parameters. It replaces Back with one flagged true,
     * restarts the SDK API and the message handler, re-initializes and restarts only the network
     * and UI modules, then launches the NFC activity.
     */
    override fun onStartEmrtd(captureParams: CaptureParams) {
        this.captureParams = captureParams

        // Unlike initCommand, TOKEN is cast to a non-null String, so a missing token throws here.
        // The UI module must exist because of the hard cast on the next line.
        commands[EnumCommandInternal.Back] = Back(mContext, true, captureParams.extraParameters[EnumExtraParameters.TOKEN] as String, captureParams.extraParameters[EnumExtraParameters.SDK_ENVIRONMENT] as? SdkEnvironmentInternal)
        (modules[EnumModule.UI] as UIModule).setCommand(EnumCommandInternal.Back, commands[EnumCommandInternal.Back]!!)

        // Must run before the modules below call initModule, because they register with
        // Idcheckio.msgHandler.
        restartSdkApi()

        with(modules[EnumModule.NETWORK]) {
            this?.initModule(Idcheckio.msgHandler)
            this?.start()
        }

        with(modules[EnumModule.UI]) {
            this?.initModule(Idcheckio.msgHandler)
            this?.start()
        }

        startNfcManager()
    }

    private fun restartSdkApi() {
        Idcheckio.startOrRestartSdkApi(mContext)
        Idcheckio.startMsgHandler()
    }

    /**
     * The current captureParams are passed to NfcManagerActivity under the "params" extra. The
     * activity is started for a result, through the view, with request code 951.
     */
    private fun startNfcManager() {
        val intent = Intent(idcheckioView.context, NfcManagerActivity::class.java)
        intent.putExtra("params", captureParams)
        idcheckioView.startActivityForResult(intent, 951)
    }

    /**
     * Records the interaction so that onIdcheckioInteraction forwards it. For DATA, QUAD and UI,
     * it also toggles the matching listener on the client module. For UI, data that is not a list
     * selects every IdcheckioUIMsg value. init must have created the client module first.
     */
    fun registerInteraction(interaction: IdcheckioInteraction, data: Any?, enabled: Boolean) {
        interactionListenerUtils.registerInteraction(interaction)
        when (interaction) {
            IdcheckioInteraction.DATA -> {
                (modules[EnumModule.CLIENT] as ClientModule).registerListener(EnumMsg.DATA, enabled)
            }
            IdcheckioInteraction.QUAD -> {
                (modules[EnumModule.CLIENT] as ClientModule).registerListener(EnumMsg.QUAD, enabled)
            }
            IdcheckioInteraction.UI -> {
                (modules[EnumModule.CLIENT] as ClientModule).registerUiListener((data as? List<IdcheckioUIMsg>
                    ?: IdcheckioUIMsg.values().toList()), enabled)
            }
            else -> {}
        }
    }

    /**
     * Undoes registerInteraction. For UI, the client stops listening to every IdcheckioUIMsg
     * value, not only the ones that were registered.
     */
    fun removeInteraction(interaction: IdcheckioInteraction) {
        interactionListenerUtils.removeInteraction(interaction)
        when (interaction) {
            IdcheckioInteraction.DATA -> {
                (modules[EnumModule.CLIENT] as ClientModule).removeListener(EnumMsg.DATA)
            }
            IdcheckioInteraction.QUAD -> {
                (modules[EnumModule.CLIENT] as ClientModule).removeListener(EnumMsg.QUAD)
            }
            IdcheckioInteraction.UI -> {
                (modules[EnumModule.CLIENT] as ClientModule).removeListener(IdcheckioUIMsg.values().toList())
            }
            else -> {}
        }
    }

    /**
     * ERROR and RESULT are registered with every listener, so these two interactions always pass
     * the isPresent check once a listener is set.
     */
    fun setInteractionListener(listener: IdcheckioInteractionInterface) {
        interactionListenerUtils.interactionInterface = listener
        interactionListenerUtils.registerInteraction(IdcheckioInteraction.ERROR)
        interactionListenerUtils.registerInteraction(IdcheckioInteraction.RESULT)
    }

    /**
     * Function to start the whole capture process
     */
    fun start(captureParams: CaptureParams) {
        // Steps: check the parameters; on failure, report and stop the view. Otherwise start the
        // message handler, create the modules and commands, start every module, rebind the flash
        // commands and apply a pending initView.
        LoggingService.writeLog(TAG, "start: captureParams=$captureParams", EnumLogLevel.INFO)

        if (!isStarted) {
            shouldSdkManagerBeStarted = true
            isStarted = true
            // checkParameters returns an ErrorMsg when the parameters are rejected and null when
            // they are accepted. The elvis selects the start path only for null.
            ParametersUtils.checkParameters(captureParams, mContext)?.apply {
                onSdkFailed(this, true)
            } ?: run {
                this.captureParams = captureParams
                // Started before initModules because every module's initModule receives this
                // handler.
                Idcheckio.startMsgHandler()
                initModules()

                (commands[EnumCommand.ScanVerso] as ScanVerso).forceable = this.captureParams!!.parameters[EnumParameters.SCAN_BOTH_SIDES] as Forceable?

                for (module in modules.values) {
                    // Modules start in EnumModule declaration order.
                    module.start()
                }

                (commands[EnumCommand.StartFlash] as StartFlash).cameraService = (modules[EnumModule.CAMERA] as CameraModule).mCameraService
                (commands[EnumCommand.StopFlash] as StopFlash).cameraService = (modules[EnumModule.CAMERA] as CameraModule).mCameraService

                // When initView ran before start, the UI module already exists and now builds its
                // view, because isStarted is true.
                if (initViewOnStart) {
                    initView()
                }
            }
        } else {
            LoggingService.writeLog(
                TAG,
                "start: isStarted=$isStarted",
                EnumLogLevel.WARN
            )
        }
    }

    /**
     * Subscribes to the NFC handshake and error messages, rebuilds the UI view, then shows the NFC
     * tutorial through cisManager. onNfcEnd removes this subscription.
     */
    fun startNfc() {
        Idcheckio.msgHandler.registerListenerForMsgList(
            this,
            listOf(
                EnumMsg.NFC_ACTIVITY_READY,
                EnumMsg.NFC_ERROR
            ),
            false
        )
        // The capture's FINALIZE cleared the view: the tutorial needs it back.
        (modules[EnumModule.UI] as? UIModule)?.initView()
        cisManager?.showNfcTutorial()
    }

    /**
     * Order: clear the flag, stop the message handler, stop each module, delete the video
     * directory, then run Idcheckio.stop on a background executor. The modules stay in the map.
     */
    fun stop() {
        isStarted = false

        Idcheckio.msgHandler.stop()
        for (module in modules.values) {
            module.stop()
        }

        Idcheckio.clearVideoDir(mContext)

        AsyncTask.THREAD_POOL_EXECUTOR.execute { Idcheckio.stop() }
    }

    /**
     * Does nothing when there is no camera module, no camera service or no camera view.
     */
    fun updateCameraView(width: Int, height: Int) {
        LoggingService.writeLog(TAG, "Updating camera view...", EnumLogLevel.INFO)
        (modules[EnumModule.CAMERA] as? CameraModule)?.mCameraService?.getCameraView()?.resetViewSize(
            width,
            height
        )
    }

    /**
     * Hard cast: calling this before initView has created the UI module throws.
     */
    fun viewModel(): SdkViewModel {
        return (modules[EnumModule.UI] as UIModule).viewModel
    }

}
