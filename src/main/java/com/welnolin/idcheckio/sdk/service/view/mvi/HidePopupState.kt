package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Sets isPopupDisplayed to false; the popup stays in the state.
 */
internal object HidePopupState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.dataViewState.copy(isPopupDisplayed = false)
}
