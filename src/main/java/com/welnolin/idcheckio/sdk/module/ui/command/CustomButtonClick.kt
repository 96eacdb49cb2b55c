/*
 * Reports a custom button press by sending the button id and timestamp as a CustomButtonResponse
 * through the message handler.
 */
package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

class CustomButtonClick(
    private var msgHandler: IMsgHandler, private val module: String) : Command
{
    var ts : Long = 0L
    // Stays minus one until the overload sets a real id.
    var id = -1

    override fun execute() {
        this.msgHandler.sendMessage(
            this.module,
            ZmqProtobuf.CustomButtonResponse.newBuilder()
                .setId(id)
                .setTs(ts).build()
        )
    }

    fun execute(id: Int, ts: Long) {
        this.id = id
        this.ts = ts
        execute()
    }
}
