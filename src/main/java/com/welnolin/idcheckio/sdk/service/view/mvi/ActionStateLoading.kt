package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Marks the action state as loading; every other field keeps its current value.
 */
object ActionStateLoading : (SdkState) -> State {
    override fun invoke(p1: SdkState) = p1.actionState.copy(isLoading = true)
}
