package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.bean.PopupView
import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * Store the information needed to display a [PopupView].
 */
data class DataViewState(
    val isPopupDisplayed: Boolean = false,
    val popupView: PopupView? = null
) : State
