package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * isEmpty hides both the hexagone and the message. The list is stored as given, even when null.
 */
class CustomUiMessageUpdate(private val isEmpty: Boolean, private val messageList: List<*>?) : (SdkState) -> State {
    override fun invoke(state: SdkState): State {
        return state.customUiMessageState.copy(
            isHexagoneVisible = !isEmpty,
            isMessageVisible = !isEmpty,
            messageList = messageList
        )
    }
}
