package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Turns the torch off; isFlashDisplayed is left as it was.
 */
internal object TorchStateOff : (SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.torchState.copy(isFlashPressed = false)
    }
}
