/*
 * Shows the debug text and sets it to the text of the action, which must be UpdateDebugText or the
 * cast throws.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

class UpdateDebugTextState(private val action: SdkAction) : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.debugTextState.copy(
        isDebugTextDisplayed = true,
        debugText = (action as SdkAction.UpdateDebugText).text
    )
}
