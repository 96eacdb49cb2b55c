package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Turns the torch on without touching isFlashDisplayed, which is set separately.
 */
internal object TorchStateOn : (SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.torchState.copy(isFlashPressed = true)
    }
}
