/*
 * Copies the debug text state as hidden; the debug text itself is left unchanged.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object EmptyDebugTextState : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.debugTextState.copy(
        isDebugTextDisplayed = false
    )
}
