package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Disables the torch but keeps isOn as it was, so both flags need checking.
 */
internal object TorchStateDisabled : (SdkState) -> State {
    override fun invoke(p1: SdkState): State {
        return p1.torchState.copy(isEnabled = false)
    }
}
