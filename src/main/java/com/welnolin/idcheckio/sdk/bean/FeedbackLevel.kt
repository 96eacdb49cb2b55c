package com.welnolin.idcheckio.sdk.bean

/**
 * Amount of feedback shown during a capture; toString() = a ZmqProtobuf.eFeedbackLevel name.
 */
enum class FeedbackLevel {
    ALL
}
