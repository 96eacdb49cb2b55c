package com.welnolin.idcheckio.sdk.bean

/**
 * Code line requirement of an [Extraction]; names = ZmqProtobuf.Extraction.DataRequirement names.
 */
enum class DataRequirement {
    DISABLED,
    DECODED,
    REJECT
}
