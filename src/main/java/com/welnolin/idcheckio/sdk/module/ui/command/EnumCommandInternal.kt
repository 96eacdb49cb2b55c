package com.welnolin.idcheckio.sdk.module.ui.command

/**
 * Commands run by the SDK's own screens only.
 */
enum class EnumCommandInternal : IEnumCommand {
    StartColors,
    SkipTutorial,
    ConfirmDialogClick,
    EndColors,
    OneShotFocus,
    CustomButtonClick,
    Back
}
