/*
 * Same hide step as accepting the confirm popup: only isPopupDisplayed turns false, popupView
 * stays.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

internal object AcceptSide2PopupState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.dataViewState.copy(isPopupDisplayed = false)
}
