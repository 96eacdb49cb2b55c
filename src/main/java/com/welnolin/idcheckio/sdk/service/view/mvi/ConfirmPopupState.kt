/*
 * Reducer that shows the popup given at construction through the data view state.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.bean.PopupView
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

internal class ConfirmPopupState(private val popup: PopupView) : (SdkState) -> State {
    /**
     * Setting both fields in one copy keeps the shown flag paired with this popup.
     */
    override fun invoke(state: SdkState) = state.dataViewState.copy(isPopupDisplayed = true, popupView = popup)
}
