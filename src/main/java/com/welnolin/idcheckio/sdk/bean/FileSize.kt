package com.welnolin.idcheckio.sdk.bean

/**
 * Maximum size of a result picture, [floatSize] in megabytes.
 */
enum class FileSize(val floatSize: Float) {
    ONE_MEGA_BYTE(1f),
    TWO_MEGA_BYTES(2f),
    THREE_MEGA_BYTES(3f),
    FOUR_MEGA_BYTES(4f),
    FIVE_MEGA_BYTES(5f)
}
