/*
 * Holds the screen as one value made of eighteen read-only sub state fields, each defaulting to
 * its own no-argument instance, so a fresh SdkState() is the starting screen. No member here
 * changes this object: each one reads a sub state, builds a changed copy through its reducer and
 * returns it, and the caller has to store that copy back. Two members run on the same snapshot
 * therefore never see each other's changes. The members in the class body are not part of equals,
 * hashCode, toString or copy, so two snapshots compare by their eighteen fields alone.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.bean.CustomUiMessage
import com.welnolin.idcheckio.sdk.bean.DebugMask
import com.welnolin.idcheckio.sdk.bean.PopupView
import com.welnolin.idcheckio.sdk.service.view.mvi.ConfirmAbortState
import com.welnolin.idcheckio.sdk.service.view.mvi.ChangeTutorialPageState
import com.welnolin.idcheckio.sdk.service.view.mvi.ClearHexagoneFaceState
import com.welnolin.idcheckio.sdk.service.view.mvi.ClearTutorialState
import com.welnolin.idcheckio.sdk.service.view.mvi.CustomUiMessageUpdate
import com.welnolin.idcheckio.sdk.service.view.mvi.AcceptConfirmPopupState
import com.welnolin.idcheckio.sdk.service.view.mvi.DeclineConfirmPopupState
import com.welnolin.idcheckio.sdk.service.view.mvi.AcceptSide2PopupState
import com.welnolin.idcheckio.sdk.service.view.mvi.DeclineSide2PopupState
import com.welnolin.idcheckio.sdk.service.view.mvi.HidePopupState
import com.welnolin.idcheckio.sdk.service.view.mvi.ConfirmPopupState
import com.welnolin.idcheckio.sdk.service.view.mvi.Side2PopupState
import com.welnolin.idcheckio.sdk.service.view.mvi.DebugStateReset
import com.welnolin.idcheckio.sdk.service.view.mvi.AddHexagoneFaceState
import com.welnolin.idcheckio.sdk.service.view.mvi.HexagoneFaceShowState
import com.welnolin.idcheckio.sdk.service.view.mvi.HexagoneTargetHidden
import com.welnolin.idcheckio.sdk.service.view.mvi.HexagoneTargetShown
import com.welnolin.idcheckio.sdk.service.view.mvi.HexagoneTargetTransform
import com.welnolin.idcheckio.sdk.service.view.mvi.LogoStateShown
import com.welnolin.idcheckio.sdk.service.view.mvi.ManualButtonHidden
import com.welnolin.idcheckio.sdk.service.view.mvi.MaskMessageState
import com.welnolin.idcheckio.sdk.service.view.mvi.MessageViewStateReset
import com.welnolin.idcheckio.sdk.service.view.mvi.NextTutorialPageState
import com.welnolin.idcheckio.sdk.service.view.mvi.EmptyAdjustCropState
import com.welnolin.idcheckio.sdk.service.view.mvi.AcceptAdjustCropState
import com.welnolin.idcheckio.sdk.service.view.mvi.DeclineAdjustCropState
import com.welnolin.idcheckio.sdk.service.view.mvi.ResetDialogState
import com.welnolin.idcheckio.sdk.service.view.mvi.ResetHexagoneFaceState
import com.welnolin.idcheckio.sdk.service.view.mvi.ResetLoadingViewState
import com.welnolin.idcheckio.sdk.service.view.mvi.ResetTutorialState
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkAction
import com.welnolin.idcheckio.sdk.service.view.mvi.ShowQuitConfirmationState
import com.welnolin.idcheckio.sdk.service.view.mvi.HideQuitConfirmationState
import com.welnolin.idcheckio.sdk.service.view.mvi.StartFocusOnTouchState
import com.welnolin.idcheckio.sdk.service.view.mvi.StopFocusOnTouchState
import com.welnolin.idcheckio.sdk.service.view.mvi.ShowCustomButtonState
import com.welnolin.idcheckio.sdk.service.view.mvi.EmptyDebugTextState
import com.welnolin.idcheckio.sdk.service.view.mvi.UpdateDebugTextState
import com.welnolin.idcheckio.sdk.service.view.mvi.UpdateDebugMaskState
import com.welnolin.idcheckio.sdk.service.view.mvi.HideMaskState
import com.welnolin.idcheckio.sdk.service.view.mvi.StartNfcState
import com.welnolin.idcheckio.sdk.service.view.mvi.NfcFoundState
import com.welnolin.idcheckio.sdk.service.view.mvi.UpdateEmrtdProgressState
import com.welnolin.idcheckio.sdk.service.view.mvi.HideEmrtdBottomSheetState
import com.welnolin.idcheckio.sdk.service.view.mvi.NfcConfirmAbortState
import com.welnolin.idcheckio.sdk.service.view.mvi.UpdateMaskState
import com.welnolin.idcheckio.sdk.service.view.mvi.ShowDebugQuadState
import com.welnolin.idcheckio.sdk.service.view.mvi.HideDebugQuadState
import com.welnolin.idcheckio.sdk.service.view.mvi.ShowDialogState
import com.welnolin.idcheckio.sdk.service.view.mvi.ShowLoadingViewUpdate
import com.welnolin.idcheckio.sdk.service.view.mvi.StartTutorialState
import com.welnolin.idcheckio.sdk.service.view.mvi.State
import com.welnolin.idcheckio.sdk.service.view.mvi.TorchStateDisabled
import com.welnolin.idcheckio.sdk.service.view.mvi.TorchStateEnabled
import com.welnolin.idcheckio.sdk.service.view.mvi.TorchStateOff
import com.welnolin.idcheckio.sdk.service.view.mvi.TorchStateOn
import com.welnolin.idcheckio.sdk.service.view.mvi.TransparentMessageState
import com.welnolin.idcheckio.sdk.service.view.mvi.ValidHexagoneFaceState

/**
 * The whole screen state: one field per sub state, each mirrored by a live data of
 * [com.welnolin.idcheckio.sdk.service.view.mvi.BaseViewModel]. The members below are the reducers
 * SdkViewModel hands to updateState; each runs its reducer object on this state and returns the
 * new sub state.
 */
