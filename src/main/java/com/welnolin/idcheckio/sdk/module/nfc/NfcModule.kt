package com.welnolin.idcheckio.sdk.module.nfc

import android.app.Activity
import android.content.Intent
import android.nfc.TagLostException

import com.welnolin.android.sdkapi.SdkApi
import com.welnolin.idcheckio.sdk.bean.EmrtdSession
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.Module
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.nfc.INfcCallback
import com.welnolin.idcheckio.sdk.service.nfc.NfcService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.NFCInitMessage
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.NFCMessage
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.Response
import com.google.protobuf.ByteString

import java.io.IOException
import java.util.Arrays

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** Module to control [NfcService] */
class NfcModule(val activity: Activity): AbstractModule(), Module, IAbstractMsgSender,
    INfcCallback {
    companion object {
        private const val TAG = "NfcModule"
    }

    /** NfcService reference */
    private var nfcService: NfcService? = null

    /** True once a first start request has been received, false otherwise */
    private var isWaitingToStart = false

    /** True if the adapter is started */
    private var isAdapterStarted = false

    /** Store information during the emrtd reading session */
    private var emrtdSession: EmrtdSession? = null

    init {
        nfcService = NfcService(activity, this)
        currentModule = EnumModule.NFC
    }

    /**
     * Start NFC adapter if it was set to wait to start
     * Else it sets [isWaitingToStart] to true
     */
    private fun checkAndStart() {
        // The second start message, whether START_NFC or NFC_READY_TO_START, starts the adapter.
        // isWaitingToStart is never reset, so after STOP_NFC any later start message restarts the
        // adapter at once.
        if (isWaitingToStart) {
            msgHandler?.sendCtrlMsgResponse(toString(), EnumMsg.START_NFC, Response.Status.OK)
            // This must be set before startAdapter, which does nothing while the flag is false.
            isAdapterStarted = true
            startAdapter()
        } else {
            isWaitingToStart = true
        }
    }

    /**
     * Start [nfcService]
     *
     */
    fun startAdapter() {
        // Calls made before the start handshake completes, or after STOP_NFC, leave the service
        // stopped.
        if (isAdapterStarted) {
            LoggingService.writeLog(TAG, "startAdapter()", EnumLogLevel.DEBUG)
            nfcService?.start()
        }
    }

    /**
     * Stop [nfcService]
     *
     */
    fun stopAdapter() {
        LoggingService.writeLog(TAG, "stopAdapter()", EnumLogLevel.DEBUG)
        nfcService?.stop()
    }

    /**
     * Stop the module
     *
     * @see [AbstractModule.stop]
     */
    override fun stop() {
        super.stop()
        // The adapter has to be stopped before the reference is dropped. Otherwise the null-safe
        // call would skip stopping it.
        stopAdapter()
        nfcService = null

        msgHandler?.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.BROADCAST))
        msgHandler?.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.NFC))
        this.msgHandler = null

        // Stopping the module also closes its host activity.
        activity.finish()
    }

    /**
     * Route incoming Intent object
     *
     * @param intent Intent object
     */
    fun onIntent(intent: Intent) {
        LoggingService.writeLog(TAG, "onIntent()", EnumLogLevel.DEBUG)
        nfcService?.handleIntent(intent)
    }

    override fun onMsg(msg: EnumMsg, data: Any?) {
        LoggingService.writeLog(TAG, "onMsg($msg)", EnumLogLevel.DEBUG)

        when(msg) {
            EnumMsg.START_NFC, EnumMsg.NFC_READY_TO_START -> checkAndStart()
            EnumMsg.NFC_BACK -> stop()
            EnumMsg.NFC_MESSAGE -> sendData(data as NFCMessage)
            EnumMsg.STOP_NFC -> {
                // The flag is cleared first so later startAdapter calls stay inactive until a new
                // start message arrives.
                isAdapterStarted = false
                stopAdapter()
            }
            EnumMsg.FINALIZE, EnumMsg.FINALIZE_FAILED -> {
                // The result is raised on the global handler, which stop() does not detach, so it
                // is still delivered.
                Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_RESULT, null)
                stop()
            }
            else -> LoggingService.writeLog(TAG, "Unused msg: $msg", EnumLogLevel.DEBUG)
        }
    }

    override fun onIntentParsed(historicalBytes: ByteArray?) {
        // This callback may arrive off the main thread. Messages are posted from the UI thread, as
        // sendResult and sendError also do.
        activity.runOnUiThread {
            msgHandler?.sendMessage(this@NfcModule.toString(), NFCInitMessage.newBuilder()
                .setHistoricalBytes(ByteString.copyFrom(historicalBytes)).build())
            Idcheckio.msgHandler.raiseMsg(EnumMsg.CHIP_FOUND, null)
        }
    }

    override fun initModule(msgHandler: IMsgHandler) {
        LoggingService.writeLog(TAG, "Init NFC Module", EnumLogLevel.INFO)
        msgHandler.registerListenerForMsgType(this, MsgType.BROADCAST)
        msgHandler.registerListenerForMsgType(this, MsgType.NFC)
        this.msgHandler = msgHandler
    }

    /**
     * Transceive the APDUs of the message to the chip and send back the responses
     *
     * @param apdulist The APDU List
     */
    private fun sendData(apdulist: NFCMessage) {
        val nfcResultBuilder = NFCMessage.newBuilder()

        // Transceiving blocks, so the loop runs on the IO dispatcher. What it changes in the module
        // is posted to the UI thread, where the start and stop messages are handled.
        GlobalScope.launch(Dispatchers.IO) {
            var status: NFCMessage.Error? = null
            var resptime:Long

            LoggingService.writeLog(TAG, "sendData()", EnumLogLevel.DEBUG)

            for (apdu in apdulist.apduList) {
                LoggingService.writeLog(TAG, "Reading apdu : ${Arrays.toString(apdu.toByteArray())}", EnumLogLevel.VERBOSE)
                var resp: ByteArray?
                var respLen: Int

                try {
                    resptime = SdkApi.getTime()

                    // A null nfcService, for example after stop(), takes the same path as a null
                    // response.
                    resp = nfcService?.transceive(apdu.toByteArray())
                    if (resp != null) {
                        respLen = resp.size
                    } else {
                        // A missing response is reported but the remaining APDUs are still sent
                        nfcResultBuilder.error = NFCMessage.Error.MISC
                        nfcResultBuilder.miscError = "Failed to read $apdu"
                        sendError(NFCMessage.Error.MISC)
                        continue
                    }
                    // Durations and responses are only added for APDUs that returned data. This
                    // keeps both lists index-aligned, although they can be shorter than the
                    // request.
                    nfcResultBuilder.addTransceiveDurationMs((SdkApi.getTime() - resptime).toInt())
                    nfcResultBuilder.addApdu(ByteString.copyFrom(resp, 0, respLen))
                } catch (e: TagLostException) {
                    LoggingService.writeLog(TAG,"TagLostException : The phone has been moved away from the chip. Connection has been lost.", EnumLogLevel.ERROR, e)
                    status = NFCMessage.Error.CARD_DISAPPEARED
                    break
                } catch (e: IOException) {
                    LoggingService.writeLog(TAG,"IOException : Nfc has been disabled by the system or by the user.", EnumLogLevel.ERROR, e)
                    status = NFCMessage.Error.NFC_DISABLED
                    break
                }
            }

            // After a tag loss or I/O failure the adapter is stopped and the start flag cleared.
            if (status != null) {
                nfcResultBuilder.error = status
                sendError(status)
                activity.runOnUiThread {
                    stopAdapter()
                    isAdapterStarted = false
                }
            }
            // The result is always sent, even after an error, and carries the responses collected
            // before the failure.
            sendResult(nfcResultBuilder)
        }
    }

    /**
     * Send the result to the client
     *
     * @param nfcResultBuilder Builder of the result message
     */
    private fun sendResult(nfcResultBuilder: NFCMessage.Builder) {
        activity.runOnUiThread {
            msgHandler?.sendMessage(this@NfcModule.toString(), nfcResultBuilder.build())
        }
    }

    /**
     * Send the error to the clients
     *
     * @param error Error to raise
     */
    private fun sendError(error: NFCMessage.Error) {
        activity.runOnUiThread {
            Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_ERROR, NFCMessage.newBuilder().setError(error).build())
        }
    }
}
