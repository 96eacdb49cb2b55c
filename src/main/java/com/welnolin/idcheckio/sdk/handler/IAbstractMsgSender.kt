package com.welnolin.idcheckio.sdk.handler

import com.welnolin.idcheckio.sdk.bean.message.EnumMsg

/**
 * Receiver of the messages dispatched by [MsgHandler.raiseMsg].
 */
interface IAbstractMsgSender {
    fun onMsg(msg: EnumMsg, data: Any?)
}
