/*
 * Handles the hardware back key on a frame layout through the given ViewService's view model. When
 * back is released, it asks for quit confirmation if confirmation is enabled and not yet shown.
 * Otherwise it hides the confirmation, goes back and stops the check view.
 */
package com.welnolin.idcheckio.sdk.service.view

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

import com.welnolin.idcheckio.sdk.service.view.mvi.SdkAction
import com.welnolin.idcheckio.sdk.service.view.mvi.state.ActionState

internal class RenderKeyListener(
    private val layout: FrameLayout,
    private val service: ViewService,
    private val state: ActionState
) : View.OnKeyListener {
    override fun onKey(view: View?, key: Int, event: KeyEvent): Boolean {
        // Other keys return false, so their normal handling goes on.
        if (key != KeyEvent.KEYCODE_BACK) {
            return false
        }
        // Only the release does anything, but every back event returns true, so the layout
        // consumes it and nothing else sees it.
        return when (event.action) {
            KeyEvent.ACTION_UP -> {
                if (state.isConfirmAbortActivated && !state.isConfirmPopupDisplayed) {
                    service.sdkViewModel.dispatch(SdkAction.ShowQuitConfirmation)
                } else {
                    service.sdkViewModel.dispatch(SdkAction.HideQuitConfirmation)
                    service.sdkViewModel.dispatch(SdkAction.Back)
                    // Removing the listener keeps later back events from dispatching again after
                    // the view stops.
                    layout.setOnKeyListener(null)
                    service.idcheckioView.stop(true)
                }
                true
            }
            else -> true
        }
    }
}
