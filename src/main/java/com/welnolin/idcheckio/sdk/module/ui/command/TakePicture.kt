package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * Manual shutter: asks the engine for a picture (sent on the CAMERA topic).
 */
class TakePicture(private var msgHandler: IMsgHandler, private val module: String) : Command {
    override fun execute() {
        msgHandler.sendMessage(module, ZmqProtobuf.UIEvent.newBuilder().setKind(ZmqProtobuf.UIEvent.Kind.TAKE_PICTURE).build())
    }
}
