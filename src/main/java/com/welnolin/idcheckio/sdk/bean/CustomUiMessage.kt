/*
 * Holds a custom UI message's text, optional id, size and alignment as protobuf enum values,
 * defaulting to empty text, centered, middle and normal size.
 */
package com.welnolin.idcheckio.sdk.bean

import com.welnolin.protobuf.zmqpb.ZmqProtobuf

data class CustomUiMessage(
    val hAlign: ZmqProtobuf.UICustomMessage.HorizontalAlign = ZmqProtobuf.UICustomMessage.HorizontalAlign.CENTER,
    val vAlign: ZmqProtobuf.UICustomMessage.VerticalAlign = ZmqProtobuf.UICustomMessage.VerticalAlign.MIDDLE,
    val id: Int? = null,
    val text: String = "",
    val size: ZmqProtobuf.UICustomMessage.Size = ZmqProtobuf.UICustomMessage.Size.NORMAL,
)
