/*
 * Checks Idcheckio.analyze on picture files given by Uri. Offline, the sides come back in the
 * result with their files' bytes, while a request that needs a capture or an unreadable picture
 * ends in ERROR; online, the side is uploaded and the result carries the gateway's uids. Every
 * call reports through record, which appends the interaction and then its data to outcome, so
 * index 0 is the interaction and index 1 its data until outcome is cleared. setUp activates the
 * SDK behind the licence check for both tests.
 */
package com.welnolin.idcheckio.sdk.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.welnolin.idcheckio.sdk.bean.CISContext;
import com.welnolin.idcheckio.sdk.bean.CaptureParams;
import com.welnolin.idcheckio.sdk.bean.DocumentType;
import com.welnolin.idcheckio.sdk.bean.EnumParameters;
import com.welnolin.idcheckio.sdk.bean.IntegrityCheck;
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction;
import com.welnolin.idcheckio.sdk.interfaces.ImageStatus;
import com.welnolin.idcheckio.sdk.interfaces.cis.CISType;
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.gateway.GatewayServer;

/**
 * Idcheckio.analyze, offline on the stand-in engine's SdkSyncApi, online through CisManager and
 * the gateway stand-in. Begins behind the licence check (SdkTestState, test code only).
 */
@RunWith(RobolectricTestRunner.class)
public class IdcheckioAnalyzeTest {

    /**
     * Pairs of interaction then data, appended by record.
     */
    private final List<Object> outcome = new ArrayList<>();
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        SdkTestState.reset();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SdkTestState.activatedBehindLicenceCheck(activity);
    }

    @Test
    public void offlineTheSidesComeBackAnalysedAndWhatNeedsACaptureIsRefused() throws Exception {
        // Recto 64 wide by 40 high, verso 40 by 64; both are written by SdkTestState in the
        // activity's files.
        File recto = SdkTestState.jpeg(activity, "recto.jpg", 64, 40);
        File verso = SdkTestState.jpeg(activity, "verso.jpg", 40, 64);
        // Offline: false and no CISContext, where the online test passes true and a context. No
        // await follows, so the listener has been called by the time analyze returns.
        Idcheckio.analyze(activity, params(new IntegrityCheck(false)), Uri.fromFile(recto), Uri.fromFile(verso),
                this::record, false, null);

        assertEquals(IdcheckioInteraction.RESULT, outcome.get(0));
        IdcheckioResult result = (IdcheckioResult) outcome.get(1);
        assertEquals(2, result.getImages().size());
        // The recto's cropped image and the verso's source image are byte-for-byte the files that
        // were given.
        assertArrayEquals(Files.readAllBytes(recto.toPath()), Files.readAllBytes(new File(result.getImages().get(0).getCropped()).toPath()));
        assertArrayEquals(Files.readAllBytes(verso.toPath()), Files.readAllBytes(new File(result.getImages().get(1).getSource()).toPath()));
        // The verso's quality is reported as not verified.
        assertEquals(ImageStatus.QUALITY_NOT_VERIFIED, result.getImages().get(1).getImageStatus());
        // No gateway was used, so the result has no folder uid.
        assertNull(result.getFolderUid());

        // Reading the chip needs a capture: refused before any analysis.
        outcome.clear();
        // Integrity check true, no verso, null for the flag; the refusal comes back as
        // INCOMPATIBLE_PARAMETERS.
        Idcheckio.analyze(activity, params(new IntegrityCheck(true)), Uri.fromFile(recto), null, this::record, null, null);
        assertEquals(IdcheckioInteraction.ERROR, outcome.get(0));
        assertEquals(IdcheckioError.INCOMPATIBLE_PARAMETERS, ((ErrorMsg) outcome.get(1)).getType());

        // A picture the engine cannot read (an empty file): the caller gets an ERROR.
        outcome.clear();
        // A zero-byte file in the cache directory.
        File empty = new File(activity.getCacheDir(), "empty.jpg");
        Files.write(empty.toPath(), new byte[0]);
        Idcheckio.analyze(activity, params(new IntegrityCheck(false)), Uri.fromFile(empty), null, this::record, false, null);
        assertEquals(IdcheckioInteraction.ERROR, outcome.get(0));
        assertEquals(IdcheckioError.INTERNAL_ERROR, ((ErrorMsg) outcome.get(1)).getType());
    }

    @Test
    public void onlineTheAnalysedSidesAreUploadedAndComeBackWithTheirUids() throws Exception {
        // The gateway and the credentials are set before analyze, which signs in with them.
        GatewayServer gateway = SdkTestState.gateway(activity);
        Idcheckio.setExternalCredentials(SdkTestState.KEY, SdkTestState.REALM);
        File recto = SdkTestState.jpeg(activity, "recto.jpg", 64, 40);
        // The gateway first answers a task status this SDK does not know: the task is followed on.
        gateway.answerNextTaskRead("IN_REVIEW");
        // Online, the answer comes later, so the test waits for outcome to fill.
        Idcheckio.analyze(activity, params(new IntegrityCheck(false)), Uri.fromFile(recto), null, this::record, true,
                new CISContext(null, null, null, CISType.ID));
        SdkTestState.await(() -> !outcome.isEmpty());

        assertEquals(IdcheckioInteraction.RESULT, outcome.get(0));
        IdcheckioResult result = (IdcheckioResult) outcome.get(1);
        JsonObject document = gateway.folder(result.getFolderUid()).getAsJsonArray("documents").get(0).getAsJsonObject();
        assertEquals(document.get("uid").getAsString(), result.getDocumentUid());
        // Type, image count and checked are joined so that one assertion shows all three; a single
        // side gives one image.
        assertEquals("ID 1 true", document.get("type").getAsString() + " " + document.get("images") + " " + document.get("checked"));
        assertEquals(1, result.getImages().size());
    }

    /**
     * An ID request with a single parameter, the integrity check given.
     */
    private static CaptureParams params(IntegrityCheck integrityCheck) {
        CaptureParams params = new CaptureParams();
        params.setDocumentType(DocumentType.ID);
        params.addParameters(EnumParameters.INTEGRITY_CHECK, integrityCheck);
        return params;
    }

    /**
     * Keeps each callback as two entries: the interaction at an even index, its data right after.
     */
    private void record(IdcheckioInteraction interaction, Object data) {
        outcome.add(interaction);
        outcome.add(data);
    }
}
