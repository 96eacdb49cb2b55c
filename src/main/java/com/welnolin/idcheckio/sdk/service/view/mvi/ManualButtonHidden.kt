package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Hides the manual button; the rest of its state is kept.
 */
internal object ManualButtonHidden : (SdkState) -> State {
    override fun invoke(p1: SdkState): State {
        return p1.manualButtonState.copy(isManualButtonDisplayed = false)
    }
}
