/*
 * MsgHandler routes protobuf ZMQ messages between SDK modules and in-process listeners. Raw bytes
 * handed to processMessage are parsed as a ZMQMsg, mapped by message case to an EnumMsg plus a
 * payload, and fanned out by raiseMsg to every listener registered for that EnumMsg. Outgoing
 * protobuf objects go through sendMessage, which wraps each one in a ZMQMsg and publishes it on
 * the SdkPipe keyed by module name, while previews go straight to pipes that can publish images.
 * start installs the pipe map, sets isStarted and launches one ReceiveMessageTask per module; stop
 * cancels those tasks, drops all listeners and closes every pipe.
 */
package com.welnolin.idcheckio.sdk.handler

import android.media.Image
import com.welnolin.android.etrace.utils.exceptions.NativeException
import com.welnolin.android.sdkapi.SdkPipe
import com.welnolin.android.sdkapi.SdkPipeWithImagePublisher
import com.welnolin.idcheckio.sdk.bean.Data
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.task.ReceiveMessageTask
import com.welnolin.idcheckio.sdk.utils.CustomExecutor
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.*
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import com.google.protobuf.InvalidProtocolBufferException

class MsgHandler : IMsgHandler {

    /**
     * Volatile, so a write from start or stop is visible to threads calling sendMessage; while
     * false, sendMessage still builds and logs a message but publishes nothing.
     */
    @Volatile
    var isStarted = false

    /**
     * Holds the tasks launched by start, one per module key; only stop cancels and clears them,
     * and start only adds to the list.
     */
    private val receiveMessageTaskLists = ArrayList<ReceiveMessageTask>()

    /**
     * Maps each EnumMsg to its MsgListeners holder; entries are created on first registration, and
     * stop wipes the whole map, so listeners must register again after a stop.
     */
    private val listeners = HashMap<EnumMsg, MsgListeners>()

    /**
     * Keyed by module name and replaced wholesale by start; every lookup uses a safe call, so a
     * module with no entry is skipped without an error.
     */
    var sdkPipeMap = HashMap<String, SdkPipe>()

    /**
     * Wraps the request kind and status in a Response and goes through sendMessage, so it obeys
     * the same isStarted gate and pipe lookup.
     */
    private fun sendResponseZmq(module: String, status: Response.Status, kind: Request.Kind) {
        val response = Response.newBuilder()
            .setRequest(kind)
            .setStatus(status)
            .build()
        sendMessage(module, response)
    }

