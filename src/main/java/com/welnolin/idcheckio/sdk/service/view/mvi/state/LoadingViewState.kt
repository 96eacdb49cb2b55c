/*
 * Holds whether a loading view is shown, which layout it inflates, and whether it runs
 * indefinitely.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * Starts hidden, but set to the indeterminate layout and infinite mode.
 */
data class LoadingViewState(
        val isLoadingViewDisplayed: Boolean = false,
        val loadingId: Int = R.layout.idcheckio_sdk_indeterminate_loading_view,
        val isInfinite: Boolean = true
) : State
