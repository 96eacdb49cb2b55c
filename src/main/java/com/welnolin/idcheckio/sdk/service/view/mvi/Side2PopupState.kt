/*
 * Reducer that shows the side-2 popup passed at construction.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.bean.PopupView
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

internal class Side2PopupState(
    private val popupView: PopupView
) : (SdkState) -> State {
    /**
     * Same update as ConfirmPopupState: the popup is stored and the flag raised in one copy.
     */
    override fun invoke(state: SdkState) = state.dataViewState.copy(isPopupDisplayed = true, popupView = popupView)
}
