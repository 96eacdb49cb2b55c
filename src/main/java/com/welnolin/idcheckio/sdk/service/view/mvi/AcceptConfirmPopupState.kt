/*
 * Reducer that hides the data view popup, leaving popupView and every other field unchanged.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

internal object AcceptConfirmPopupState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.dataViewState.copy(isPopupDisplayed = false)
}
