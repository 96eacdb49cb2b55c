/*
 * Runs every CIS call against a local gateway over HTTP and checks what each reports through the
 * CISInterface callbacks, which this class implements itself. Both callbacks append to one flat
 * list: a success adds kind, payload and message, and a failure adds the marker "failed", kind and
 * error. The helpers call and failure clear that list, start one call, wait until something
 * arrives and read it back by position, so calls must run one at a time. The first test chains the
 * calls, each using uids from earlier responses. The second checks how refusal and a lost
 * connection are mapped to ErrorMsg values.
 */
package com.welnolin.idcheckio.sdk.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonParser;
import com.welnolin.idcheckio.gateway.model.request.DeviceCapabilities;
import com.welnolin.idcheckio.gateway.model.request.document.DocumentRequest;
import com.welnolin.idcheckio.gateway.model.request.document.EmrtdOptions;
import com.welnolin.idcheckio.gateway.model.request.document.Image;
import com.welnolin.idcheckio.gateway.model.request.document.UpdateDocumentRequest;
import com.welnolin.idcheckio.gateway.model.response.DocumentResponse;
import com.welnolin.idcheckio.gateway.model.response.EmrtdStatus;
import com.welnolin.idcheckio.gateway.model.response.GatewayResponse;
import com.welnolin.idcheckio.gateway.model.response.TaskResponse;
import com.welnolin.idcheckio.gateway.model.response.TaskStatus;
import com.welnolin.idcheckio.sdk.R;
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError;
import com.welnolin.idcheckio.sdk.interfaces.cis.CISEnum;
import com.welnolin.idcheckio.sdk.interfaces.cis.CISInterface;
import com.welnolin.idcheckio.sdk.interfaces.cis.CISType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import stubs.gateway.GatewayServer;

/**
 * Each CIS call against the gateway stand-in, reported to CISInterface. Begins behind the
 * licence check (SdkTestState, test code only), as CIS needs the SDK's components.
 */
@RunWith(RobolectricTestRunner.class)
public class CisCallsTest implements CISInterface {

