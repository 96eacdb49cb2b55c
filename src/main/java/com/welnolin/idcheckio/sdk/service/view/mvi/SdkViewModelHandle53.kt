package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Copies the action state with the progress loading flag cleared and other fields kept.
 */
object SdkViewModelHandle53 : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.actionState.copy(
        actionProgressLoading = false
    )
}