data class SdkState(
    val logoState: LogoState = LogoState(),
    val maskState: MaskState = MaskState(),
    val debugState: DebugState = DebugState(),
    val torchState: TorchState = TorchState(),
    val manualButtonState: ManualButtonState = ManualButtonState(),
    val dataViewState: DataViewState = DataViewState(),
    val messageViewState: MessageViewState = MessageViewState(),
    val adjustCropState: AdjustCropState = AdjustCropState(),
    val customUiMessageState: CustomUiMessageState = CustomUiMessageState(),
    val hexagoneFaceState: HexagoneFaceState = HexagoneFaceState(),
    val hexagoneTargetState: HexagoneTargetState = HexagoneTargetState(),
    val loadingViewState: LoadingViewState = LoadingViewState(),
    val tutorialState: TutorialState = TutorialState(),
    val dialogState: DialogState = DialogState(),
    val actionState: ActionState = ActionState(),
    val debugMaskState: DebugMaskState = DebugMaskState(),
    val debugTextState: DebugTextState = DebugTextState(),
    val emrtdState: EmrtdState = EmrtdState()
) {
    /**
     * Each get() has no backing field, so every read runs the reducer again on the current fields.
     * confirmAbortState sets isConfirmAbortActivated, which is a different flag from the
     * isConfirmPopupDisplayed that showQuitConfirmationState and nfcConfirmAbortState set.
     */
    val confirmAbortState: State get() = ConfirmAbortState(this)
    val showLogoState: State get() = LogoStateShown(this)
    fun showLoadingViewState(action: SdkAction): State = ShowLoadingViewUpdate(action)(this)
    val hideLoadingViewState: State get() = ResetLoadingViewState(this)

    /**
     * Only isMaskDisplayed goes to false; the quad stays stored.
     */
    val hideMaskState: State get() = HideMaskState(this)
    /**
     * The action must be an UpdateMask, or the call throws ClassCastException. The quad is swapped
     * and visibility is left alone, so a mask updated while hidden stays hidden.
     */
    fun updateMaskState(action: SdkAction): State = UpdateMaskState(action)(this)

    val clearDebugQuadState: State get() = DebugStateReset(this)
    /**
     * Needs a ShowDebugQuad action and sets visibility and quad together; hideDebugQuadState below
     * clears only visibility and keeps the last quad.
     */
    fun showDebugQuadState(action: SdkAction): State = ShowDebugQuadState(action)(this)
    val hideDebugQuadState: State get() = HideDebugQuadState(this)

    val showFlashState: State get() = TorchStateEnabled(this)
    val hideFlashState: State get() = TorchStateDisabled(this)
    val startFlashState: State get() = TorchStateOn(this)
    val stopFlashState: State get() = TorchStateOff(this)

    val hideManualButtonState: State get() = ManualButtonHidden(this)

    /**
     * confirmPopupState and side2PopupState both show the data view and overwrite popupView.
     */
    fun confirmPopupState(popupView: PopupView): State = ConfirmPopupState(popupView)(this)
    /**
     * These five members, from acceptConfirmPopupState through hidePopupState, all produce the
     * same result: isPopupDisplayed becomes false and popupView is kept until the next show
     * replaces it.
     */
    val acceptConfirmPopupState: State get() = AcceptConfirmPopupState(this)
    val declineConfirmPopupState: State get() = DeclineConfirmPopupState(this)
    fun side2PopupState(popupView: PopupView): State = Side2PopupState(popupView)(this)
    val acceptSide2PopupState: State get() = AcceptSide2PopupState(this)
    val declineSide2PopupState: State get() = DeclineSide2PopupState(this)
    val hidePopupState: State get() = HidePopupState(this)

    val hideMessageViewState: State get() = MessageViewStateReset(this)

    val addHexagoneTargetState: State get() = HexagoneTargetShown(this)
    /**
     * Scale comes first here. In moveHexagoneFaceState it comes last, so
     * moveHexagoneFaceState(10f, 20f, 1.5f) means translation (10, 20) at scale 1.5, and swapping
     * the two orders scales by a translation value.
     */
    fun moveHexagoneTargetState(scale: Float, translationX: Float, translationY: Float): State =
        HexagoneTargetTransform(scale, translationX, translationY)(this)
    val hideHexagoneTargetState: State get() = HexagoneTargetHidden(this)

    /**
     * Only isDisplay becomes true; every other face field carries over.
     */
    val addHexagoneFaceState: State get() = AddHexagoneFaceState(this)
    val emptyHexagoneFaceState: State get() = ResetHexagoneFaceState(this)
    val okHexagoneFaceState: State get() = ValidHexagoneFaceState(this)
    fun moveHexagoneFaceState(translationX: Float, translationY: Float, scale: Float): State =
        HexagoneFaceShowState(translationX, translationY, scale)(this)
    val hideHexagoneFaceState: State get() = ClearHexagoneFaceState(this)

    val showCustomMaskState: State get() = MaskMessageState(this)
    val hideCustomMaskState: State get() = TransparentMessageState(this)
    fun customMessageState(isEmpty: Boolean, messageList: List<CustomUiMessage>): State =
        CustomUiMessageUpdate(isEmpty, messageList)(this)
    /**
     * Needs a ShowCustomButton action. It makes the button and its message layout visible and
     * takes the label and id from the action's customButton.
     */
    fun showCustomButtonState(action: SdkAction): State = ShowCustomButtonState(action)(this)

    val nextPageState: State get() = NextTutorialPageState(this)
    fun changePageState(action: SdkAction): State = ChangeTutorialPageState(action)(this)
    val hideTutorialState: State get() = ResetTutorialState(this)
    val hideBottomSheetState: State get() = ClearTutorialState(this)
    val switchToTutorialState: State get() = StartTutorialState(this)

    fun showDialogState(dialogType: DialogType?, action: SdkAction): State = ShowDialogState(dialogType, action)(this)
    val dialogButtonClickState: State get() = ResetDialogState(this)

    /**
     * All three members only clear isAdjustCropDisplayed, so accept and decline differ only in
     * which caller uses them.
     */
    val emptyAdjustCropState: State get() = EmptyAdjustCropState(this)
    val acceptAdjustCropState: State get() = AcceptAdjustCropState(this)
    val declineAdjustCropState: State get() = DeclineAdjustCropState(this)

    /**
     * These toggle isConfirmPopupDisplayed. Hiding leaves isConfirmAbortActivated as
     * confirmAbortState set it.
     */
    val showQuitConfirmationState: State get() = ShowQuitConfirmationState(this)
    val hideQuitConfirmationState: State get() = HideQuitConfirmationState(this)
    /**
     * Gives the same result as showQuitConfirmationState.
     */
    val nfcConfirmAbortState: State get() = NfcConfirmAbortState(this)
    /**
     * These flip isFocusOnTouchActivated and keep the other action fields.
     */
    val startFocusOnTouchState: State get() = StartFocusOnTouchState(this)
    val stopFocusOnTouchState: State get() = StopFocusOnTouchState(this)

    /**
     * Hiding keeps debugText, so updateDebugTextState (which needs an UpdateDebugText action) both
     * shows the text and replaces it.
     */
    val emptyDebugTextState: State get() = EmptyDebugTextState(this)
    fun updateDebugTextState(action: SdkAction): State = UpdateDebugTextState(action)(this)
    /**
     * Replaces the whole list, so passing an empty list removes every mask.
     */
    fun updateDebugMaskState(debugMaskList: ArrayList<DebugMask>): State = UpdateDebugMaskState(debugMaskList)(this)

    /**
     * startNfcState and nfcFoundState both clear displayedTutorial and show the content. They
     * differ only in the string resource put in contentText, and progress and the sheet flag are
     * kept.
     */
    val startNfcState: State get() = StartNfcState(this)
    val nfcFoundState: State get() = NfcFoundState(this)
    /**
     * Needs an UpdateEmrtdProgress action. The progress is stored as given, with no range check.
     */
    fun updateEmrtdProgressState(action: SdkAction): State = UpdateEmrtdProgressState(action)(this)
    /**
     * Only isBottomSheetDisplayed becomes false; content and progress stay.
     */
    val hideEmrtdBottomSheetState: State get() = HideEmrtdBottomSheetState(this)
}
