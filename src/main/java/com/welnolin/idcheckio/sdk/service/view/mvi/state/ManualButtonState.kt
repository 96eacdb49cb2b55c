/*
 * Immutable state giving the manual button's visibility and orientation; defaults are hidden and
 * landscape.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.bean.Orientation
import com.welnolin.idcheckio.sdk.service.view.mvi.State

data class ManualButtonState(
     val isManualButtonDisplayed: Boolean = false,
     val orientation: Orientation = Orientation.LANDSCAPE
) : State
