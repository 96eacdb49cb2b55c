/*
 * Hides the liveness tutorial pager only; the page index, buttons and bottom sheet are left
 * unchanged.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object ResetTutorialState : (SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.tutorialState.copy(
            isLivenessTutorialDisplayed = false
        )
    }
}
