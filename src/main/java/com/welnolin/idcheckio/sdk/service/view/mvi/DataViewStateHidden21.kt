package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Hides the data view; the popup and other fields carry over.
 */
internal object DataViewStateHidden21 : (SdkState) -> State {
    override fun invoke(p1: SdkState) = p1.dataViewState.copy(isPopupDisplayed = false)
}
