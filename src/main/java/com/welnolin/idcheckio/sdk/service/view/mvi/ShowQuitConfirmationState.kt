package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Copies the action state with the quit confirmation shown and every other field unchanged.
 */
object ShowQuitConfirmationState : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.actionState.copy(
        isConfirmPopupDisplayed = true
    )
}
