/*
 * Holds one immutable snapshot of a dialog's look, meaning visibility, type, icon, text, button
 * label and optional timeout, with all fields hidden or absent by default.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.service.view.mvi.State

data class DialogState(
        val isDialogDisplayed: Boolean = false,
        val dialogType: DialogType? = null,
        val iconId: String? = null,
        val text: String? = null,
        val buttonLabel: String? = null,
        val timeout: Double? = null
) : State {

        /**
         * These are plain integer codes for info, warning and alert, while dialogType holds the
         * separate DialogType type instead.
         */
        companion object {
                const val DIALOG_TYPE_INFO = 0
                const val DIALOG_TYPE_WARNING = 1
                const val DIALOG_TYPE_ALERT = 2
        }

}
