package com.welnolin.idcheckio.sdk.module.ui.command

/**
 * Key of a [Command] in the command tables ([EnumCommand], [EnumCommandInternal]).
 */
interface IEnumCommand
