/*
 * Immutable state with a single logo-visibility flag, hidden by default.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.service.view.mvi.State

data class LogoState(
    val isLogoDisplayed: Boolean = false
) : State
