package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Unlike ResetHexagoneFaceState, this also turns off target drawing.
 */
object ClearHexagoneFaceState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.hexagoneFaceState.copy(
        isVisible = false,
        isDrawTarget = false
    )
}
