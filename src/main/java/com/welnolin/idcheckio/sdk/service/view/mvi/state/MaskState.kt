/*
 * Immutable mask state holding visibility, an Android colour int and an optional quad; defaults
 * are hidden, white and null.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import android.graphics.Color
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.service.view.mvi.State

data class MaskState(
    val isMaskDisplayed: Boolean = false,
    val maskColor: Int = Color.WHITE,
    val quad: Quad? = null
) : State
