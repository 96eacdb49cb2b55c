package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * Store the information related to a text displayed to the user.
 */
data class DebugTextState(
    val isDebugTextDisplayed: Boolean = false,
    val debugText: String = ""
) : State
