package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Shows the flash button; isFlashPressed is not changed here.
 */
internal object TorchStateEnabled : (SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.torchState.copy(isFlashDisplayed = true)
    }
}
