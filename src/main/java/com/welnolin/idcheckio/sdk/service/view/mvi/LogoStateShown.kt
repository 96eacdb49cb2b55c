package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Shows the logo; the rest of the logo state carries over unchanged.
 */
internal object LogoStateShown :(SdkState) -> State {
    override fun invoke(p1: SdkState): State {
        return p1.logoState.copy(isLogoDisplayed = true)
    }

}
