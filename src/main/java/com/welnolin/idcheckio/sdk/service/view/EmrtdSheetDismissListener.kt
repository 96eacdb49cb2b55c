/*
 * Shared dialog dismiss listener whose callback does nothing when the dialog closes.
 */
package com.welnolin.idcheckio.sdk.service.view

import android.content.DialogInterface

internal object EmrtdSheetDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) = Unit
}
