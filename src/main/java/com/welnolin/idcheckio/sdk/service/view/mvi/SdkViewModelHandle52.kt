package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Copies the action state with the progress loading flag set and other fields kept.
 */
object SdkViewModelHandle52 : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.actionState.copy(
        actionProgressLoading = true
    )
}
