/*
 * Drives SdkViewModel by dispatching SdkAction values, then checks the state it publishes through
 * its live data and getState, and the commands it runs. setUp replaces six entries of the view
 * model's command list with lambdas that only record the command name. Each test can therefore
 * assert both the visible state and the exact order of commands. The tests cover the torch button,
 * the confirm and verso popups, tutorial paging and skipping, and custom message slots.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import com.welnolin.idcheckio.sdk.R;
import com.welnolin.idcheckio.sdk.bean.Data;
import com.welnolin.idcheckio.sdk.bean.PopupView;
import com.welnolin.idcheckio.sdk.bean.Theme;
import com.welnolin.idcheckio.sdk.module.ui.command.EnumCommand;
import com.welnolin.idcheckio.sdk.module.ui.command.EnumCommandInternal;
import com.welnolin.idcheckio.sdk.module.ui.command.IEnumCommand;
import com.welnolin.idcheckio.sdk.service.view.Tutorial;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ConfirmRequest;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UICustomMessage;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.ProcessingResult;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.SmartCropResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The reducer rules of SdkViewModel that the capture screen shows. */
@RunWith(RobolectricTestRunner.class)
public class SdkViewModelTest {

    /**
     * JUnit builds a new test instance for each test method, so every test starts with a fresh
     * view model and an empty command record.
     */
    private final SdkViewModel viewModel = new SdkViewModel();
    /**
     * Names of the commands the view model ran, appended in run order by the lambdas registered in
     * setUp.
     */
    private final List<String> commandsRun = new ArrayList<>();

    @Before
    public void setUp() {
        viewModel.setTheme(new Theme(Color.BLACK, Color.WHITE, Color.WHITE, Color.BLUE));
        IEnumCommand[] commands = {EnumCommand.StartFlash, EnumCommand.StopFlash, EnumCommand.AcceptResults,
                EnumCommand.ScanVerso, EnumCommand.SkipVerso, EnumCommandInternal.SkipTutorial};
        for (IEnumCommand command : commands) {
            // Each lambda captures its own loop variable, so it records that command's toString,
            // for example StartFlash.
            viewModel.getCommandList().put(command, () -> commandsRun.add(command.toString()));
        }
    }

    @Test
    public void flashButtonSwitchesTheTorchAndAShownFlashKeepsItOn() {
        viewModel.dispatch(SdkAction.ShowFlash.INSTANCE);
        viewModel.dispatch(SdkAction.SwitchFlash.INSTANCE);
        assertTrue(viewModel.getTorchLiveData().getValue().isFlashDisplayed() && viewModel.getTorchLiveData().getValue().isFlashPressed());
        // Pressed survives hiding and showing: the switch below turns it off, which shows it was
        // still on.
        viewModel.dispatch(SdkAction.HideFlash.INSTANCE);
        viewModel.dispatch(SdkAction.ShowFlash.INSTANCE);
        viewModel.dispatch(SdkAction.SwitchFlash.INSTANCE);
        assertFalse(viewModel.getTorchLiveData().getValue().isFlashPressed());
        // Five dispatches record four commands, alternating start and stop in this order.
        assertEquals(Arrays.asList("StartFlash", "StopFlash", "StartFlash", "StopFlash"), commandsRun);
    }

    @Test
    public void confirmAndVersoPopupsRunTheirCommands() {
        // A default ConfirmRequest skips the popup entirely: nothing is displayed and
        // AcceptResults runs directly.
        viewModel.dispatch(new SdkAction.ShowConfirmPopup(new Data(ConfirmRequest.getDefaultInstance()), RuntimeEnvironment.getApplication()));
        assertFalse(viewModel.getDataViewLiveData().getValue().isPopupDisplayed());
        assertEquals(Arrays.asList("AcceptResults"), commandsRun);

        // A GLARE image status in the crop result opens the crop view popup instead, titled with
        // the glare status text.
        viewModel.dispatch(new SdkAction.ShowConfirmPopup(new Data(ConfirmRequest.newBuilder().setData(ProcessingResult.newBuilder()
                .setCropResult(SmartCropResult.newBuilder().setImageStatus(SmartCropResult.ImageStatus.GLARE))).build()), RuntimeEnvironment.getApplication()));
        PopupView popup = viewModel.getDataViewLiveData().getValue().getPopupView();
        assertTrue(viewModel.getDataViewLiveData().getValue().isPopupDisplayed());
        assertEquals(R.layout.idcheckio_sdk_crop_view, popup.getPopupId());
        assertEquals(R.string.idcheckio_sdk_status_glare, field(popup, R.id.idcheckio_sdk_popup_title).getValue());
        // The popup's ok action is itself an SdkAction; dispatching it closes the popup and
        // records the second AcceptResults.
        viewModel.dispatch(popup.getOkButtonAction());
        assertFalse(viewModel.getDataViewLiveData().getValue().isPopupDisplayed());

        // With true the decline button is GONE, yet the popup still carries a ko action, which is
        // dispatched below.
        viewModel.dispatch(new SdkAction.ShowSide2Popup(true, RuntimeEnvironment.getApplication()));
        popup = viewModel.getDataViewLiveData().getValue().getPopupView();
        assertEquals(View.GONE, field(popup, R.id.idcheckio_sdk_button_decline).getVisibility());
        viewModel.dispatch(popup.getOkButtonAction());
        viewModel.dispatch(popup.getKoButtonAction());
        // Trace: the default confirm gives AcceptResults, ok on the glare popup gives the second
        // one, ok on the verso popup gives ScanVerso and ko gives SkipVerso.
        assertEquals(Arrays.asList("AcceptResults", "AcceptResults", "ScanVerso", "SkipVerso"), commandsRun);
    }

