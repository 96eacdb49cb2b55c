package com.welnolin.idcheckio.sdk.module.ui.command

/**
 * Commands a client may run (IdcheckioMsg.commands).
 */
enum class EnumCommand : IEnumCommand {
    TakePicture,
    StopFlash,
    StartFlash,
    AcceptResults,
    DeclineResults,
    ScanVerso,
    SkipVerso,
    DeclineAdjustCrop,
    AcceptAdjustCrop
}
