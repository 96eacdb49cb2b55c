/*
 * Turns UI actions from the capture screen into state changes and command calls. handle takes each
 * SdkAction with the current SdkState and passes updateState a lambda that derives the next state
 * from it. For user or session events it also runs the Command stored under a key in commandList.
 * Popup, tutorial, hexagon overlay, crop and custom-message actions do their own work first: they
 * build PopupView objects or step lists, compute scale and pan values against getHexagoneQuad, or
 * decode a bitmap. theme, captureParams and viewSize are lateinit and must be assigned before any
 * action that reads them.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point

import androidx.constraintlayout.widget.ConstraintLayout

import com.welnolin.idcheckio.sdk.BuildConfig
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.CustomUiMessage
import com.welnolin.idcheckio.sdk.bean.DebugMask
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.Orientation
import com.welnolin.idcheckio.sdk.bean.PopupView
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.bean.Theme
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.interfaces.camera.Size
import com.welnolin.idcheckio.sdk.module.ui.command.AcceptAdjustCrop
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.module.ui.command.ConfirmDialogClick
import com.welnolin.idcheckio.sdk.module.ui.command.CustomButtonClick
import com.welnolin.idcheckio.sdk.module.ui.command.EnumCommand
import com.welnolin.idcheckio.sdk.module.ui.command.EnumCommandInternal
import com.welnolin.idcheckio.sdk.module.ui.command.IEnumCommand
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.view.Tutorial
import com.welnolin.idcheckio.sdk.service.view.Tutorial.Step
import com.welnolin.idcheckio.sdk.service.view.mvi.state.DialogType
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.idcheckio.sdk.utils.ViewUtils
import com.welnolin.idcheckio.sdk.utils.allParents
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UICustomMessage
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UICustomMessage.HorizontalAlign
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UICustomMessage.VerticalAlign
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

import kotlin.math.min
import kotlin.math.roundToInt

class SdkViewModel : BaseViewModel() {
	/**
	 * Supplies the colors for the mask, message view, popups, tutorial and emrtd views. Reading it
	 * before assignment throws UninitializedPropertyAccessException, so it must be set before any
	 * of those actions arrive.
	 */
	lateinit var theme: Theme
	/**
	 * Assigned only by the SetCaptureParams action. ShowManualButton reads it, so that action must
	 * come first.
	 */
	lateinit var captureParams: CaptureParams
	/**
	 * Pixel size of the camera view. getHexagoneQuad uses it to place the reference square, so it
	 * must be set before MoveHexagoneTarget, or before a MoveHexagoneFace that is neither empty
	 * nor ok.
	 */
	lateinit var viewSize: Size

	/**
	 * Maps both EnumCommand and EnumCommandInternal keys to their Command, one per key. Every
	 * lookup uses a safe call, so an unregistered key makes the action a no-op on the command
	 * side.
	 */
	val commandList: MutableMap<IEnumCommand, Command> = HashMap()

	companion object {
		private const val TAG = "SdkViewModel"
	}

	init {
		init(SdkState())
	}

	override fun handle(action: SdkAction, state: SdkState) {
		// Every action is logged at VERBOSE before dispatch, which gives a full trace of the UI
		// flow at that level.
		LoggingService.writeLog(TAG, "$action", EnumLogLevel.VERBOSE)
		when (action) {
			is SdkAction.SetCaptureParams -> {
				this@SdkViewModel.captureParams = action.captureParams
				// Only an explicit true switches to the confirm-abort state. A missing entry or
				// false leaves the state unchanged.
				if (captureParams.extraParameters[EnumExtraParameters.CONFIRM_ABORT] == true) {
					updateState { it.confirmAbortState }
				}
			}
			is SdkAction.ShowLogo -> {
				updateState { it.showLogoState }
			}
			is SdkAction.ShowLoadingView -> {
				updateState { it.showLoadingViewState(action) }
			}
			is SdkAction.HideLoadingView -> {
				updateState { it.hideLoadingViewState }
			}

			is SdkAction.ShowMask -> {
				updateState { it.maskState.copy(isMaskDisplayed = true, maskColor = theme.borderColor) }
			}
			is SdkAction.HideMask -> {
				updateState { it.hideMaskState }
			}
			is SdkAction.UpdateMask -> {
				updateState { it.updateMaskState(action) }
			}

			is SdkAction.ShowDebugQuad -> {
				// The quad is drawn only in the debug build type. An empty quad, or any other
				// build type, clears the debug quad instead.
				if (action.quad.isEmpty() || BuildConfig.BUILD_TYPE != "debug") {
					updateState { it.clearDebugQuadState }
				} else {
					updateState { it.showDebugQuadState(action) }
				}
			}
			is SdkAction.HideDebugQuad -> {
				updateState { it.hideDebugQuadState }
			}

			is SdkAction.ShowFlash -> {
				updateState { it.showFlashState }
				// This reads the view model's own state property, not the handle parameter. If the
				// user had the torch pressed before, it is turned back on when the flash button
				// reappears.
				if (this.state.torchState.isFlashPressed) {
					commandList[EnumCommand.StartFlash]?.execute()
				}
			}
			is SdkAction.HideFlash -> {
				updateState { it.hideFlashState }
				commandList[EnumCommand.StopFlash]?.execute()
			}
			is SdkAction.SwitchFlash -> {
				// Toggles the torch: the pressed flag decides whether this call stops it or starts
				// it, and the state and the command always change together.
				if (this.state.torchState.isFlashPressed) {
					updateState { it.stopFlashState }
					commandList[EnumCommand.StopFlash]?.execute()
				} else {
					updateState { it.startFlashState }
					commandList[EnumCommand.StartFlash]?.execute()
				}
			}

			is SdkAction.ShowManualButton -> {
				// Uses the ORIENTATION parameter when present. If it is absent, the parameter's
				// declared default is used.
				updateState { it.manualButtonState.copy(isManualButtonDisplayed = true, orientation = (captureParams.parameters[EnumParameters.ORIENTATION] as Orientation?) ?: EnumParameters.ORIENTATION.defaultValue as Orientation) }
			}
			is SdkAction.HideManualButton -> {
				updateState { it.hideManualButtonState }
			}
			is SdkAction.ManualButtonClick -> {
				commandList[EnumCommand.TakePicture]?.execute()
			}

			is SdkAction.ShowConfirmPopup -> {
				// Generates appropriate popup depending on hasSource/hasCropResult
				var view: PopupView? = null
				// The branches are tried in order: a classified document, then a crop result, then
				// the raw source image. Only the first match builds the popup. confirmRequest must
				// be non-null, because each access uses the !! operator.
				if (action.data.confirmRequest!!.data.extractResult.document.classInfo.type != ZmqProtobufResponse.ClassInfo.DocumentType.UNKNOWN) {
					view = ViewUtils.createPopupViewFromExtractedResult(action.data.confirmRequest!!.data.extractResult, theme, action.context)
				} else if (action.data.confirmRequest!!.data.hasCropResult()) {
					val popupView = ViewUtils.createPopupViewFromCropResults(action.data.confirmRequest!!.data.cropResult.image, theme, action.context)
					// The crop status chooses the popup title. For example, BLUR shows the blur
					// string, and any status other than OK, BLUR or GLARE shows the unknown-status
					// string.
					val messageId = when (action.data.confirmRequest!!.data.cropResult.imageStatus) {
						ZmqProtobufResponse.SmartCropResult.ImageStatus.OK -> R.string.idcheckio_sdk_status_ok
						ZmqProtobufResponse.SmartCropResult.ImageStatus.BLUR -> R.string.idcheckio_sdk_status_blur
						ZmqProtobufResponse.SmartCropResult.ImageStatus.GLARE -> R.string.idcheckio_sdk_status_glare
						else -> R.string.idcheckio_sdk_status_unknown
					}
					popupView.fieldList.add(PopupView.Field(R.id.idcheckio_sdk_popup_title, PopupView.FieldsType.TEXT, messageId, PopupView.ValueType.RESSOURCE))
					view = popupView
				} else if (action.data.confirmRequest!!.data.hasSource()) {
					val popupView = ViewUtils.createPopupViewFromCropResults(action.data.confirmRequest!!.data.source, theme, action.context)
					view = popupView
					popupView.fieldList.add(PopupView.Field(R.id.idcheckio_sdk_popup_title, PopupView.FieldsType.TEXT, R.string.idcheckio_sdk_status_ok, PopupView.ValueType.RESSOURCE))
				} else {
					LoggingService.writeLog(TAG, "Neither document or crop in confirmRequest", EnumLogLevel.ERROR)
				}

				// When no popup could be built, the results are accepted straight away, so the
				// flow continues without asking the user.
				if (view != null) {
					updateState { it.confirmPopupState(view) }
				} else {
					commandList[EnumCommand.AcceptResults]?.execute()
				}
			}
			is SdkAction.AcceptConfirmPopup -> {
				updateState { it.acceptConfirmPopupState }
				commandList[EnumCommand.AcceptResults]?.execute()
			}
			is SdkAction.DeclineConfirmPopup -> {
				updateState { it.declineConfirmPopupState }
				commandList[EnumCommand.DeclineResults]?.execute()
			}
			is SdkAction.ShowSide2Popup -> {
				// The verso popup wires its OK and KO buttons back to AcceptSide2Popup and
				// DeclineSide2Popup, which handle then turns into the ScanVerso or SkipVerso
				// command.
				val view = PopupView().apply {
					popupId = R.layout.idcheckio_sdk_verso_view
					okButtonAction = SdkAction.AcceptSide2Popup
					koButtonAction = SdkAction.DeclineSide2Popup
					cllp = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
						allParents()
						// Converts 16 density-independent units to pixels. For example, at density
						// 2.75 this gives 44 pixels on every side.
						val margin = (16 * action.context.resources.displayMetrics.density).roundToInt()
						setMargins(margin, margin, margin, margin)
					}
					ViewUtils.createFieldsForVerso(fieldList, theme, action.isSkipHidden)
				}
				updateState { it.side2PopupState(view) }
			}
			is SdkAction.AcceptSide2Popup -> {
				updateState { it.acceptSide2PopupState }
				commandList[EnumCommand.ScanVerso]?.execute()
			}
			is SdkAction.DeclineSide2Popup -> {
				updateState { it.declineSide2PopupState }
				commandList[EnumCommand.SkipVerso]?.execute()
			}
			is SdkAction.HidePopup -> {
				updateState { it.hidePopupState }
			}

			is SdkAction.ShowMessageView -> {
				updateState { it.messageViewState.copy(true, action.messageView, theme.foregroundColor, theme.backgroundColor) }
			}
			is SdkAction.HideMessageView -> {
				updateState { it.hideMessageViewState }
			}

			is SdkAction.AddHexagoneTarget -> {
				updateState { it.addHexagoneTargetState }
			}
			is SdkAction.MoveHexagoneTarget -> {
				// Scale is the width of the detected quad over the width of the reference square,
				// and pan is the offset between their centers. For example, a 1080x1920 view gives
				// a square from (0,420) to (1080,1500). A quad from (270,700) to (810,1240) then
				// gives scale 0.5, panX 0 and panY 10.
				val hexagoneQuad: Quad = getHexagoneQuad(viewSize)
				val newScale = (action.quad.rightBottom.x - action.quad.leftTop.x) / (hexagoneQuad.rightBottom.x.toFloat() - hexagoneQuad.leftTop.x)
				val newPanX = (action.quad.leftTop.x + action.quad.rightBottom.x) / 2.0F - (hexagoneQuad.leftTop.x + hexagoneQuad.rightBottom.x) / 2.0F
				val newPanY = (action.quad.leftTop.y + action.quad.rightBottom.y) / 2.0F - (hexagoneQuad.leftTop.y + hexagoneQuad.rightBottom.y) / 2.0F
				updateState { it.moveHexagoneTargetState(newScale, newPanX, newPanY) }
			}
			is SdkAction.HideHexagoneTarget -> {
				updateState { it.hideHexagoneTargetState }
			}

			is SdkAction.AddHexagoneFace -> {
				updateState { it.addHexagoneFaceState }
			}
			is SdkAction.MoveHexagoneFace -> {
				val faceQuad: Quad = action.quad
				val faceOk: Boolean = action.faceOk

				// A quad whose corners coincide, such as both at (0,0), means no face was found,
				// and the overlay is emptied.
				if (faceQuad.leftTop == faceQuad.rightBottom) {
					updateState { it.emptyHexagoneFaceState }
				} else if (faceOk) {
					// An accepted face switches to the ok state without computing any geometry.
					updateState { it.okHexagoneFaceState }
				} else {
					val hexagoneQuad: Quad = getHexagoneQuad(viewSize)
					val newScale = (faceQuad.rightBottom.x - faceQuad.leftTop.x) / (hexagoneQuad.rightBottom.x.toFloat() - hexagoneQuad.leftTop.x)
					val newPanX = (faceQuad.leftTop.x + faceQuad.rightBottom.x) / 2.0F - (hexagoneQuad.leftTop.x + hexagoneQuad.rightBottom.x) / 2.0F
					val newPanY = (faceQuad.leftTop.y + faceQuad.rightBottom.y) / 2.0F - (hexagoneQuad.leftTop.y + hexagoneQuad.rightBottom.y) / 2.0F
					// Same math as MoveHexagoneTarget, but this call takes pan X, pan Y and then
					// scale, while moveHexagoneTargetState takes scale first.
					updateState { it.moveHexagoneFaceState(newPanX, newPanY, newScale) }
				}
			}
			is SdkAction.HideHexagoneFace -> {
				updateState { it.hideHexagoneFaceState }
			}

			is SdkAction.ShowCustomMask -> {
				updateState { it.showCustomMaskState }
			}
			is SdkAction.HideCustomMask -> {
				updateState { it.hideCustomMaskState }
			}

			is SdkAction.CustomMessage -> {
				// A copy of the state's list; updateCustomMessageList adds the new message to it
				// before updateState runs, so oldList already holds the message when passed on.
				val oldList = state.customUiMessageState.messageList.toMutableList()
				val isListFullEmpty = updateCustomMessageList(oldList, action.uiCustom)
				updateState { it.customMessageState(isListFullEmpty, oldList) }
			}

			is SdkAction.NextPage -> {
				updateState { it.nextPageState }
			}
			is SdkAction.HideTutorial -> {
				// Hiding the tutorial also tells the flow to skip it, so capture can resume.
				updateState { it.hideTutorialState }
				commandList[EnumCommandInternal.SkipTutorial]?.execute()
			}
			is SdkAction.HideBottomSheet -> {
				updateState { it.hideBottomSheetState }
				// This reads the state passed to handle. The tutorial is skipped only when the
				// bottom sheet was shown without the liveness tutorial being displayed.
				if (!state.tutorialState.isLivenessTutorialDisplayed) {
					commandList[EnumCommandInternal.SkipTutorial]?.execute()
				}
			}
			is SdkAction.ChangePage -> {
				updateState { it.changePageState(action) }
			}
			is SdkAction.SwitchToTutorial -> {
				updateState { it.switchToTutorialState }
			}
			is SdkAction.ShowTutorial -> {
				val tutorialSteps: ArrayList<Tutorial> = ArrayList()
				val bottomSheetSteps: ArrayList<Tutorial> = ArrayList()
				var startAfterBottomSheet: Int? = null
				LoggingService.writeLog(TAG, "showTutorial(${action.tutorialId})", EnumLogLevel.DEBUG)
				// The special id gets a fixed three-step tutorial. Any other id is a "+"-separated
				// list of step codes, each parsed on its own.
				when (action.tutorialId) {
					"liveness-v2" -> {
						tutorialSteps.addAll(listOf(Tutorial.Face, Tutorial.Colors, Tutorial.Smile))
					}
					else -> {
						for (stepId: String in action.tutorialId.split("+")) {
							try {
								// Codes that Step.fromCode rejects with IllegalArgumentException
								// are logged and skipped. Step values without a branch here are
								// ignored, so one bad code does not stop the others.
								when (Step.fromCode(stepId)) {
									Step.FACE -> tutorialSteps.add(Tutorial.Face)
									Step.COLORS -> tutorialSteps.add(Tutorial.Colors)
									Step.SMILE -> tutorialSteps.add(Tutorial.Smile)
									Step.MOTION -> tutorialSteps.add(Tutorial.Motion)
									Step.SPEECH -> tutorialSteps.add(Tutorial.Speech)
									Step.MOTION_ERROR_NO_FACE -> {
										// Only the first error code fills the bottom sheet, and
										// later error codes are logged and dropped. For example,
										// an id whose codes map to FACE, SMILE and
										// MOTION_ERROR_TOO_FAST yields the steps Face and Smile, a
										// sheet starting with ErrorTurtleActive, and start index
										// 0.
										if (bottomSheetSteps.isEmpty()) {
											bottomSheetSteps.addAll(listOf(Tutorial.ErrorCenterFaceActive, Tutorial.ErrorEyeInactive, Tutorial.ErrorTurnRightInactive, Tutorial.ErrorTurtleInactive))
											startAfterBottomSheet = 0
										} else {
											LoggingService.writeLog(TAG, "ShowTutorial(${action.tutorialId}) -> bottomSheetSteps is not empty!", EnumLogLevel.WARN)
										}
									}
									Step.MOTION_ERROR_GENERIC -> {
										if (bottomSheetSteps.isEmpty()) {
											bottomSheetSteps.addAll(listOf(Tutorial.ErrorCenterFaceInactive, Tutorial.ErrorTurnRightInactive, Tutorial.ErrorTurtleInactive, Tutorial.ErrorEyeInactive))
											// The generic motion error has no active first entry,
											// so it leaves no selected bottom-sheet step.
											startAfterBottomSheet = null
										} else {
											LoggingService.writeLog(TAG, "ShowTutorial(${action.tutorialId}) -> bottomSheetSteps is not empty!", EnumLogLevel.WARN)
										}
									}
									Step.MOTION_ERROR_TOO_SLOW -> {
										if (bottomSheetSteps.isEmpty()) {
											bottomSheetSteps.addAll(listOf(Tutorial.ErrorTurnRightActive, Tutorial.ErrorCenterFaceInactive, Tutorial.ErrorEyeInactive, Tutorial.ErrorTurtleInactive))
											startAfterBottomSheet = 0
										} else {
											LoggingService.writeLog(TAG, "ShowTutorial(${action.tutorialId}) -> bottomSheetSteps is not empty!", EnumLogLevel.WARN)
										}
									}
									Step.MOTION_ERROR_TOO_FAST -> {
										if (bottomSheetSteps.isEmpty()) {
											bottomSheetSteps.addAll(listOf(Tutorial.ErrorTurtleActive, Tutorial.ErrorCenterFaceInactive, Tutorial.ErrorEyeInactive, Tutorial.ErrorTurnRightInactive))
											startAfterBottomSheet = 0
										} else {
											LoggingService.writeLog(TAG, "ShowTutorial(${action.tutorialId}) -> bottomSheetSteps is not empty!", EnumLogLevel.WARN)
										}
									}
									Step.FACEMATCH_ERROR_TOO_MANY_FACES -> {
										if (bottomSheetSteps.isEmpty()) {
											bottomSheetSteps.addAll(listOf(Tutorial.ErrorTooManyFacesActive, Tutorial.ErrorCenterFaceInactive, Tutorial.ErrorEyeInactive, Tutorial.ErrorTurnRightInactive))
											startAfterBottomSheet = 0
										} else {
											LoggingService.writeLog(TAG, "ShowTutorial(${action.tutorialId}) -> bottomSheetSteps is not empty!", EnumLogLevel.WARN)
										}
									}
									else -> {}
								}
							} catch (e: IllegalArgumentException) {
								LoggingService.writeLog(TAG, "showTutorial: No Step enum found for value '$stepId'", EnumLogLevel.ERROR)
							}
						}
					}
				}

				// if no steps matching, skip
				if (tutorialSteps.isEmpty()) {
					LoggingService.writeLog(TAG, "showTutorial(${action.tutorialId}) => no steps matching this id, skipping tutorial", EnumLogLevel.WARN)
					commandList[EnumCommandInternal.SkipTutorial]?.execute()
				} else {
					// True only when a tutorial is already loaded, it has no bottom sheet yet, and
					// this call brings bottom sheet steps. In that case the sheet opens in place
					// of the liveness tutorial pages.
					val startTutorialInBottomSheet = state.tutorialState.arrayTutorial.isNotEmpty() && state.tutorialState.arrayBottomSheetTutorial.isEmpty() && bottomSheetSteps.isNotEmpty()
					updateState {
						// A single-step tutorial hides the skip button and makes the next button
						// close the tutorial with the start label. Longer tutorials page forward
						// with the next label.
						it.tutorialState.copy(
								isLivenessTutorialDisplayed = !startTutorialInBottomSheet,
								isBottomSheetDisplayed = startTutorialInBottomSheet,
								arrayTutorial = tutorialSteps,
								arrayBottomSheetTutorial = bottomSheetSteps,
								selectedBottomSheetStep = startAfterBottomSheet,
								actualPage = 0,
								isSkipButtonHidden = tutorialSteps.size == 1,
								buttonColor = theme.primaryColor,
								nextButtonAction = if (tutorialSteps.size == 1) SdkAction.HideTutorial else SdkAction.NextPage,
								nextButtonText = if (tutorialSteps.size == 1) R.string.idcheckio_sdk_tutorial_start else R.string.idcheckio_sdk_common_next
						)
					}
				}
			}

			is SdkAction.ShowDialog -> {
				// Dialog types other than INFO, WARNING and ERROR map to null, and showDialogState
				// receives that null.
				val type = when (action.dialogData.dialogType) {
					ZmqProtobuf.ShowDialog.Type.INFO -> DialogType.INFO
					ZmqProtobuf.ShowDialog.Type.WARNING -> DialogType.WARNING
					ZmqProtobuf.ShowDialog.Type.ERROR -> DialogType.ERROR
					else -> null
				}
				updateState { it.showDialogState(type, action) }
			}
			is SdkAction.DialogButtonClick -> {
				LoggingService.writeLog(javaClass.simpleName, "SdkAction.DialogButtonClick(isStatusOK=${action.isStatusOK})", EnumLogLevel.DEBUG)
				(commandList[EnumCommandInternal.ConfirmDialogClick] as? ConfirmDialogClick?)?.execute(action.isStatusOK, action.timestamp, action.errorMessage)
				updateState { it.dialogButtonClickState }
			}

			is SdkAction.ShowAdjustCrop -> {
				// An image with no width or height cannot be shown for adjustment. The detected
				// mask is accepted as is, rebuilt in the Quad argument order leftTop, leftBottom,
				// rightTop, rightBottom.
				if (action.image.width <= 0 || action.image.height <= 0) {
					(commandList[EnumCommand.AcceptAdjustCrop] as? AcceptAdjustCrop?)?.execute(Quad(action.mask.leftTop, action.mask.leftBottom, action.mask.rightTop, action.mask.rightBottom))
					updateState { it.emptyAdjustCropState }
				} else {
					val imageData: ByteArray = action.image.data.toByteArray()
					val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 } // Bitmap preserves alpha, RGB_565 doesn't
					// decodeByteArray returns null for data it cannot decode, and that value is
					// passed on as source.
					val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options)
					updateState { it.adjustCropState.copy(isAdjustCropDisplayed = true, mask = action.mask, primaryColor = theme.primaryColor, source = bitmap) }
				}
			}
			is SdkAction.AcceptAdjustCrop -> {
				(commandList[EnumCommand.AcceptAdjustCrop] as? AcceptAdjustCrop?)?.execute(action.quad)
				updateState { it.acceptAdjustCropState }
			}
			is SdkAction.DeclineAdjustCrop -> {
				commandList[EnumCommand.DeclineAdjustCrop]?.execute()
				updateState { it.declineAdjustCropState }
			}

			is SdkAction.ShowQuitConfirmation -> {
				updateState { it.showQuitConfirmationState }
			}
			is SdkAction.HideQuitConfirmation -> {
				updateState { it.hideQuitConfirmationState }
			}
			is SdkAction.Back -> {
				// The NFC_BACK message is raised before the Back command runs. NfcBackPressed
				// repeats this same pair when confirm abort is off.
				Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_BACK, null)
				commandList[EnumCommandInternal.Back]?.execute()
			}
			is SdkAction.StartFocusOnTouch -> {
				updateState { it.startFocusOnTouchState }
			}
			is SdkAction.StopFocusOnTouch -> {
				updateState { it.stopFocusOnTouchState }
			}
			is SdkAction.OnClickFocus -> {
				commandList[EnumCommandInternal.OneShotFocus]?.execute()
			}

			is SdkAction.ShowCustomButton -> {
				updateState { it.showCustomButtonState(action) }
			}
			is SdkAction.CustomButtonClick -> {
				updateState {
					(commandList[EnumCommandInternal.CustomButtonClick] as? CustomButtonClick?)?.execute(it.customUiMessageState.customButtonId, Timer.time)
					it.customUiMessageState.copy(
							isCustomUiMessageLayoutDisplayed = it.customUiMessageState.messageList.isNotEmpty(),
							isCustomButtonVisible = false
					)
				}
			}
			is SdkAction.UpdateDebugText -> {
				// Empty text moves to the empty debug text state rather than showing a blank
				// label.
				if (action.text.isEmpty()) updateState { it.emptyDebugTextState } else updateState { it.updateDebugTextState(action) }
			}
			is SdkAction.UpdateDebugMask -> {
				// This list belongs to the current state and is changed in place before
				// updateState runs.
				val existingList: ArrayList<DebugMask> = state.debugMaskState.debugMaskList

				val existingDebugMask: DebugMask? = existingList.firstOrNull { it.id == action.id }

				if (existingDebugMask != null) {
					// A mask with a known id is replaced by appending the new copy and removing
					// the old one, so it moves to the end of the list. Color.parseColor throws
					// IllegalArgumentException for a color string it cannot parse.
					existingList.add(DebugMask(
							id = existingDebugMask.id,
							quad = action.mask,
							color = Color.parseColor(action.color)
					))

					existingList.remove(existingDebugMask)
				} else {
					existingList.add(DebugMask(
							id = action.id,
							quad = action.mask,
							color = Color.parseColor(action.color)
					))
				}

				updateState {
					it.updateDebugMaskState(existingList)
				}
			}
			is SdkAction.ClearDebugMask -> {
				// Removes every entry with this id from the state's list in place, then updates the
				// state so the view is redrawn.
				val existingList: ArrayList<DebugMask> = state.debugMaskState.debugMaskList
				existingList.removeAll { it.id == action.id }
				updateState {
					it.updateDebugMaskState(existingList)
				}
			}
			is SdkAction.StartColors -> {
				commandList[EnumCommandInternal.StartColors]?.execute()
			}
			is SdkAction.EndColors -> {
				commandList[EnumCommandInternal.EndColors]?.execute()
			}

			is SdkAction.ShowEmrtdTutorial -> {
				updateState {
					it.emrtdState.copy(displayedTutorial = action.tutorial, buttonText = action.buttonText,
									commandAction = action.command, primaryColor = theme.primaryColor)
				}
			}
			is SdkAction.StartNfc -> {
				updateState { it.startNfcState }
			}
			is SdkAction.NfcFound -> {
				updateState { it.nfcFoundState }
			}
			is SdkAction.ShowEmrtdBottomSheet -> {
				updateState { it.emrtdState.copy(isBottomSheetDisplayed = true, primaryColor = theme.primaryColor) }
			}
			is SdkAction.UpdateEmrtdProgress -> {
				updateState { it.updateEmrtdProgressState(action) }
			}
			is SdkAction.HideEmrtdBottomSheet -> {
				updateState { it.hideEmrtdBottomSheetState }
			}

			is SdkAction.NfcBackPressed -> {
				// With confirm abort activated, back shows a confirmation first. Otherwise it
				// leaves the NFC screen the same way Back does.
				if (state.actionState.isConfirmAbortActivated) {
					updateState { it.nfcConfirmAbortState }
				} else {
					Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_BACK, null)
					commandList[EnumCommandInternal.Back]?.execute()
				}
			}
		}
	}

	/**
	 * Returns a square centered in the view whose side is the smaller dimension. For example,
	 * 1080x1920 gives corners (0,420) and (1080,1500). Integer halving rounds odd sizes down, and
	 * zoom 1.0 leaves the range unscaled.
	 */
	private fun getHexagoneQuad(size: Size): Quad {
		val half_width: Int = size.width / 2
		val half_height: Int = size.height / 2
		val zoom = 1.0F
		val range: Float = min(half_width * zoom, half_height * zoom)

		val leftTopPoint = Point((half_width - range).roundToInt(), (half_height - range).roundToInt())
		val leftBottomPoint = Point(leftTopPoint.x, (half_height + range).roundToInt())
		val rightTopPoint = Point((half_width + range).roundToInt(), leftTopPoint.y)
		val rightBottomPoint = Point(rightTopPoint.x, leftBottomPoint.y)

		return Quad(leftTopPoint, leftBottomPoint, rightTopPoint, rightBottomPoint)
	}

	/**
	 * Maps each of the nine horizontal and vertical alignment pairs to its text view id. Any other
	 * combination gives a null id.
	 */
	private fun getIdFromHV(horizontal: HorizontalAlign, vertical: VerticalAlign): Int? = when {
		horizontal == HorizontalAlign.LEFT && vertical == VerticalAlign.TOP -> R.id.custom_message_tv_left_top
		horizontal == HorizontalAlign.LEFT && vertical == VerticalAlign.MIDDLE -> R.id.custom_message_tv_left_middle
		horizontal == HorizontalAlign.LEFT && vertical == VerticalAlign.BOTTOM -> R.id.custom_message_tv_left_bottom
		horizontal == HorizontalAlign.CENTER && vertical == VerticalAlign.TOP -> R.id.custom_message_tv_center_top
		horizontal == HorizontalAlign.CENTER && vertical == VerticalAlign.MIDDLE -> R.id.custom_message_tv_center_middle
		horizontal == HorizontalAlign.CENTER && vertical == VerticalAlign.BOTTOM -> R.id.custom_message_tv_center_bottom
		horizontal == HorizontalAlign.RIGHT && vertical == VerticalAlign.TOP -> R.id.custom_message_tv_right_top
		horizontal == HorizontalAlign.RIGHT && vertical == VerticalAlign.MIDDLE -> R.id.custom_message_tv_right_middle
		horizontal == HorizontalAlign.RIGHT && vertical == VerticalAlign.BOTTOM -> R.id.custom_message_tv_right_bottom
		else -> null
	}

	/**
	 * Updates the caller's list in place (the caller passes a copy of the state's list). A message at an already used horizontal/vertical slot
	 * is replaced: the updated copy is appended, then the old entry removed, so it moves to the
	 * end. Returns true when every message text is blank, which includes an empty list.
	 */
	private fun updateCustomMessageList(list: MutableList<CustomUiMessage>, message: UICustomMessage): Boolean {
		// Messages are keyed by their alignment pair, so each of the nine slots holds at most one
		// message.
		val existingCustomUiMessage: CustomUiMessage? = list.firstOrNull { it.hAlign == message.horizontal && it.vAlign == message.vertical }
		if (existingCustomUiMessage != null) {
			list.add(existingCustomUiMessage.copy(
					text = message.text,
					size = message.size)
			)
			list.remove(existingCustomUiMessage)
		} else {
			list.add(CustomUiMessage(
					hAlign = message.horizontal,
					vAlign = message.vertical,
					id = getIdFromHV(message.horizontal, message.vertical),
					text = message.text,
					size = message.size)
				)
		}

		// For example, messages with texts "  " and "Hold still" give false, and a list holding
		// only blank texts gives true.
		return list.all { it.text.isBlank() }
	}
}
