package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * Refuses the skippable side-2 prompt: the counterpart of [ScanVerso], with status KO.
 */
class SkipVerso(private var msgHandler: IMsgHandler, private val module: String) : Command {
    override fun execute() {
        msgHandler.sendCtrlMsgResponse(module, EnumMsg.PROMPT_SCAN_VERSO_SKIPABLE, ZmqProtobuf.Response.Status.KO)
    }
}
