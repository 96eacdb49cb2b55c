package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Hides the debug state; the quad keeps its last value.
 */
object SdkViewModelHandle9 : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.debugState.copy(
        isMaskDisplayed = false
    )
}