    /**
     * The same realm serves the token request and every call.
     */
    private static final String REALM = SdkTestState.REALM;
    /**
     * The last call's callback arguments in order, cleared before each call; index 0 is the kind
     * or the "failed" marker.
     */
    private final List<Object> reported = new ArrayList<>();
    private FragmentActivity activity;
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        // Reset comes before building and activating the activity, so each test starts from the
        // same SDK state.
        SdkTestState.reset();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // CIS needs the SDK's components, so the SDK is activated here, past the licence check.
        SdkTestState.activatedBehindLicenceCheck(activity);
        gateway = SdkTestState.gateway(activity);
    }

    @Test
    public void eachCallReportsItsPayload() throws Exception {
        // One token, fetched once and reused for every call in this test.
        String token = token();
        // The cast states which payload type a CREATE_FOLDER success carries; any other type fails
        // with ClassCastException.
        GatewayResponse folder = (GatewayResponse) call(CISEnum.CREATE_FOLDER, cb -> CIS.INSTANCE.createFolder(token, REALM, cb, activity));
        String folderUid = folder.getFolderUid();
        // Checked on the gateway side: the folder must exist there under the reported uid.
        assertNotNull(gateway.folder(folderUid));

        // The same bytes serve as the attachment and, Base64-encoded, as the document's recto
        // image below.
        byte[] jpeg = Files.readAllBytes(SdkTestState.jpeg(activity, "side.jpg", 64, 40).toPath());
        GatewayResponse attachment = (GatewayResponse) call(CISEnum.ADD_ATTACHMENT,
                cb -> CIS.INSTANCE.addAttachment(token, REALM, folderUid, cb, jpeg, "side.jpg", activity, "my-tag"));
        // Index 2 is the success message; for an attachment it carries back the tag passed as the
        // last argument.
        assertEquals("my-tag", reported.get(2));
        assertNotNull(attachment.getTaskUid());

        DocumentRequest request = new DocumentRequest(CISType.ID,
                List.of(new Image(Base64.getEncoder().encodeToString(jpeg), Image.DocumentPartEnum.RECTO, null)), true,
                new DeviceCapabilities("model", "sdk", "os", true), new EmrtdOptions(true, true));
        DocumentResponse document = (DocumentResponse) call(CISEnum.CREATE_DOCUMENT,
                cb -> CIS.INSTANCE.createDocument(token, REALM, folderUid, request, cb, activity));
        String documentUid = document.getDocumentUid();
        // Joined into one string so a single assert shows both values on failure, for example "F1
        // AVAILABLE" for folder F1.
        assertEquals(folderUid + " " + EmrtdStatus.AVAILABLE, document.getFolderUid() + " " + document.getEmrtdStatus());

        GatewayResponse check = (GatewayResponse) call(CISEnum.CHECK_DOCUMENT,
                cb -> CIS.INSTANCE.checkDocument(token, REALM, documentUid, cb, activity));
        // The task uid comes from the check response, so this fetches the task that the check
        // started.
        TaskResponse task = (TaskResponse) call(CISEnum.GET_TASK,
                cb -> CIS.INSTANCE.getTask(token, REALM, check.getTaskUid(), 1, cb, activity));
        // The task should still be STARTED and be handling the document created above.
        assertEquals(TaskStatus.STARTED + " " + documentUid, task.getStatus() + " " + task.getHandledUid());

        GatewayResponse emrtd = (GatewayResponse) call(CISEnum.START_EMRTD,
                cb -> CIS.INSTANCE.startEmrtd(token, REALM, documentUid, cb, activity));
        assertNotNull(emrtd.getToken());
        // A successful update reports a null payload, which call returns as it is.
        assertNull(call(CISEnum.UPDATE_DOCUMENT,
                cb -> CIS.INSTANCE.updateDocument(token, REALM, documentUid, new UpdateDocumentRequest(true), cb, activity)));
        // The test expects the attachment at index 0 of the folder's documents and the created
        // document at index 1; after the update, nfcAuthorized must read true.
        assertEquals("true", gateway.folder(folderUid).getAsJsonArray("documents").get(1) // after the attachment
               .getAsJsonObject().get("nfcAuthorized").toString());

        // No folder given: the liveness joins the reference document's.
        GatewayResponse liveness = (GatewayResponse) call(CISEnum.START_LIVENESS,
                cb -> CIS.INSTANCE.startLiveness(token, REALM, true, documentUid, null, cb, activity));
        // No folder uid was passed, so the folder reported must be the reference document's.
        assertEquals(folderUid, liveness.getFolderUid());
        assertNotNull(liveness.getToken());
    }

    @Test
    public void serverErrorsAndNoConnectionAreMappedToErrorMsgs() throws Exception {
        // Each call uses a token the gateway never issued, so every one of them is refused.
        List<Consumer<CISInterface>> calls = List.of(
                cb -> CIS.INSTANCE.createFolder("not-issued", REALM, cb, activity),
                cb -> CIS.INSTANCE.addAttachment("not-issued", REALM, "F", cb, new byte[] {1}, "a.jpg", activity, null),
                cb -> CIS.INSTANCE.createDocument("not-issued", REALM, "F", new DocumentRequest(null, List.of(), null, null, null), cb, activity),
                cb -> CIS.INSTANCE.checkDocument("not-issued", REALM, "D", cb, activity),
                cb -> CIS.INSTANCE.getTask("not-issued", REALM, "T", 1, cb, activity),
                cb -> CIS.INSTANCE.startEmrtd("not-issued", REALM, "D", cb, activity),
                cb -> CIS.INSTANCE.updateDocument("not-issued", REALM, "D", new UpdateDocumentRequest(false), cb, activity),
                cb -> CIS.INSTANCE.startLiveness("not-issued", REALM, true, "D", "F", cb, activity));
        // Aligned by index with calls: the kind each failure must report. Adding a call means
        // adding its kind at the same position.
        CISEnum[] expected = {CISEnum.CREATE_FOLDER, CISEnum.ADD_ATTACHMENT, CISEnum.CREATE_DOCUMENT,
                CISEnum.CHECK_DOCUMENT, CISEnum.GET_TASK, CISEnum.START_EMRTD, CISEnum.UPDATE_DOCUMENT, CISEnum.START_LIVENESS};
        for (int i = 0; i < calls.size(); i++) {
            // A refused token maps to ONLINE_ERROR with HTTP status 401 and a null message.
            assertEquals(List.of(expected[i], new ErrorMsg(IdcheckioError.ONLINE_ERROR, 401, null)), failure(calls.get(i)));
        }

        // With the gateway down, the status is -1 and the message is the app's no-internet string.
        ErrorMsg noConnection = new ErrorMsg(IdcheckioError.NO_INTERNET_ACCESS, -1,
                activity.getString(R.string.idcheckio_sdk_error_no_internet_access));
        gateway.stop();
        try {
            for (int i = 0; i < calls.size(); i++) {
                assertEquals(List.of(expected[i], noConnection), failure(calls.get(i)));
            }
        } finally {
            // In finally, so the gateway runs again even when an assertion above fails.
            gateway.start();
        }
    }

    /** Runs one call; returns the payload it reported as a success of the expected kind. */
    private Object call(CISEnum kind, Consumer<CISInterface> call) throws InterruptedException {
        // Clearing first means every entry read below belongs to this call alone.
        reported.clear();
        call.accept(this);
        // The callbacks arrive asynchronously, so this blocks until the first entries appear.
        SdkTestState.await(() -> !reported.isEmpty());
        // A failure puts "failed" at index 0, so this assert also rejects any failure.
        assertEquals(kind, reported.get(0));
        return reported.get(1);
    }

    /** Runs one call; returns what it reported as a failure. */
    private List<Object> failure(Consumer<CISInterface> call) throws InterruptedException {
        reported.clear();
        call.accept(this);
        SdkTestState.await(() -> !reported.isEmpty());
        // Drops the "failed" marker and returns kind and error. The list is a view on reported, so
        // it must be used before the next call clears it.
        return reported.subList(1, reported.size());
    }

    @Override
    public void onCISSuccess(CISEnum cise, Object result, String message) {
        // Arrays.asList, not List.of, because result and message can be null (as after an update),
        // and List.of throws on a null element.
        reported.addAll(java.util.Arrays.asList(cise, result, message));
    }

    @Override
    public void onCISFailed(CISEnum cise, ErrorMsg error) {
        // The string marker at index 0 tells failures apart from successes, whose index 0 is a
        // CISEnum.
        reported.addAll(List.of("failed", cise, error));
    }

    /** A bearer token from the gateway's token route, as a client of the realm gets it. */
    private String token() throws Exception {
        // The path is appended straight to the gateway's url(), which must therefore end with a
        // slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(gateway.url() + "auth/protocol/openid-connect/token").openConnection();
        // Enabling output makes getOutputStream send the request as a POST carrying this body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // Values are joined without URL encoding, so REALM and KEY must hold no & or = or
            // other characters that would need it.
            out.write(("client_id=" + REALM + "&client_secret=" + SdkTestState.KEY + "&grant_type=client_credentials")
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            // Takes access_token from the JSON reply; a non-2xx status makes getInputStream throw
            // an IOException instead.
            return JsonParser.parseReader(in).getAsJsonObject().get("access_token").getAsString();
        }
    }
}
