package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Hides the flash button but keeps isFlashPressed as it was, so both flags need checking.
 */
internal object TorchStateDisabled : (SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.torchState.copy(isFlashDisplayed = false)
    }
}
