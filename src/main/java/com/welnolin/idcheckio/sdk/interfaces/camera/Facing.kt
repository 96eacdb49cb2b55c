package com.welnolin.idcheckio.sdk.interfaces.camera

/**
 * Camera facing; the names are the ZmqProtobuf.Camera.Tag names.
 */
enum class Facing {
    FRONT,
    BACK
}
