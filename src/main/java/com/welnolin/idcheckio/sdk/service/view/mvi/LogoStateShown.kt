/*
 * Reducer that displays the logo; every other logoState field keeps its value.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

internal object LogoStateShown :(SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.logoState.copy(isLogoDisplayed = true)
    }

}
