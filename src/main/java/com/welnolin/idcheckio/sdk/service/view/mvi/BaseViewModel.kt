package com.welnolin.idcheckio.sdk.service.view.mvi

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.welnolin.idcheckio.sdk.service.view.mvi.state.ActionState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.AdjustCropState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.CustomUiMessageState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DataViewState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DebugMaskState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DebugState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DebugTextState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DialogState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.EmrtdState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.HexagoneFaceState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.HexagoneTargetState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.LoadingViewState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.LogoState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.ManualButtonState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.MaskState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.MessageViewState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.TorchState
import com.welnolin.idcheckio.sdk.service.view.mvi.state.TutorialState

/**
 * The Base View Model holds the live data of each sub state of the SDK state
 */
abstract class BaseViewModel : ViewModel() {
    /**
     * Holds the latest full state and must be set through init before dispatch or updateState run;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var state: SdkState
    // Live data to manage the logo state
    var logoLiveData: MutableLiveData<LogoState> = MutableLiveData()
    // Live data to manage the Mask State
    var maskLiveData: MutableLiveData<MaskState> = MutableLiveData()
    // Live data to manage the Debug State
    var debugLiveData: MutableLiveData<DebugState> = MutableLiveData()
    // Live data to manage the Torch State
    var torchLiveData: MutableLiveData<TorchState> = MutableLiveData()
    // Live data to manage the Manual Button State
    var manualButtonLiveData: MutableLiveData<ManualButtonState> = MutableLiveData()
    // Live data to manage the Data View State
    var dataViewLiveData: MutableLiveData<DataViewState> = MutableLiveData()
    // Live data to manage the Message View State
    var messageViewLiveData: MutableLiveData<MessageViewState> = MutableLiveData()
    // Live data to manage the Adjust Crop State
    var adjustCropLiveData: MutableLiveData<AdjustCropState> = MutableLiveData()
    // Live data to manage the Custom UI Message State
    var customUiMessageLiveData: MutableLiveData<CustomUiMessageState> = MutableLiveData()
    // Live data to manage the Hexagone Face State
    var hexagoneFaceLiveData: MutableLiveData<HexagoneFaceState> = MutableLiveData()
    // Live data to manage the Hexagone Target State
    var hexagoneTargetLiveData: MutableLiveData<HexagoneTargetState> = MutableLiveData()
    // Live data to manage the Loading View State
    var loadingViewLiveData: MutableLiveData<LoadingViewState> = MutableLiveData()
    // Live data to manage the Tutorial State
    var tutorialLiveData: MutableLiveData<TutorialState> = MutableLiveData()
    // Live data to manage the Dialog State
    var dialogLiveData: MutableLiveData<DialogState> = MutableLiveData()
    // Live data to manage the Action State
    var actionLiveData: MutableLiveData<ActionState> = MutableLiveData()
    // Live data to manage the Debug Mask State
    var debugMaskLiveData: MutableLiveData<DebugMaskState> = MutableLiveData()
    // Live data to manage the Debug Text State
    var debugTextLiveData: MutableLiveData<DebugTextState> = MutableLiveData()
    // Live data to manage the Emrtd State
    var emrtdLiveData: MutableLiveData<EmrtdState> = MutableLiveData()

    /**
     * Receives the action together with the state snapshot taken at dispatch time; a subclass
     * applies changes through updateState, which replaces this snapshot.
     */
    abstract fun handle(action: SdkAction, state: SdkState)

    /**
     * Dispatch a User Action to the master handler
     * @param action the dispatched action
     */
    fun dispatch(action: SdkAction) {
        // Passes the current state value, so the handler sees whatever updateState last stored.
        handle(action, state)
    }

