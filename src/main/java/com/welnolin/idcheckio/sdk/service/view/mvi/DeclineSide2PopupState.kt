package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Sets only isPopupDisplayed to false, like the other hidden data view reducers.
 */
internal object DeclineSide2PopupState : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.dataViewState.copy(isPopupDisplayed = false)
}
