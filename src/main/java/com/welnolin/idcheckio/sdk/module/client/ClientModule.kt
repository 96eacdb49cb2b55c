/*
 * Bridges the message handler and the client callback. Once initModule stores the handler,
 * registerListener and registerUiListener subscribe this module to engine messages, and onMsg
 * turns each received message into an interaction on the client interface. Data and quad payloads
 * pass through as their own types, a few OCR outcomes map to fixed UI messages, and other UI-typed
 * messages are forwarded by name. Registration calls made before initModule do nothing, because
 * the handler is still null.
 */
package com.welnolin.idcheckio.sdk.module.client

import com.welnolin.idcheckio.sdk.bean.Data
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioUIMsg
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.Module
import com.welnolin.idcheckio.sdk.service.log.LoggingService

/**
 * Module that exchange with the client
 */
internal class ClientModule(private val sdkInteractionInterface: IdcheckioInteractionInterface) : AbstractModule(), Module, IAbstractMsgSender {

    companion object {
        private const val TAG = "ClientModule"
    }

    init {
        LoggingService.writeLog(TAG, "Create Client Module", EnumLogLevel.INFO, null)
        // Set at construction so the base toString can read the module identity.
        currentModule = EnumModule.CLIENT
    }

    override fun initModule(msgHandler: IMsgHandler) {
        LoggingService.writeLog(TAG, "Init Client Module", EnumLogLevel.INFO, null)
        this.msgHandler = msgHandler
    }

    fun registerListener(enumMsg: EnumMsg, enable: Boolean) {
        msgHandler?.registerListenerForMsgList(this, listOf(enumMsg), enable)
    }

    fun registerUiListener(enumMsg: List<IdcheckioUIMsg>?, enable: Boolean) {
        // A null list is ignored rather than sent to the handler.
        if (enumMsg == null) return
        // Each client UI message is subscribed through the engine message it wraps.
        msgHandler?.registerListenerForMsgList(this, enumMsg.map {
            it.msg
        }, enable)
    }

    fun removeListener(enumMsg: EnumMsg) {
        msgHandler?.removeListenerForMsgList(this, listOf(enumMsg))
    }

    fun removeListener(enumMsg: List<IdcheckioUIMsg>?) {
        if (enumMsg == null) return
        msgHandler?.removeListenerForMsgList(this, enumMsg.map {
            // The same engine message registerUiListener subscribed (WRONG_SIDE and the other
            // client-only names have no EnumMsg of their own name).
            it.msg
        })
    }

    override fun onMsg(msg: EnumMsg, obj: Any?) {
        LoggingService.writeLog(TAG, "Receive Msg => ${msg}", EnumLogLevel.DEBUG, null)
        when (msg) {
            EnumMsg.DATA -> {
                // A payload of another type reaches the client as null instead of failing the
                // cast.
                sdkInteractionInterface.onIdcheckioInteraction(IdcheckioInteraction.DATA, obj as? Data)
            }
            EnumMsg.QUAD -> {
                sdkInteractionInterface.onIdcheckioInteraction(IdcheckioInteraction.QUAD, obj as? Quad)
            }
            EnumMsg.OCR_SUCCEEDED_WITHOUT_MRZ_THIS_SIDE -> {
                sdkInteractionInterface.onIdcheckioInteraction(IdcheckioInteraction.UI, IdcheckioUIMsg.WRONG_SIDE)
            }
            // Two distinct failures both reach the client as INVALID_DOCUMENT.
            EnumMsg.OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT, EnumMsg.OCR_CHECKSUM_KO -> {
                sdkInteractionInterface.onIdcheckioInteraction(IdcheckioInteraction.UI, IdcheckioUIMsg.INVALID_DOCUMENT)
            }
            EnumMsg.OCR_BAD_DOCTYPE -> {
                sdkInteractionInterface.onIdcheckioInteraction(IdcheckioInteraction.UI, IdcheckioUIMsg.INVALID_DOCTYPE)
            }
            else -> {
                // A message without a branch above that is not UI-typed is dropped without
                // logging.
                if (msg.msgType == MsgType.UI) {
                    try {
                        // This relies on the engine message having the same name as an
                        // IdcheckioUIMsg constant; otherwise valueOf throws and the message is
                        // only logged.
                        sdkInteractionInterface.onIdcheckioInteraction(IdcheckioInteraction.UI, IdcheckioUIMsg.valueOf(msg.toString()))
                    } catch (e: IllegalArgumentException) {
                        LoggingService.writeLog(TAG, "The following message can't be return to the client : $msg", EnumLogLevel.WARN, null)
                    }
                }
            }
        }
    }
}