    /**
     * UIMESSAGE and REQUEST are mapped by name: the kind enum's name is looked up with
     * EnumMsg.valueOf, so a Request whose kind is X reaches listeners of EnumMsg.X only if that
     * constant exists; otherwise valueOf throws IllegalArgumentException, which is caught below,
     * and no listener is told.
     */
    fun processMessage(message: IMsgHandler.MsgWithMetadata) {
        try {
            val msg = ZMQMsg.parseFrom(message.data)
            LoggingService.writeLog(TAG, "Received message => ${msg.msgCase} with timestamp : ${message.sent}", EnumLogLevel.DEBUG)
            when (msg.msgCase) {
                ZMQMsg.MsgCase.UIMESSAGE ->
                    raiseMsg(EnumMsg.valueOf(msg.uiMessage.kind.name), null)
                ZMQMsg.MsgCase.REQUEST ->
                    raiseMsg(EnumMsg.valueOf(msg.request.kind.name), null)
                ZMQMsg.MsgCase.CONFIRM ->
                    raiseMsg(EnumMsg.DATA, Data(msg.confirm))
                // CROP, DEBUGCROPMASK and DEFAULTCROPMASK all become a Quad whose corners are
                // passed in the order left-top, left-bottom, right-top, right-bottom; CROP and
                // DEFAULTCROPMASK both raise EnumMsg.QUAD, so listeners cannot tell them apart.
                ZMQMsg.MsgCase.CROP ->
                    raiseMsg(EnumMsg.QUAD, Quad(
                        msg.crop.mask.leftTop, msg.crop.mask.leftBottom, msg.crop.mask.rightTop, msg.crop.mask.rightBottom
                    ))
                ZMQMsg.MsgCase.DEBUGCROPMASK ->
                    raiseMsg(EnumMsg.DEBUG_QUAD, Quad(
                        msg.debugCropMask.mask.leftTop, msg.debugCropMask.mask.leftBottom, msg.debugCropMask.mask.rightTop, msg.debugCropMask.mask.rightBottom
                    ))
                ZMQMsg.MsgCase.STOPAV ->
                    raiseMsg(EnumMsg.STOP_VIDEO, msg.stopAV)
                ZMQMsg.MsgCase.STARTAV ->
                    raiseMsg(EnumMsg.START_VIDEO, msg.startAV)
                ZMQMsg.MsgCase.PROCESSINGRESULT ->
                    raiseMsg(EnumMsg.PROCESSING_RESULT, msg.processingResult)
                ZMQMsg.MsgCase.NETWORK -> {
                    // Each set branch of the network oneof raises its own EnumMsg with the inner
                    // payload; an unset oneof is only logged.
                    when (msg.network.msgOrEvtCase) {
                        Network.MsgOrEvtCase.MSG -> {
                            raiseMsg(EnumMsg.NETWORK_MESSAGE, msg.network.msg)
                        }
                        Network.MsgOrEvtCase.EVENT -> {
                            raiseMsg(EnumMsg.NETWORK_EVENT, msg.network.event)
                        }
                        Network.MsgOrEvtCase.REQUEST -> {
                            raiseMsg(EnumMsg.NETWORK_REQUEST, msg.network.request)
                        }
                        else -> {
                            LoggingService.writeLog(TAG, "Received an unset network message.", EnumLogLevel.DEBUG)
                        }
                    }
                }
                ZMQMsg.MsgCase.UIPROGRESSBAR -> {
                    // The show flag chooses between two EnumMsg values, and in both cases the
                    // payload is just the infinite flag.
                    raiseMsg(if (msg.uiProgressBar.show) EnumMsg.DISPLAY_PROGRESS_BAR else EnumMsg.HIDE_PROGRESS_BAR, msg.uiProgressBar.infinite)
                }
                ZMQMsg.MsgCase.DIALOG ->
                    raiseMsg(EnumMsg.DIALOG, msg.dialog)
                ZMQMsg.MsgCase.UICUSTOM ->
                    raiseMsg(EnumMsg.CUSTOM_MESSAGE, msg.uiCustom)
                ZMQMsg.MsgCase.DEFAULTCROPMASK -> {
                    raiseMsg(EnumMsg.QUAD, Quad(
                        msg.defaultCropMask.leftTop, msg.defaultCropMask.leftBottom, msg.defaultCropMask.rightTop, msg.defaultCropMask.rightBottom
                    ))
                }
                ZMQMsg.MsgCase.CAMERAREQUEST -> {
                    raiseMsg(EnumMsg.CAMERA_REQUEST, msg.cameraRequest)
                }
                ZMQMsg.MsgCase.FACE -> {
                    raiseMsg(EnumMsg.FACE_LOCATION, msg.face)
                }
                ZMQMsg.MsgCase.SHOWCOLORSEQ -> {
                    raiseMsg(EnumMsg.COLOR, msg.showColorSeq)
                }
                ZMQMsg.MsgCase.CAMERAVIEWTRANSFORM -> {
                    raiseMsg(EnumMsg.CAMERA_VIEW_TRANSFORM, msg.cameraViewTransform)
                }
                ZMQMsg.MsgCase.CUSTOMBUTTON ->
                    raiseMsg(EnumMsg.CUSTOM_BUTTON, msg.customButton)
                ZMQMsg.MsgCase.TUTORIAL -> {
                    raiseMsg(EnumMsg.LIVENESS_TUTORIAL, msg.tutorial)
                }
                ZMQMsg.MsgCase.MSG_NOT_SET -> {
                    LoggingService.writeLog(TAG, "Empty message", EnumLogLevel.VERBOSE)
                }
                ZMQMsg.MsgCase.ADJUSTCROPREQUEST -> {
                    raiseMsg(EnumMsg.ADJUST_CROP, msg.adjustCropRequest)
                }
                ZMQMsg.MsgCase.SHOWDEBUG -> {
                    // Text is checked first, so whenever hasText is true the mask branch is not
                    // reached.
                    when {
                        msg.showDebug.hasText() -> {
                            raiseMsg(EnumMsg.DEBUG_TEXT, msg.showDebug.text)
                        }
                        msg.showDebug.hasMask() -> {
                            raiseMsg(EnumMsg.DEBUG_MASK, msg.showDebug.mask)
                        }
                        else -> {
                            LoggingService.writeLog(TAG, "Received an unset show debug message.", EnumLogLevel.DEBUG)
                        }
                    }
                }
                ZMQMsg.MsgCase.NFCMESSAGE -> {
                    // A non-empty APDU list counts as normal NFC traffic; an empty list raises
                    // NFC_ERROR, with the same message as its payload.
                    if (msg.nfcMessage.apduList.isNotEmpty()) {
                        raiseMsg(EnumMsg.NFC_MESSAGE, msg.nfcMessage)
                    }
                    else {
                        raiseMsg(EnumMsg.NFC_ERROR, msg.nfcMessage)
                    }
                }
                else -> {
                    LoggingService.writeLog(TAG, "Message not used : $msg", EnumLogLevel.DEBUG)
                }
            }
        } catch (exception: InvalidProtocolBufferException) {
            LoggingService.writeLog(TAG, "An exception occurred during message processing.", EnumLogLevel.ERROR, exception)
        } catch (exception: IllegalArgumentException) {
            LoggingService.writeLog(TAG, "Failed to retrieve EnumCtrlMsg from Request.Kind.", EnumLogLevel.ERROR, exception)
        }
    }

