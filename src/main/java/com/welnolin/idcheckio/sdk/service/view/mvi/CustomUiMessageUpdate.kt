package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.bean.CustomUiMessage
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * isEmpty hides both the custom mask and the messages. The list is stored as given.
 */
class CustomUiMessageUpdate(private val isEmpty: Boolean, private val messageList: List<CustomUiMessage>) : (SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.customUiMessageState.copy(
            isCustomUiMessageMaskDisplayed = !isEmpty,
            isCustomUiMessageLayoutDisplayed = !isEmpty,
            messageList = messageList
        )
    }
}
