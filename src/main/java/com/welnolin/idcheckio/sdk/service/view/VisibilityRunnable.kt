/*
 * Runnable that makes the given view visible each time it runs.
 */
package com.welnolin.idcheckio.sdk.service.view

import android.view.View

internal class VisibilityRunnable(
    private val view: View
) : Runnable {
    override fun run() {
        view.visibility = View.VISIBLE
    }
}
