package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * Declines the results the engine asked to confirm (ZMQMsg.confirm); the engine captures again.
 */
class DeclineResults(private var msgHandler: IMsgHandler, private val module: String) : Command {
    override fun execute() {
        msgHandler.sendMessage(module, ZmqProtobuf.ConfirmResponse.newBuilder().setAccepted(false).build())
    }
}
