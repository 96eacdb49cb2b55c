package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * Replies to an adjust-crop request with a DECLINED verdict and no crop mask (see [AcceptAdjustCrop]).
 */
class DeclineAdjustCrop(private var msgHandler: IMsgHandler, private val module: String) : Command {
    override fun execute() {
        msgHandler.sendMessage(
            module,
            ZmqProtobuf.AdjustCropResponse.newBuilder().setVerdict(ZmqProtobuf.AdjustCropResponse.Verdict.DECLINED).build()
        )
    }
}
