package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Turns on the quit confirmation (confirm-abort); every other field keeps its current value.
 */
object ConfirmAbortState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.actionState.copy(isConfirmAbortActivated = true)
}
