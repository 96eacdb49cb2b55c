package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.DialogType
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

/**
 * Requires a ShowDialog action, or invoke throws ClassCastException. The dialog content comes from
 * its dialogData, and dialogTypeValue its type (null when unknown).
 */
class ShowDialogState(private val dialogTypeValue: DialogType?, private val action: SdkAction) : (SdkState) -> State {
    override fun invoke(state: SdkState) = state.dialogState.copy(
        isDialogDisplayed = true,
        dialogType = dialogTypeValue,
        iconId = (action as SdkAction.ShowDialog).dialogData.icon,
        text = action.dialogData.text,
        buttonLabel = action.dialogData.buttonLabel,
        timeout = action.dialogData.timeout
    )
}
