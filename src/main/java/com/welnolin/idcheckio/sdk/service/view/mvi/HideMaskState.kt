package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Copies the mask state as hidden; the quad keeps its value.
 */
object HideMaskState : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.maskState.copy(
        isMaskDisplayed = false
    )
}
