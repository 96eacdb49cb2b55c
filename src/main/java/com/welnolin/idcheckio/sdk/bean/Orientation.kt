package com.welnolin.idcheckio.sdk.bean

/**
 * Screen orientation of the capture; the ordinals are the values of the XML attribute
 * idcheckio_orientation.
 */
enum class Orientation {
    PORTRAIT,
    LANDSCAPE
}
