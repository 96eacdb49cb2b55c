package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.DialogType
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Requires a ShowDialog action, or invoke throws ClassCastException. The dialog content comes from
 * its dialogData, and dialogTypeValue picks the handler.
 */
class ShowDialogState(private val dialogTypeValue: DialogType, private val action: SdkAction) : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.dialogState.copy(
        isVisible = true,
        buttonHandler = dialogTypeValue,
        icon = (action as SdkAction.ShowDialog).dialogData.icon,
        titleText = action.dialogData.text,
        buttonText = action.dialogData.buttonLabel,
        timeout = action.dialogData.timeout
    )
}
