/*
 * Shows the custom button and its message layout, using the label and id of the action.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

class ShowCustomButtonState(private val action: SdkAction) : (SdkState) -> (State) {
    /**
     * The cast on the label line smart-casts action, so the id line needs no second cast.
     */
    override fun invoke(state: SdkState): State = state.customUiMessageState.copy(
        isCustomButtonVisible = true,
        isCustomUiMessageLayoutDisplayed = true,
        customButtonText = (action as SdkAction.ShowCustomButton).customButton.label,
        customButtonId = action.customButton.id
    )
}
