package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Turns the torch on without touching isFlashDisplayed, which is set separately.
 */
internal object TorchStateOn : (SdkState) -> State {
    override fun invoke(p1: SdkState): State {
        return p1.torchState.copy(isFlashPressed = true)
    }
}
