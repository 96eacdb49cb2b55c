package com.welnolin.idcheckio.sdk.handler

import android.media.Image

import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

/**
 * Message handler interface
 */
interface IMsgHandler {
    /**
     * As a data class holding a ByteArray, equals and hashCode compare the array by reference, so
     * two instances with the same bytes and the same sent value are not equal.
     */
    data class MsgWithMetadata(val data: ByteArray, val sent: Long)

    /**
     * Send text message
     * @param id source identifier
     * @param message to send
     */
    fun sendMessage(id: String, message: Any)

    /**
     * Send image prewiew
     * @param id source identifier
     * @param data image data
     * @param width image width
     * @param height image height
     * @param sourceType image type
     * @param matId image identifier
     */
    fun sendPreview(id: String, data: ByteArray, width: Int, height: Int, sourceType: ZmqProtobufResponse.eImageFormat.ImageFormat ,matId: Long)

    /**
     * Send native image prewiew
     * @param id source identifier
     * @param image _Image_ object
     */
    fun sendNativePreview(id: String, image: Image)

    /**
     * register a listener for a page message type
     * @param listener listen for message
     */
    fun registerListenerForMsgType(listener: IAbstractMsgSender, msgType: MsgType)

    /**
     * register a listener for multiples message types
     * @param listener listen for message
     */
    fun registerListenerForMsgList(listener: IAbstractMsgSender, msgList: List<EnumMsg>, forPreview: Boolean)

    /**
     * remove from dispatch list
     * @param listener listen for message
     */
    fun removeListenerForMsgList(listener: IAbstractMsgSender, msgList: List<EnumMsg>)

    /**
     * Unlike the other methods, this takes a specific EnumMsg with a ZmqProtobuf.Response status
     * for the given nid.
     */
    fun sendCtrlMsgResponse(nid: String, msg: EnumMsg,status: ZmqProtobuf.Response.Status)
}
