package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Same result as SdkViewModelHandle50: quit confirmation shown, rest of the action state kept.
 */
object SdkViewModelHandle67 : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.actionState.copy(
        isConfirmPopupDisplayed = true
    )
}
