package com.welnolin.idcheckio.sdk.bean

/**
 * Names = ZmqProtobuf.eForceable names.
 */
enum class Forceable {
    DISABLED,
    ENABLED,
    FORCED
}
