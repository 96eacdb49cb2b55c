/*
 * Sets the eMRTD progress from the UpdateEmrtdProgress action and leaves every other eMRTD field
 * unchanged.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

class UpdateEmrtdProgressState(private val action: SdkAction) : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.emrtdState.copy(
        progress = (action as SdkAction.UpdateEmrtdProgress).progress
    )
}
