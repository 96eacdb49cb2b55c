package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Same result as ShowQuitConfirmationState: quit confirmation shown, rest of the action state kept.
 */
object NfcConfirmAbortState : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.actionState.copy(
        isConfirmPopupDisplayed = true
    )
}
