/*
 * Prompts for the back side of a document by sending a control response with status OK. The
 * non-skippable prompt is chosen when forceable is FORCED, and the skippable one otherwise.
 */
package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.bean.Forceable
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

class ScanVerso(
    private var msgHandler: IMsgHandler,
    private val module: String,
    var forceable : Forceable?) : Command
{

    override fun execute() {
        if (this.forceable == Forceable.FORCED) {
            this.msgHandler.sendCtrlMsgResponse(
                this.module,
                EnumMsg.PROMPT_SCAN_VERSO_NON_SKIPABLE,
                ZmqProtobuf.Response.Status.OK
            )
        }
        else {
            // Covers every other value, null included, so the prompt is skippable unless forcing
            // is explicit.
            this.msgHandler.sendCtrlMsgResponse(
                this.module,
                EnumMsg.PROMPT_SCAN_VERSO_SKIPABLE,
                ZmqProtobuf.Response.Status.OK
            )
        }
    }
}
