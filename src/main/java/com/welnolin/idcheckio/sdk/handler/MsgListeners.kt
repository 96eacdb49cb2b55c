/*
 * Keeps registered senders, each at most once, and chooses recipients: a priority sender alone if
 * any, else every sender in registration order.
 */
package com.welnolin.idcheckio.sdk.handler

import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService

class MsgListeners {
    val msgList: ArrayList<Listener> = ArrayList();

    fun removeListener(listener: IAbstractMsgSender) {
        msgList.find { it.listener == listener }?.let { entry ->
            msgList.remove(entry)
        }
    }

    fun getListeners(): List<IAbstractMsgSender> {
        // Only the first priority entry found counts; other priority entries stay silent until it
        // is removed.
        return msgList.find { it.hasPriority }?.listener?.let {
            listOf(it)
        } ?: run {
            msgList.map {
                it.listener
            }
        }
    }

    fun registerListener(listener: IAbstractMsgSender, hasPriority: Boolean) {
        // A repeat registration is logged and ignored, keeping the first hasPriority value.
        if (msgList.find{ it.listener == listener} == null) {
            msgList.add(Listener(listener, hasPriority))
        }
        else {
            LoggingService.writeLog(TAG,"Trying to register a listener who already exists", EnumLogLevel.DEBUG, null)
        }
    }

    companion object {
        private val TAG = "MsgListeners"
    }

}