    /**
     * Calls onMsg on each listener registered for this EnumMsg with the same payload,
     * synchronously on the calling thread; a missing holder, a null list or a null entry is
     * skipped, so an EnumMsg nobody registered for produces only the log line.
     */
    fun raiseMsg(enumMsg: EnumMsg, data: Any?) {
        LoggingService.writeLog(TAG, "Raise message => $enumMsg", EnumLogLevel.DEBUG)

        val msgListener = listeners[enumMsg]
        if (msgListener != null) {
            msgListener.getListeners()?.let { senders ->
                for (listener in senders) {
                    listener?.onMsg(enumMsg, data)
                }
            }
        }
    }

    /**
     * The persistent flag is forwarded unchanged to MsgListeners, which handles any duplicate
     * registration of the same listener.
     */
    override fun registerListenerForMsgList(listener: IAbstractMsgSender, msgList: List<EnumMsg>, persistent: Boolean) {
        for (msg in msgList) {
            if (listeners[msg] == null) {
                listeners[msg] = MsgListeners()
            }
            listeners[msg]?.registerListener(listener, persistent)
        }
    }

    override fun registerListenerForMsgType(listener: IAbstractMsgSender, type: MsgType) {
        // Registers for every EnumMsg that EnumMsg.groupBy returns for the type, always as
        // non-persistent.
        registerListenerForMsgList(listener, EnumMsg.groupBy(type), false)
    }

    override fun removeListenerForMsgList(listener: IAbstractMsgSender, msgList: List<EnumMsg>) {
        for (msg in msgList) {
            // EnumMsg values with no holder are skipped, and holders that become empty stay in the
            // map.
            listeners[msg]?.removeListener(listener)
        }
    }

    /**
     * Maps the EnumMsg back to a Request.Kind by name, the inverse of the REQUEST case in
     * processMessage; an EnumMsg with no same-named kind is logged at INFO and no response is
     * sent.
     */
    override fun sendCtrlMsgResponse(currentModule: String, msg: EnumMsg, status: Response.Status) {
        try {
            val requestKind = Request.Kind.valueOf(msg.name)
            sendResponseZmq(currentModule, status, requestKind)
        } catch (e: IllegalArgumentException) {
            LoggingService.writeLog(toString(), "Unable to send response $status unsupported => $msg", EnumLogLevel.INFO)
        }
    }

