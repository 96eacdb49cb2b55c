/*
 * Answers a shown dialog by sending a ShowDialogResponse built from the fields on this command: OK
 * or KO status, an error text and a timestamp.
 */
package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

class ConfirmDialogClick(
    private var msgHandler: IMsgHandler, private val module: String) : Command
{
    // If execute runs before any values are set, the defaults send KO, an empty error and
    // timestamp zero.
    var isStatusOK = false
    var timestamp : Long = 0L
    var errorMessage = ""

    override fun execute() {
        this.msgHandler.sendMessage(
            this.module,
            ZmqProtobuf.ShowDialogResponse.newBuilder()
                .setStatus(if (isStatusOK) ZmqProtobuf.ShowDialogResponse.Status.OK else ZmqProtobuf.ShowDialogResponse.Status.KO)
                .setError(errorMessage)
                .setTs(timestamp).build()
        )
    }

    // A null errorMessage sends an empty one, so an error set by an earlier call is not sent again.
    fun execute(isStatusOK: Boolean, timestamp: Long, errorMessage: String? = null) {
        this.isStatusOK = isStatusOK
        this.timestamp = timestamp
        this.errorMessage = errorMessage ?: ""
        execute()
    }
}
