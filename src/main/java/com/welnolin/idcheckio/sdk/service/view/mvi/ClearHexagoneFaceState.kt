package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Unlike ResetHexagoneFaceState, this also takes the face off the screen (isDisplay).
 */
object ClearHexagoneFaceState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.hexagoneFaceState.copy(
        isVisible = false,
        isDisplay = false
    )
}
