/*
 * Shows the debug mask and sets its quad to the quad of the ShowDebugQuad action; other fields are
 * kept.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

class ShowDebugQuadState(private val action: SdkAction) : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.debugState.copy(
        isMaskDisplayed = true,
        quad = (action as SdkAction.ShowDebugQuad).quad
    )
}
