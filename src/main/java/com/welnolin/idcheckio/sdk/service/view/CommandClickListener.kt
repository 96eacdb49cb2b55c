/*
 * Runs the wrapped command's execute on every click of the view it is attached to.
 */
package com.welnolin.idcheckio.sdk.service.view

import android.view.View

import com.welnolin.idcheckio.sdk.module.ui.command.Command

internal class CommandClickListener(
    private val command: Command
) : View.OnClickListener {
    override fun onClick(v: View?) {
        command.execute()
    }
}
