package com.welnolin.idcheckio.sdk.module.ui.command

/**
 * An action run on a user's or the client's request.
 */
interface Command {
    fun execute()
}
