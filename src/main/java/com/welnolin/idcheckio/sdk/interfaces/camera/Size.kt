/*
 * Mutable, serializable pixel dimensions; the secondary constructors copy width and height from a
 * Camera1 size or an android.util.Size.
 */
package com.welnolin.idcheckio.sdk.interfaces.camera

import java.io.Serializable

/**
 * Width and height in pixels.
 */
data class Size(var width: Int, var height: Int) : Serializable {
    @Suppress("DEPRECATION")
    constructor(size: android.hardware.Camera.Size) : this(size.width, size.height)

    constructor(size: android.util.Size) : this(size.width, size.height)
}
