package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Enables the torch; isOn is not changed here.
 */
internal object TorchStateEnabled : (SdkState) -> State {
    override fun invoke(p1: SdkState): State {
        return p1.torchState.copy(isEnabled = true)
    }
}
