/*
 * Connects the SDK's message handler to a websocket held by a NetworkService. Once the module is
 * started, a NETWORK_REQUEST of kind OPEN creates the service if needed and connects it. A CLOSE
 * request disconnects it, and each NETWORK_MESSAGE payload is handed to the service as raw bytes.
 * Events and server messages come back through the INetworkCallback methods, each wrapped in a
 * ZmqProtobuf.Network and posted to the handler. initModule must run first, since it stores
 * msgHandler, and FINALIZE or FINALIZE_FAILED close the service and unregister the module.
 */
package com.welnolin.idcheckio.sdk.module.network

import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters
import com.welnolin.idcheckio.sdk.bean.EnumInternalError
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.FalconEnvironmentInternal
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.Module
import com.welnolin.idcheckio.sdk.module.ui.IFinalResultListener
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.network.NetworkService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

internal class NetworkModule(private val resultListener: IFinalResultListener) : AbstractModule(), Module, INetworkCallback,
    IAbstractMsgSender {

    /**
     * Created on the first OPEN request and reused by later ones; stop closes it and sets it back
     * to null.
     */
    private var mNetworkService: NetworkService? = null

    init {
        currentModule = EnumModule.NETWORK
    }

    override fun initModule(msgHandler: IMsgHandler) {
        LoggingService.writeLog(TAG, "Init Network Module", EnumLogLevel.DEBUG)
        msgHandler.registerListenerForMsgType(this, MsgType.BROADCAST)
        msgHandler.registerListenerForMsgType(this, MsgType.NETWORK)
        // Until this assignment runs, onNetworkEvent and onServerMessage find msgHandler unset and
        // drop their data.
        this.msgHandler = msgHandler
    }

    override fun onMsg(msg: EnumMsg, o: Any?) {
        // While isStarted is false, every message is ignored, FINALIZE included.
        if (!isStarted) return
        LoggingService.writeLog(TAG, "Receive Msg => $msg", EnumLogLevel.DEBUG)
        when (msg) {
            // These casts rely on each EnumMsg arriving with its matching protobuf payload; a
            // payload of another type, or null, throws here.
            EnumMsg.NETWORK_REQUEST -> onNetworkRequest(o as ZmqProtobuf.NetworkRequest)
            EnumMsg.NETWORK_MESSAGE -> onNetworkMessage(o as ZmqProtobuf.NetworkMessage)
            // Events go from the websocket to the engine (onNetworkEvent); one coming from the
            // engine is not sent back to it.
            EnumMsg.NETWORK_EVENT -> LoggingService.writeLog(TAG, "Network event from the engine: ${(o as ZmqProtobuf.NetworkEvent).kind}", EnumLogLevel.DEBUG)
            EnumMsg.FINALIZE -> {
                // Only a liveness capture reports its result from this module; with any other
                // document type, or with no captureParams, it just stops.
                if (captureParams?.documentType == DocumentType.LIVENESS) {
                    resultListener.onSdkEnd(IdcheckioResult())
                }
                stop()
            }
            EnumMsg.FINALIZE_FAILED -> {
                if (captureParams?.documentType == DocumentType.LIVENESS) {
                    resultListener.onSdkFailed(ErrorMsg(IdcheckioError.INTERNAL_ERROR, EnumInternalError.LIVENESS_FINALIZE_FAILED.code, ""), true)
                }
                LoggingService.writeLog(TAG, "Stopping on FINALIZE_FAILED", EnumLogLevel.DEBUG)
                stop()
            }
            else -> LoggingService.writeLog(TAG, "Unhandled msg: $msg", EnumLogLevel.ERROR)
        }
    }

    private fun onNetworkRequest(request: ZmqProtobuf.NetworkRequest) {
        LoggingService.writeLog(TAG, "Network request received : ${request.kind.name}", EnumLogLevel.DEBUG)
        when (request.kind) {
            ZmqProtobuf.NetworkRequest.Kind.OPEN -> {
                if (mNetworkService == null) {
                    mNetworkService = NetworkService(this)
                }
                val params = captureParams
                // With no captureParams the service is still created, but no connection is made.
                if (params != null) {
                    // The SDK_ENVIRONMENT extra wins when it is a String, otherwise the global
                    // environment name is used; valueOf is case-sensitive, so an extra of "prod"
                    // throws and falls back to PROD.
                    val internalEnvironmentStr = params.extraParameters[EnumExtraParameters.SDK_ENVIRONMENT] as? String
                        ?: Idcheckio.environment.name
                    val env = try {
                        FalconEnvironmentInternal.valueOf(internalEnvironmentStr)
                    } catch (e: IllegalArgumentException) {
                        LoggingService.writeLog(TAG, "IllegalArgumentException for FalconEnvironmentInternal.valueOf($internalEnvironmentStr)",
                            EnumLogLevel.WARN, e)
                        FalconEnvironmentInternal.PROD
                    }
                    // A missing or non-String token gives null, which is passed to connect
                    // unchanged.
                    val token = params.extraParameters[EnumExtraParameters.TOKEN] as? String
                    mNetworkService?.connect(env.wss, token)
                }
            }
            ZmqProtobuf.NetworkRequest.Kind.CLOSE -> {
                // Disconnects but keeps the instance, so a later OPEN reuses the same service.
                mNetworkService?.disconnect()
            }
            else -> {}
        }
    }

    private fun onNetworkMessage(message: ZmqProtobuf.NetworkMessage) {
        LoggingService.writeLog(TAG, "Network message received", EnumLogLevel.DEBUG)
        // If no OPEN has created a service yet, the payload is silently dropped.
        mNetworkService?.sendMessage(message.data.toByteArray())
    }

    // Forwards events coming from the network service to the message handler
    override fun onNetworkEvent(networkEvent: ZmqProtobuf.NetworkEvent) {
        LoggingService.writeLog(TAG, "Network event received", EnumLogLevel.DEBUG)
        // Read into a local once, so the null check and the call use the same reference.
        val msgHandler = this.msgHandler
        // The sender id is this module's toString(), and the event travels in the event field of a
        // Network envelope.
        msgHandler?.sendMessage(this.toString(), ZmqProtobuf.Network.newBuilder().setEvent(networkEvent).build())
    }

    // Forwards messages coming from the server to the message handler
    override fun onServerMessage(networkMessage: ZmqProtobuf.NetworkMessage) {
        LoggingService.writeLog(TAG, "Server message received", EnumLogLevel.DEBUG)
        val msgHandler = this.msgHandler
        // Same envelope as for events, but with the msg field set instead.
        msgHandler?.sendMessage(this.toString(), ZmqProtobuf.Network.newBuilder().setMsg(networkMessage).build())
    }

    override fun stop() {
        super.stop()
        // The connection is closed before the reference is cleared, so a later OPEN starts with a
        // fresh service.
        mNetworkService?.close()
        mNetworkService = null
        // Both groups registered in initModule are removed, so no further BROADCAST or NETWORK
        // messages reach this module.
        msgHandler?.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.BROADCAST))
        msgHandler?.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.NETWORK))
    }

    companion object {
        private const val TAG = "NetworkModule"
    }
}