    /**
     * Init the live datas with the initial state
     * @param state the initial state
     */
    fun init(state: SdkState) {
        // The state is assigned before any live data is set, so an observer notified synchronously
        // by setValue below already reads the new state.
        this.state = state

        // LiveData setValue must run on the main thread, so init is only valid there; each
        // assignment notifies active observers of that sub state.
        logoLiveData.value = this.state.logoState
        maskLiveData.value = this.state.maskState
        debugLiveData.value = this.state.debugState
        torchLiveData.value = this.state.torchState
        manualButtonLiveData.value = this.state.manualButtonState
        dataViewLiveData.value = this.state.dataViewState
        messageViewLiveData.value = this.state.messageViewState
        adjustCropLiveData.value = this.state.adjustCropState
        customUiMessageLiveData.value = this.state.customUiMessageState
        hexagoneFaceLiveData.value = this.state.hexagoneFaceState
        hexagoneTargetLiveData.value = this.state.hexagoneTargetState
        loadingViewLiveData.value = this.state.loadingViewState
        tutorialLiveData.value = this.state.tutorialState
        dialogLiveData.value = this.state.dialogState
        actionLiveData.value = this.state.actionState
        debugMaskLiveData.value = this.state.debugMaskState
        debugTextLiveData.value = this.state.debugTextState
        emrtdLiveData.value = this.state.emrtdState
    }

    /**
     * Update the sub state
     * @param handler is the handler of the sub state
     * @see State
     */
    fun updateState(handler: (SdkState) -> State) {
        // Kept for the handler call only; the branches below copy from the field, which still
        // holds the same object at that point.
        val currentState = state

        // The runtime type of the returned sub state alone decides which live data and which state
        // field are updated.
        val extractedState = handler(currentState)

        // This when is a statement, so a returned State matching none of the branches leaves both
        // the live data and state unchanged without error.
        when (extractedState) {
            is LogoState -> {
                // Observers are notified here before state is replaced, so during that callback
                // state still holds the previous sub state; observers should use the emitted
                // value. Every branch below follows the same order.
                logoLiveData.value = extractedState
                // Only this field is replaced; every other sub state in the new copy is the same
                // object as before, so other live data are not re-emitted.
                state = state.copy(logoState = extractedState)
            }
            is MaskState -> {
                maskLiveData.value = extractedState
                state = state.copy(maskState = extractedState)
            }
            is DebugState -> {
                debugLiveData.value = extractedState
                state = state.copy(debugState = extractedState)
            }
            is TorchState -> {
                torchLiveData.value = extractedState
                state = state.copy(torchState = extractedState)
            }
            is ManualButtonState -> {
                manualButtonLiveData.value = extractedState
                state = state.copy(manualButtonState = extractedState)
            }
            is DataViewState -> {
                dataViewLiveData.value = extractedState
                state = state.copy(dataViewState = extractedState)
            }
            is MessageViewState -> {
                messageViewLiveData.value = extractedState
                state = state.copy(messageViewState = extractedState)
            }
            is AdjustCropState -> {
                adjustCropLiveData.value = extractedState
                state = state.copy(adjustCropState = extractedState)
            }
            is CustomUiMessageState -> {
                customUiMessageLiveData.value = extractedState
                state = state.copy(customUiMessageState = extractedState)
            }
            is HexagoneFaceState -> {
                hexagoneFaceLiveData.value = extractedState
                state = state.copy(hexagoneFaceState = extractedState)
            }
            is HexagoneTargetState -> {
                hexagoneTargetLiveData.value = extractedState
                state = state.copy(hexagoneTargetState = extractedState)
            }
            is LoadingViewState -> {
                loadingViewLiveData.value = extractedState
                state = state.copy(loadingViewState = extractedState)
            }
            is TutorialState -> {
                tutorialLiveData.value = extractedState
                state = state.copy(tutorialState = extractedState)
            }
            is DialogState -> {
                dialogLiveData.value = extractedState
                state = state.copy(dialogState = extractedState)
            }
            is ActionState -> {
                actionLiveData.value = extractedState
                state = state.copy(actionState = extractedState)
            }
            is DebugMaskState -> {
                debugMaskLiveData.value = extractedState
                state = state.copy(debugMaskState = extractedState)
            }
            is DebugTextState -> {
                debugTextLiveData.value = extractedState
                state = state.copy(debugTextState = extractedState)
            }
            is EmrtdState -> {
                emrtdLiveData.value = extractedState
                state = state.copy(emrtdState = extractedState)
            }
        }
    }
}
