package com.welnolin.idcheckio.sdk.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.welnolin.idcheckio.sdk.R;
import com.welnolin.idcheckio.sdk.bean.CISContext;
import com.welnolin.idcheckio.sdk.bean.CaptureParams;
import com.welnolin.idcheckio.sdk.bean.DocumentType;
import com.welnolin.idcheckio.sdk.bean.ICisListener;
import com.welnolin.idcheckio.sdk.bean.Orientation;
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction;
import com.welnolin.idcheckio.sdk.interfaces.cis.CISType;
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;
import com.welnolin.idcheckio.sdk.interfaces.result.ImageResult;
import com.welnolin.idcheckio.sdk.manager.CisManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.gateway.GatewayServer;

/**
 * S8: IdcheckioView.startOnline, CisManager against the gateway stand-in. The licence module always
 * refuses here, so the tests begin behind the check (SdkTestState, reflection, test code only). The
 * capture itself needs the camera, which this branch's stand-ins do not give yet: its end is taken
 * where SdkManager.onSdkEnd hands the result over, CisManager.sendResult.
 */
@RunWith(RobolectricTestRunner.class)
public class IdcheckioOnlineCaptureTest {

    private FragmentActivity activity;
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        SdkTestState.reset();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SdkTestState.activatedBehindLicenceCheck(activity);
        gateway = SdkTestState.gateway(activity);
        Idcheckio.setExternalCredentials(SdkTestState.KEY, SdkTestState.REALM);
    }

    @Test
    public void startOnlineCreatesTheFolderAndTheCapturedImagesComeBackWithTheirUids() throws Exception {
        List<IdcheckioInteraction> events = new ArrayList<>();
        IdcheckioView view = new IdcheckioView.Builder().docType(DocumentType.ID).orientation(Orientation.PORTRAIT)
                .listener((interaction, data) -> events.add(interaction)).build();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, view).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the view is laid out
        view.registerInteraction(IdcheckioInteraction.UPDATE_CAMERA_LIST, null);
        CISContext context = new CISContext(null, null, null, CISType.ID);
        int calls = gateway.transcript().size();
        view.startOnline(context);
        SdkTestState.await(() -> events.contains(IdcheckioInteraction.UPDATE_CAMERA_LIST));

        // Signed in and the folder made before the capture started.
        String folderUid = context.getFolderUid();
        assertNotNull(gateway.folder(folderUid));
        assertEquals(List.of("POST auth/protocol/openid-connect/token", "POST cis/v1/test-realm/file"),
                gateway.transcript().subList(calls, calls + 2));
        view.stop(true);

        // The captured sides, sent into the folder the view created.
        calls = gateway.transcript().size();
        List<Object> outcome = new ArrayList<>();
        CisManager cisManager = ready(new CISContext(folderUid, null, null, CISType.ID), outcome);
        IdcheckioResult captured = new IdcheckioResult();
        captured.getImages().add(image(SdkTestState.jpeg(activity, "recto.jpg", 64, 40)));
        captured.getImages().add(image(SdkTestState.jpeg(activity, "verso.jpg", 64, 40)));
        cisManager.sendResult(captured);
        SdkTestState.await(() -> outcome.size() > 1);

        assertEquals(IdcheckioInteraction.RESULT, outcome.get(1));
        IdcheckioResult result = (IdcheckioResult) outcome.get(2);
        JsonObject document = gateway.folder(folderUid).getAsJsonArray("documents").get(0).getAsJsonObject();
        assertEquals(folderUid, result.getFolderUid());
        assertEquals(document.get("uid").getAsString(), result.getDocumentUid());
        assertEquals("ID 2 true", document.get("type").getAsString() + " " + document.get("images") + " " + document.get("checked"));
        assertEquals(List.of("POST auth/protocol/openid-connect/token", "POST cis/v1/test-realm/document",
                "POST cis/v1/test-realm/document/" + result.getDocumentUid() + "/check",
                "GET cis/v1/test-realm/task/" + result.getTaskUid(), "GET cis/v1/test-realm/task/" + result.getTaskUid()),
                gateway.transcript().subList(calls, gateway.transcript().size()));
    }

    @Test
    public void signInUploadAndCheckFailuresEndInAnError() throws Exception {
        List<Object> outcome = new ArrayList<>();
        SdkTestState.set("realm", null); // no setExternalCredentials
        ready(new CISContext(), outcome);
        assertEquals(IdcheckioError.ONLINE_ERROR, ((ErrorMsg) outcome.get(1)).getType());

        outcome.clear();
        Idcheckio.setExternalCredentials("wrong-key", SdkTestState.REALM);
        ready(new CISContext(), outcome);
        SdkTestState.await(() -> !outcome.isEmpty());
        assertEquals(List.of(IdcheckioInteraction.ERROR, new ErrorMsg(IdcheckioError.ONLINE_ERROR, 401, null)), outcome);

        // A side that is not a picture: the check task fails.
        outcome.clear();
        Idcheckio.setExternalCredentials(SdkTestState.KEY, SdkTestState.REALM);
        CisManager cisManager = ready(new CISContext(), outcome);
        SdkTestState.await(() -> !outcome.isEmpty());
        File notAPicture = new File(activity.getCacheDir(), "side.jpg");
        try (FileOutputStream out = new FileOutputStream(notAPicture)) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        IdcheckioResult captured = new IdcheckioResult();
        captured.getImages().add(image(notAPicture));
        outcome.clear();
        cisManager.sendResult(captured);
        SdkTestState.await(() -> !outcome.isEmpty());
        assertEquals(IdcheckioInteraction.ERROR, outcome.get(0));
        assertEquals(IdcheckioError.ONLINE_ERROR, ((ErrorMsg) outcome.get(1)).getType());

        // No gateway: no connection.
        outcome.clear();
        gateway.stop();
        try {
            ready(new CISContext(), outcome);
            SdkTestState.await(() -> !outcome.isEmpty());
        } finally {
            gateway.start();
        }
        assertEquals(List.of(IdcheckioInteraction.ERROR, new ErrorMsg(IdcheckioError.NO_INTERNET_ACCESS, -1,
                activity.getString(R.string.idcheckio_sdk_error_no_internet_access))), outcome);
    }

    /**
     * A CisManager activated for an ID capture, as IdcheckioView.doStartOnline makes it; returns once
     * onCisReady came ("ready" in outcome) or the sign-in ended in an interaction (interaction and
     * data in outcome).
     */
    private CisManager ready(CISContext context, List<Object> outcome) throws InterruptedException {
        CisManager cisManager = new CisManager(activity, context, null, null);
        cisManager.setInteractionListener((interaction, data) -> {
            outcome.add(interaction);
            outcome.add(data);
        });
        CaptureParams params = new CaptureParams();
        params.setDocumentType(DocumentType.ID);
        cisManager.activate(params, new ICisListener() {
            @Override public void onCisReady(CaptureParams captureParams) { outcome.add("ready"); }
            @Override public void onDocumentCreatedForEmrtd() {}
            @Override public void onEnd(IdcheckioResult idcheckioResult) {}
            @Override public void onFatalError() {}
            @Override public void onStartButtonClick() {}
            @Override public void onStartEmrtd(CaptureParams captureParams) {}
        });
        SdkTestState.await(() -> !outcome.isEmpty());
        return cisManager;
    }

    private static ImageResult image(File file) {
        ImageResult image = new ImageResult();
        image.setCropped(file.getAbsolutePath());
        return image;
    }
}
