/*
 * Pairs a string id and a Quad with an Int color for a debug mask.
 */
package com.welnolin.idcheckio.sdk.bean

data class DebugMask(
        val id : String,
        val quad : Quad,
        val color : Int
)
