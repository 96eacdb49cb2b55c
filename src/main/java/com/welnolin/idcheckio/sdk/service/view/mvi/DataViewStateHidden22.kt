package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Sets only isPopupDisplayed to false, like the other hidden data view reducers.
 */
internal object DataViewStateHidden22 : (SdkState) -> State {
    override fun invoke(p1: SdkState) = p1.dataViewState.copy(isPopupDisplayed = false)
}
