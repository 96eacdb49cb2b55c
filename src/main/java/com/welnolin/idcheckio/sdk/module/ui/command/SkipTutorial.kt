package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * Answers the liveness tutorial (ZMQMsg.tutorial) once the user has left it.
 */
class SkipTutorial(private var msgHandler: IMsgHandler, private val module: String) : Command {
    override fun execute() {
        msgHandler.sendMessage(module, ZmqProtobuf.ShowLivenessTutorialResponse.newBuilder().build())
    }
}
