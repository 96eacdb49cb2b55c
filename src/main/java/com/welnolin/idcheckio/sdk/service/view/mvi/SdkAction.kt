/*
 * Defines the closed set of actions, each an Action, that can be sent for the SDK view, from
 * capture setup through masks, popups, tutorials, dialogs, cropping, debug overlays and NFC
 * reading. Actions without arguments are singleton objects, so every use shares one instance.
 * Actions with arguments are data classes, whose equals and hashCode cover every constructor
 * value. Because the class is sealed, a when over SdkAction can be exhaustive, so a new subtype
 * must be handled wherever such a when exists.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import android.content.Context
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.Data
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.service.view.EnumMessageView
import com.welnolin.idcheckio.sdk.service.view.Tutorial
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

/**
 * Representation of all actions connected to sdk
 */
sealed class SdkAction : Action {

    data class SetCaptureParams(val captureParams: CaptureParams) : SdkAction()

    object ShowLogo : SdkAction()
    object ShowMask : SdkAction()
    object HideMask : SdkAction()
    data class UpdateMask(val quad: Quad): SdkAction()
    data class ShowLoadingView(val isInfinite: Boolean) : SdkAction()
    object HideLoadingView : SdkAction()
    data class ShowDebugQuad(val quad: Quad) : SdkAction()
    object HideDebugQuad : SdkAction()

    object ShowFlash : SdkAction()
    object HideFlash : SdkAction()
    object SwitchFlash : SdkAction()

    object ShowManualButton : SdkAction()
    object ManualButtonClick : SdkAction()
    object HideManualButton : SdkAction()

    /**
     * The Context is a data class property, so it takes part in equals, hashCode and toString of
     * this action.
     */
    data class ShowConfirmPopup(val data: Data, val context: Context) : SdkAction()
    object AcceptConfirmPopup : SdkAction()
    object DeclineConfirmPopup : SdkAction()

    object HidePopup : SdkAction()

    /**
     * As with ShowConfirmPopup, the Context is part of this action's equality and printed form.
     */
    data class ShowSide2Popup(val isSkipHidden: Boolean, val context: Context) : SdkAction()
    object AcceptSide2Popup : SdkAction()
    object DeclineSide2Popup : SdkAction()

    data class ShowMessageView(val messageView: EnumMessageView) : SdkAction()
    object HideMessageView : SdkAction()

    object AddHexagoneTarget : SdkAction()
    /**
     * Unlike MoveHexagoneFace, this carries the protobuf Mask directly rather than a Quad.
     */
    data class MoveHexagoneTarget(val quad : ZmqProtobufResponse.Mask) : SdkAction()
    object HideHexagoneTarget : SdkAction()
    object AddHexagoneFace : SdkAction()
    data class MoveHexagoneFace(val quad: Quad, val faceOk: Boolean) : SdkAction()
    object HideHexagoneFace : SdkAction()

    data class CustomMessage(val uiCustom: ZmqProtobuf.UICustomMessage) : SdkAction()

    object ShowCustomMask : SdkAction()
    object HideCustomMask : SdkAction()
    data class ShowCustomButton(val customButton: ZmqProtobuf.CustomButton) : SdkAction()
    object CustomButtonClick : SdkAction()

    data class ShowTutorial(val tutorialId: String) : SdkAction()
    object NextPage : SdkAction()
    /**
     * Any Int is accepted; no page range is checked here.
     */
    data class ChangePage(val newPage: Int) : SdkAction()
    object HideTutorial : SdkAction()
    object HideBottomSheet : SdkAction()
    object SwitchToTutorial : SdkAction()

    data class ShowDialog(val dialogData: ZmqProtobuf.ShowDialog) : SdkAction()
    /**
     * Every argument has a default, so DialogButtonClick() builds an OK click with no error
     * message. The timestamp default is read from Timer.time each time an instance is made. Two
     * default clicks therefore compare unequal whenever Timer.time changed between them.
     */
    data class DialogButtonClick(
            val isStatusOK: Boolean = true,
            val errorMessage: String? = null,
            val timestamp: Long = Timer.time
    ) : SdkAction()

    data class ShowAdjustCrop(val mask: ZmqProtobufResponse.Mask, val image: ZmqProtobufResponse.Image) : SdkAction()
    data class AcceptAdjustCrop(val quad: Quad) : SdkAction()
    object DeclineAdjustCrop : SdkAction()
    object StartFocusOnTouch : SdkAction()
    object OnClickFocus : SdkAction()
    object StopFocusOnTouch : SdkAction()

    object ShowQuitConfirmation : SdkAction()
    object HideQuitConfirmation : SdkAction()

    object Back : SdkAction()

    data class UpdateDebugText(val text: String) : SdkAction()
    /**
     * The color is held as a plain String and is not parsed by this class.
     */
    data class UpdateDebugMask(val mask: Quad, val id: String, val color: String) : SdkAction()
    data class ClearDebugMask(val id: String) : SdkAction()
    object StartColors : SdkAction()
    object EndColors : SdkAction()

    /**
     * The command is nullable, so handlers must cope with an eMRTD tutorial that has no Command.
     * The buttonText is an Int, not a String.
     */
    data class ShowEmrtdTutorial(val tutorial: Tutorial, val command: Command?, val buttonText: Int) : SdkAction()
    object StartNfc : SdkAction()
    object NfcFound : SdkAction()
    object ShowEmrtdBottomSheet : SdkAction()
    /**
     * The progress is an unbounded Int; this class enforces no range.
     */
    data class UpdateEmrtdProgress(val progress: Int) : SdkAction()
    object HideEmrtdBottomSheet : SdkAction()
    object NfcBackPressed : SdkAction()
}