    @Test
    public void tutorialPagesButtonAndSkipFollowItsSteps() {
        // This key opens no liveness tutorial, and SkipTutorial runs straight away.
        viewModel.dispatch(new SdkAction.ShowTutorial("unknown+motion-error-no-face"));
        assertFalse(viewModel.getTutorialLiveData().getValue().isLivenessTutorialDisplayed());
        assertEquals(Arrays.asList("SkipTutorial"), commandsRun);

        // liveness-v2 yields three pages, Face, Colors and Smile; two NextPage dispatches move
        // from page 0 to page 2, the last one.
        viewModel.dispatch(new SdkAction.ShowTutorial("liveness-v2"));
        viewModel.dispatch(SdkAction.NextPage.INSTANCE);
        viewModel.dispatch(SdkAction.NextPage.INSTANCE);
        assertEquals(Arrays.asList(Tutorial.Face.INSTANCE, Tutorial.Colors.INSTANCE, Tutorial.Smile.INSTANCE), viewModel.getState().getTutorialState().getArrayTutorial());
        assertEquals(2, viewModel.getState().getTutorialState().getActualPage());
        // On the last page the next button hides the tutorial and shows the start label instead of
        // moving on.
        assertEquals(SdkAction.HideTutorial.INSTANCE, viewModel.getState().getTutorialState().getNextButtonAction());
        assertEquals(R.string.idcheckio_sdk_tutorial_start, viewModel.getState().getTutorialState().getNextButtonText());

        // Tips after a tutorial without tips open first, in the bottom sheet.
        viewModel.dispatch(new SdkAction.ShowTutorial("motion+motion-error-too-fast"));
        // Unlike the first key, this one records no second SkipTutorial, and the sheet opens with
        // its skip button hidden.
        assertTrue(viewModel.getState().getTutorialState().isBottomSheetDisplayed());
        assertFalse(viewModel.getState().getTutorialState().isLivenessTutorialDisplayed());
        assertTrue(viewModel.getState().getTutorialState().isSkipButtonHidden());
        assertEquals(Arrays.asList("SkipTutorial"), commandsRun);
    }

    @Test
    public void customMessagesReplaceTheirSlotAndBlankOnesHideTheLayout() {
        viewModel.dispatch(new SdkAction.CustomMessage(customMessage("Look up", UICustomMessage.VerticalAlign.TOP)));
        viewModel.dispatch(new SdkAction.CustomMessage(customMessage("Smile", UICustomMessage.VerticalAlign.BOTTOM)));
        viewModel.dispatch(new SdkAction.CustomMessage(customMessage("Look down", UICustomMessage.VerticalAlign.TOP)));
        // Two TOP messages share one slot, so three dispatches leave two entries and the newer TOP
        // text replaces the older one.
        assertEquals(2, viewModel.getState().getCustomUiMessageState().getMessageList().size());
        // The replaced TOP entry now sits at index 1, after the BOTTOM one, so a replacement goes
        // to the end of the list.
        assertEquals(Integer.valueOf(R.id.custom_message_tv_center_top), viewModel.getState().getCustomUiMessageState().getMessageList().get(1).getId());
        assertEquals("Look down", viewModel.getState().getCustomUiMessageState().getMessageList().get(1).getText());
        assertTrue(viewModel.getCustomUiMessageLiveData().getValue().isCustomUiMessageLayoutDisplayed());

        // Empty text and a single space both count as blank; once both slots are blank the layout
        // is hidden.
        viewModel.dispatch(new SdkAction.CustomMessage(customMessage("", UICustomMessage.VerticalAlign.TOP)));
        viewModel.dispatch(new SdkAction.CustomMessage(customMessage(" ", UICustomMessage.VerticalAlign.BOTTOM)));
        assertFalse(viewModel.getCustomUiMessageLiveData().getValue().isCustomUiMessageLayoutDisplayed());
    }

    private static UICustomMessage customMessage(String text, UICustomMessage.VerticalAlign vertical) {
        // Horizontal alignment is always CENTER, so the slot depends only on the vertical
        // alignment passed in.
        return UICustomMessage.newBuilder().setText(text).setHorizontal(UICustomMessage.HorizontalAlign.CENTER).setVertical(vertical).build();
    }

    private static PopupView.Field field(PopupView popup, int id) {
        for (PopupView.Field field : popup.getFieldList()) {
            if (field.getId() == id) {
                return field;
            }
        }
        // A missing field fails the test with its id rather than letting a null reach the
        // assertion.
        throw new AssertionError("no field " + id);
    }
}
