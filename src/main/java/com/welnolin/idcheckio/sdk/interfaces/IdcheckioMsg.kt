package com.welnolin.idcheckio.sdk.interfaces

import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.module.ui.command.IEnumCommand

/**
 * Base of the messages given to the client, with the commands it may run in answer
 * (filled by SdkManager.onIdcheckioInteraction).
 */
abstract class IdcheckioMsg {
    val commands: MutableMap<IEnumCommand, Command> = HashMap()
}
