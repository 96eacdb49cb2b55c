package com.welnolin.idcheckio.sdk.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.welnolin.idcheckio.sdk.R;
import com.welnolin.idcheckio.sdk.bean.CISContext;
import com.welnolin.idcheckio.sdk.bean.DocumentType;
import com.welnolin.idcheckio.sdk.bean.Forceable;
import com.welnolin.idcheckio.sdk.bean.Orientation;
import com.welnolin.idcheckio.sdk.component.CaptureKit.Caller;
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction;
import com.welnolin.idcheckio.sdk.interfaces.InitStatus;
import com.welnolin.idcheckio.sdk.interfaces.cis.CISType;
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.device.ShadowCameraDevice;
import stubs.device.ShadowPreviewDisplay;
import stubs.gateway.GatewayServer;

/**
 * An online capture as a caller runs it: IdcheckioView.startOnline signs in and creates the
 * folder on the gateway stand-in, the user captures both sides (camera and engine stand-ins), and
 * CisManager creates the document, has it checked and polls the task until RESULT with the uids.
 * The licence module always refuses here, so each run begins behind the check (SdkTestState,
 * reflection, test code only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraDevice.class, ShadowPreviewDisplay.class})
public class IdcheckioOnlineCaptureTest {

    private GatewayServer gateway;
    private CISContext context;

    @Test
    public void startOnlineCapturesAndEndsInResultWithTheUids() throws Exception {
        Caller caller = capture(CaptureKit.jpeg(), SdkTestState.KEY, null);

        assertEquals(List.of(IdcheckioInteraction.RESULT), caller.interactions);
        IdcheckioResult result = (IdcheckioResult) caller.last(IdcheckioInteraction.RESULT);
        JsonObject document = gateway.folder(result.getFolderUid()).getAsJsonArray("documents").get(0).getAsJsonObject();
        assertEquals(context.getFolderUid(), result.getFolderUid());
        assertEquals(document.get("uid").getAsString(), result.getDocumentUid());
        assertEquals(2, result.getImages().size());
        assertEquals("ID 2 true UNAVAILABLE", document.get("type").getAsString() + " " + document.get("images") + " "
                + document.get("checked") + " " + document.get("emrtdStatus").getAsString());
        List<String> calls = gateway.transcript();
        String realm = "cis/v1/" + SdkTestState.REALM + "/";
        assertEquals(List.of("POST auth/protocol/openid-connect/token", "POST " + realm + "file", "POST " + realm + "document",
                "POST " + realm + "document/" + result.getDocumentUid() + "/check"), calls.subList(calls.size() - 6, calls.size() - 2));
        assertEquals("GET " + realm + "task/" + result.getTaskUid(), calls.get(calls.size() - 1));
        CaptureKit.waitFor("engine stopped", () -> Idcheckio.getInitStatus() == InitStatus.WAITING_FOR_RESTART);
    }

    @Test
    public void noCredentialsAWrongKeyARefusedCheckOrNoGatewayEndInAnError() throws Exception {
        Caller caller = capture(CaptureKit.jpeg(), null, null);
        assertEquals(IdcheckioError.ONLINE_ERROR, ((ErrorMsg) caller.last(IdcheckioInteraction.ERROR)).getType());

        caller = capture(CaptureKit.jpeg(), "wrong-key", null);
        assertEquals(List.of(IdcheckioInteraction.ERROR), caller.interactions);
        assertEquals(new ErrorMsg(IdcheckioError.ONLINE_ERROR, 401, null), caller.last(IdcheckioInteraction.ERROR));

        // A camera whose pictures the gateway's check does not take for images: the task fails.
        caller = capture(new byte[] {1, 2, 3, 4}, SdkTestState.KEY, null);
        List<String> calls = gateway.transcript();
        assertEquals(List.of(IdcheckioInteraction.ERROR), caller.interactions);
        assertTrue(calls.get(calls.size() - 1), calls.get(calls.size() - 1).startsWith("GET cis/v1/" + SdkTestState.REALM + "/task/"));
        assertEquals(IdcheckioError.ONLINE_ERROR, ((ErrorMsg) caller.last(IdcheckioInteraction.ERROR)).getType());
        CaptureKit.waitFor("engine stopped", () -> Idcheckio.getInitStatus() == InitStatus.WAITING_FOR_RESTART);

        // The connection lost once the folder is made: the captured document cannot be sent.
        try {
            caller = capture(CaptureKit.jpeg(), SdkTestState.KEY, () -> gateway.stop());
        } finally {
            gateway.start();
        }
        assertEquals(List.of(IdcheckioInteraction.ERROR), caller.interactions);
        assertEquals(new ErrorMsg(IdcheckioError.NO_INTERNET_ACCESS, -1,
                RuntimeEnvironment.getApplication().getString(R.string.idcheckio_sdk_error_no_internet_access)),
                caller.last(IdcheckioInteraction.ERROR));
        CaptureKit.waitFor("engine stopped", () -> Idcheckio.getInitStatus() == InitStatus.WAITING_FOR_RESTART);
    }

    /**
     * An ID capture started online with the key {@code key} (none set when null) on a phone whose
     * camera shoots {@code picture}, the user accepting each popup, until RESULT or ERROR;
     * {@code onceFolderMade} runs when the folder exists.
     */
    private Caller capture(byte[] picture, String key, Runnable onceFolderMade) throws Exception {
        SdkTestState.reset();
        CaptureKit.phoneWithCamera(picture);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        SdkTestState.activatedBehindLicenceCheck(activity);
        gateway = SdkTestState.gateway(activity);
        SdkTestState.set("realm", null);
        if (key != null) {
            Idcheckio.setExternalCredentials(key, SdkTestState.REALM);
        }
        Caller caller = new Caller((interaction, data) -> { });
        IdcheckioView view = new IdcheckioView.Builder().docType(DocumentType.ID).orientation(Orientation.PORTRAIT)
                .scanBothSides(Forceable.FORCED).listener(caller).build();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, view).commitNow();
        context = new CISContext(null, null, null, CISType.ID);
        view.startOnline(context);
        if (onceFolderMade != null) {
            CaptureKit.waitFor("the folder", () -> context.getFolderUid() != null || !caller.interactions.isEmpty());
            onceFolderMade.run();
        }
        CaptureKit.acceptPopupsUntil(activity, "the end", () -> !caller.interactions.isEmpty());
        assertTrue(String.valueOf(caller.data), caller.interactions.size() == 1);
        return caller;
    }
}
