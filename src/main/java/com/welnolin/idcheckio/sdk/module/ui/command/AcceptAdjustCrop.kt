/*
 * Sends an ACCEPTED verdict for a crop adjustment through the message handler, tagged with the
 * module name. When a quad is set, its four corners are copied into the response as a crop mask.
 * With no quad, the response carries the verdict alone.
 */
package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.service.view.ViewService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

class AcceptAdjustCrop(
    private var msgHandler: IMsgHandler,
    private val module : String,
    var viewService: ViewService) : Command
{
    // Stays set after a send, so a later plain execute() repeats the same mask unless this is
    // cleared.
    var cropQuad : Quad? = null

    override fun execute() {
        this.msgHandler.sendMessage(
            this.module,
            ZmqProtobuf.AdjustCropResponse.newBuilder()
                .setVerdict(ZmqProtobuf.AdjustCropResponse.Verdict.ACCEPTED).also { setCropMaskResponse ->
                    cropQuad?.let {

                        // Each corner is asserted non-null, so a quad missing any corner throws
                        // before anything is sent.
                        setCropMaskResponse.setCropMask(
                            ZmqProtobufResponse.Mask.newBuilder()
                                .setLeftBottom(
                                    ZmqProtobufResponse.Point.newBuilder()
                                        .setX(it.leftBottom!!.x)
                                        .setY(it.leftBottom!!.y)
                                )
                                .setLeftTop(
                                    ZmqProtobufResponse.Point.newBuilder()
                                        .setX(it.leftTop!!.x)
                                        .setY(it.leftTop!!.y)
                                )
                                .setRightBottom(
                                    ZmqProtobufResponse.Point.newBuilder()
                                        .setX(it.rightBottom!!.x)
                                        .setY(it.rightBottom!!.y)
                                )
                                .setRightTop(
                                    ZmqProtobufResponse.Point.newBuilder()
                                        .setX(it.rightTop!!.x)
                                        .setY(it.rightTop!!.y)
                                )
                                .build()
                        )
                    }
                }
                .build()
        )
    }

    // Stores the quad first so the no-argument execute builds the mask from it.
    fun execute(quad: Quad) {
        this.cropQuad = quad
        execute()
    }
}
