package com.welnolin.idcheckio.sdk.bean.message

/**
 * Group of an [EnumMsg] (EnumMsg.groupBy, MsgHandler.registerListenerForMsgType).
 */
enum class MsgType {
    UI,
    RESULT,
    SENSOR,
    CAMERA,
    NETWORK,
    BROADCAST,
    NFC
}
