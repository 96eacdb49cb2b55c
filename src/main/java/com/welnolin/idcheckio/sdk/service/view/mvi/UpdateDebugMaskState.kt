/*
 * Takes its list at construction, not from an action, and sets it as the debug mask list.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.bean.DebugMask
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

class UpdateDebugMaskState(private val quadList: ArrayList<DebugMask>) : (SdkState) -> (State) {
    override fun invoke(state: SdkState): State = state.debugMaskState.copy(
        debugMaskList = quadList
    )
}
