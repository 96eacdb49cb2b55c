package com.welnolin.idcheckio.sdk.bean

import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * Payload of EnumMsg.DATA: the engine's confirmation request (ZMQMsg.confirm).
 */
class Data(val confirmRequest: ZmqProtobuf.ConfirmRequest?)
