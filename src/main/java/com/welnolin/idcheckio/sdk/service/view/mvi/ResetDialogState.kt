/*
 * Hides the dialog only; type, icon, text, button label and timeout stay as ShowDialogState set
 * them.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object ResetDialogState : (SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.dialogState.copy(
            isDialogDisplayed = false
        )
    }
}
