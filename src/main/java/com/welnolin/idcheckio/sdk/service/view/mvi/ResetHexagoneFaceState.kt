/*
 * Makes the face invisible only; isDisplay, offsets, scale and image keep their last values.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object ResetHexagoneFaceState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.hexagoneFaceState.copy(
        isVisible = false
    )
}