    /**
     * Picks the ZMQMsg oneof setter from the runtime class of msg; a type not listed throws a
     * plain Exception that escapes to the caller, even when the handler is stopped, since this
     * check runs first.
     */
    override fun sendMessage(currentModule: String, msg: Any) {
        val zmqMsg = when (msg) {
            is DeviceParameters -> { ZMQMsg.newBuilder().setDeviceParameters(msg) }
            is DeviceMotion -> { ZMQMsg.newBuilder().setDeviceMotion(msg) }
            is Response -> { ZMQMsg.newBuilder().setResponse(msg) }
            is Configuration -> { ZMQMsg.newBuilder().setConfiguration(msg) }
            is CameraParameters -> { ZMQMsg.newBuilder().setCameraParameters(msg) }
            is UIParameters -> { ZMQMsg.newBuilder().setUiParameters(msg) }
            is Network -> { ZMQMsg.newBuilder().setNetwork(msg) }
            is CustomButtonResponse -> { ZMQMsg.newBuilder().setCustomButtonResponse(msg) }
            is StopAudioVideoCaptureResponse -> { ZMQMsg.newBuilder().setStopAVResponse(msg) }
            is StartAudioVideoCaptureResponse -> { ZMQMsg.newBuilder().setStartAVResponse(msg) }
            is SensorParameters -> { ZMQMsg.newBuilder().setSensorParameters(msg) }
            is ViewSize -> { ZMQMsg.newBuilder().setViewSize(msg) }
            is Measurement -> { ZMQMsg.newBuilder().setMeasurement(msg) }
            is UIEvent -> { ZMQMsg.newBuilder().setUievent(msg) }
            is Request -> { ZMQMsg.newBuilder().setRequest(msg) }
            is ShowColorResponse -> { ZMQMsg.newBuilder().setShowColorResponse(msg) }
            is ConfirmResponse -> { ZMQMsg.newBuilder().setConfirmResponse(msg) }
            is CameraResponse -> { ZMQMsg.newBuilder().setCameraResponse(msg) }
            is ZmqProtobufResponse.Image -> { ZMQMsg.newBuilder().setHdShooting(msg) }
            is AdjustCropResponse -> { ZMQMsg.newBuilder().setAdjustCropResponse(msg) }
            is ShowLivenessTutorialResponse -> { ZMQMsg.newBuilder().setTutorialResponse(msg) }
            is ShowDialogResponse -> { ZMQMsg.newBuilder().setDialogResponse(msg) }
            is NFCMessage -> { ZMQMsg.newBuilder().setNfcMessage(msg) }
            is NFCInitMessage -> { ZMQMsg.newBuilder().setNfcInitMessage(msg) }
            else -> throw Exception("Unsupported message yet : $msg")
        }
        // Serialization happens before the isStarted check, so a stopped handler still builds and
        // logs every message; DeviceMotion is logged at VERBOSE, other small messages at DEBUG.
        val bytes = zmqMsg.build().toByteArray()
        // Large payloads are logged by class name only
        if (msg !is StopAudioVideoCaptureResponse && msg !is ZmqProtobufResponse.Image) {
            LoggingService.writeLog(TAG, "Send $msg", if (msg is DeviceMotion) EnumLogLevel.VERBOSE else EnumLogLevel.DEBUG)
        } else {
            LoggingService.writeLog(TAG, "Send a big message (not shown) ${msg.javaClass.name}", EnumLogLevel.DEBUG)
        }

        // Publishing is silent when stopped or when currentModule has no pipe; a NativeException
        // from the pipe is logged and not rethrown.
        if (isStarted) {
            try {
                val pipe = sdkPipeMap[currentModule]
                pipe?.publish(currentModule, bytes)
            } catch (e: NativeException) {
                LoggingService.writeLog(TAG, "The following message couldn't be send : ${msg.javaClass.name}", EnumLogLevel.ERROR, e)
            }
        }
    }

