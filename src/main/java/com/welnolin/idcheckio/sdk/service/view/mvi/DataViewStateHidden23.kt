package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Sets isPopupDisplayed to false; the popup stays in the state.
 */
internal object DataViewStateHidden23 : (SdkState) -> State {
    override fun invoke(p1: SdkState) = p1.dataViewState.copy(isPopupDisplayed = false)
}
