/*
 * Reducer returning messageViewState with one value set to false.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

internal object MessageViewStateReset : (SdkState) -> State {
    /**
     * The positional false sets copy's first parameter; the other fields carry over.
     */
    override fun invoke(state: SdkState) = state.messageViewState.copy(false)
}
