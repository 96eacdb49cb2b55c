package com.welnolin.idcheckio.sdk.bean

/**
 * Face extraction of an [Extraction]; names = ZmqProtobuf.eActivable names.
 */
enum class FaceDetection {
    DISABLED,
    ENABLED
}