    /**
     * Only pipes that are SdkPipeWithImagePublisher can take images; for any other pipe or an
     * unknown module the cast yields null and the preview is dropped. Unlike sendMessage, there is
     * no isStarted check here.
     */
    override fun sendNativePreview(module: String, image: Image) {
        LoggingService.writeLog(TAG, "sendNativePreview()", EnumLogLevel.DEBUG)
        try {
            (sdkPipeMap[module] as? SdkPipeWithImagePublisher)?.publishNativeImage(module, image)
        } catch (e: NativeException) {
            LoggingService.writeLog(TAG, "The native preview couldn't be sent.", EnumLogLevel.ERROR, e)
        }
    }

    /**
     * The pixel bytes and the serialized ImageMetadata carrying width, height, capture timestamp
     * and format are passed to publishImageOwned as two separate arguments.
     */
    override fun sendPreview(module: String, byteArray: ByteArray, width: Int, height: Int, format: ZmqProtobufResponse.eImageFormat.ImageFormat, captureTs: Long) {
        LoggingService.writeLog(TAG, "sendPreview()", EnumLogLevel.DEBUG)
        try {
            val metadata = ImageMetadata.newBuilder()
                .setWidth(width)
                .setHeight(height)
                .setCaptureTs(captureTs)
                .setFormat(format)
                .build()

            (sdkPipeMap[module] as? SdkPipeWithImagePublisher)?.publishImageOwned(module, byteArray, metadata.toByteArray())
        } catch (e: NativeException) {
            LoggingService.writeLog(TAG, "The preview couldn't be sent.", EnumLogLevel.ERROR, e)
        }
    }

    fun start(sdkPipeMap: HashMap<String, SdkPipe>) {
        isStarted = true
        this.sdkPipeMap = sdkPipeMap
        // Only the keys of the new map get tasks; tasks from an earlier start stay in
        // receiveMessageTaskLists and keep running until stop.
        for (module in this.sdkPipeMap.keys) {
            // Each module in the new map gets its own ReceiveMessageTask, run on CustomExecutor.executor
            // with this handler.
            val receiveMessageTask = ReceiveMessageTask(module)
            receiveMessageTask.executeOnExecutor(CustomExecutor.executor, this)
            receiveMessageTaskLists.add(receiveMessageTask)
        }
    }

    fun stop() {
        // Clearing the flag first means sendMessage stops publishing before the pipes below are
        // closed.
        isStarted = false

        // Reference time for the elapsed milliseconds logged after each pipe closes.
        val currentTime = System.currentTimeMillis()
        for (task in receiveMessageTaskLists) {
            // cancel(true) lets a running task be interrupted, and the list is emptied right after
            // so the next start begins with none.
            task?.cancel(true)
        }

        receiveMessageTaskLists.clear()
        // All registrations are dropped here, persistent or not.
        listeners.clear()

        try {
            // Pipes are closed but sdkPipeMap keeps its entries until the next start replaces the
            // map.
            for (pipeEntry in sdkPipeMap.entries) {
                LoggingService.writeLog(toString(), "Closing pipe for ${pipeEntry.key}", EnumLogLevel.DEBUG)
                // A pipe that fails to close does not keep the next ones open.
                try {
                    pipeEntry.value?.close()
                } catch (e: NativeException) {
                    LoggingService.writeLog(toString(), "Failed to close the pipe for ${pipeEntry.key}", EnumLogLevel.ERROR, e)
                }

                val now = System.currentTimeMillis()
                // Elapsed time counts from the start of stop, so it grows across pipes; for
                // example, 5 then 12 means the second pipe finished 12 ms after stop began.
                LoggingService.writeLog(toString(), "Cancelling ${pipeEntry.key} in : ${now - currentTime} ms", EnumLogLevel.DEBUG)
            }
        } catch (e: NativeException) {
            LoggingService.writeLog(toString(), "Failed to close the pipes", EnumLogLevel.ERROR, e)
        }
    }

    companion object {
        private const val TAG = "MsgHandler"
    }
}
