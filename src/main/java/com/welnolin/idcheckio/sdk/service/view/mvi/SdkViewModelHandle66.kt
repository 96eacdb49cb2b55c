package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Clears the finished flag in the eMRTD state and keeps all other fields.
 */
object SdkViewModelHandle66 : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.emrtdState.copy(
        finished = false
    )
}
