package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Hides the debug state; the quad keeps its last value.
 */
object HideDebugQuadState : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.debugState.copy(
        isMaskDisplayed = false
    )
}
