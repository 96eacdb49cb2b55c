package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Copies the action state with focus on touch turned off and other fields kept.
 */
object StopFocusOnTouchState : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.actionState.copy(
        isFocusOnTouchActivated = false
    )
}
