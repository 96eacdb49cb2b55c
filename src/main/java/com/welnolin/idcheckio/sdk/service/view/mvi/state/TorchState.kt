package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * Store the information related to the flash button: whether it is shown and whether the torch is
 * switched on by the user.
 */
data class TorchState(
    val isFlashDisplayed: Boolean = false,
    val isFlashPressed: Boolean = false
) : State
