package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * Store the information related to the debug view.
 * The debug view works with a [quad].
 */
data class DebugState(
    val isMaskDisplayed: Boolean = false,
    val quad: Quad? = null
) : State
