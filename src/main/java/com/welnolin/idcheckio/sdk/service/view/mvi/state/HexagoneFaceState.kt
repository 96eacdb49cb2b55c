/*
 * Holds the display, visibility, position, scale and image of a hexagon face overlay, plus how
 * long its animation lasts.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * The defaults are hidden, untranslated and at scale 1, with a 100 ms animation.
 */
data class HexagoneFaceState(
        val isDisplay: Boolean = false,
        val isVisible: Boolean = false,
        val translationX: Float = 0f,
        val translationY: Float = 0f,
        val scale: Float = 1f,
        val imageId: Int = R.drawable.idcheckio_sdk_hexagone_face,
        val animationDuration: Long = 100L
) : State
