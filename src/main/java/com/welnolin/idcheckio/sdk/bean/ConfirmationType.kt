package com.welnolin.idcheckio.sdk.bean

/**
 * What the user confirms after a capture; names = ZmqProtobuf.eDisplayResult names.
 */
enum class ConfirmationType {
    NONE,
    CROPPED_PICTURE,
    DATA_OR_PICTURE
}
