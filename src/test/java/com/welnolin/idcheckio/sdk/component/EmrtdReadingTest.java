/*
 * Drives an online ID capture with chip reading switched on through to its end, and checks how the
 * reading ends: a result with the uploaded document, or a typed error when NFC is switched off,
 * when the chip leaves the field or when a file is missing. setUp resets the SDK state and gives
 * the Robolectric phone a camera and enabled NFC. Each test builds a StandInChip and hands it to
 * read, which walks the user's path (capture, tutorial button, NfcManagerActivity) and returns the
 * data of the single RESULT or ERROR. The listener records only those ends into the shared ends
 * list, and read sets gateway for the assertions that follow.
 */
package com.welnolin.idcheckio.sdk.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.welnolin.idcheckio.sdk.R;
import com.welnolin.idcheckio.sdk.bean.CISContext;
import com.welnolin.idcheckio.sdk.bean.DocumentType;
import com.welnolin.idcheckio.sdk.bean.Orientation;
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction;
import com.welnolin.idcheckio.sdk.interfaces.cis.CISType;
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;
import com.welnolin.idcheckio.sdk.manager.NfcManagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.device.ShadowCameraDevice;
import stubs.device.ShadowPreviewDisplay;
import stubs.engine.StandInEngine;
import stubs.gateway.GatewayServer;
import stubs.nfc.StandInChip;

/**
 * An online capture with readEmrtd(true) (IdcheckioView.startOnline, camera and engine
 * stand-ins, gateway stand-in) whose document is created with emrtdStatus AVAILABLE; the user taps
 * the eMRTD tutorial's button and holds the chip (stubs.nfc.StandInChip) to the phone, read by the
 * engine stand-in through NfcManagerActivity, NfcModule and NfcService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraDevice.class, ShadowPreviewDisplay.class})
public class EmrtdReadingTest {

    // Text the chip carries; chipReadEndsInResult checks that the file read back ends with exactly
    // these characters, so every test's chip changes with it.
    private static final String MRZ = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<L898902C36UTO7408122F1204159ZE184226B<<<<<10";

    // Each entry is {interaction, data} for a RESULT or ERROR the view's listener saw; read
    // expects exactly one per run.
    private final List<Object[]> ends = new ArrayList<>();
    // Set afresh by every read call, so assertions made after read look at the gateway of that
    // run.
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        SdkTestState.reset();
        // A phone with a back camera and NFC, switched on.
        CaptureKit.phoneWithCamera(CaptureKit.jpeg());
        // The NFC feature is declared and the adapter switched on, so the reading path finds NFC
        // present and enabled; the NFC-disabled test later switches this same adapter off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    @Test
    public void chipReadEndsInResult() throws Exception {
        // The cast holds because read has already asserted that the end was RESULT.
        IdcheckioResult result = (IdcheckioResult) read(new StandInChip(MRZ), IdcheckioInteraction.RESULT);

        assertTrue(result.getSessionInfos().isEmpty());
        // The gateway keeps folders by uid; the first document in the result's folder is the one
        // this capture created, and its uid must match the result's.
        JsonObject document = gateway.folder(result.getFolderUid()).getAsJsonArray("documents").get(0).getAsJsonObject();
        assertEquals(document.get("uid").getAsString(), result.getDocumentUid());
        // Both fields are joined into one string so that a mismatch shows both; nfcAuthorized goes
        // through JsonElement.toString, so a JSON boolean true prints as true.
        assertEquals("AVAILABLE true", document.get("emrtdStatus").getAsString() + " " + document.get("nfcAuthorized"));
        // The engine keeps each file it read from the chip under its key; the one under 0x0101
        // must exist. endsWith allows stored bytes before the MRZ text.
        byte[] dg1 = StandInEngine.get().chipFiles().get(0x0101);
        assertNotNull(dg1);
        assertTrue(new String(dg1, StandardCharsets.US_ASCII).endsWith(MRZ));
    }

    @Test
    public void nfcSwitchedOffMidReadEndsInNfcDisabledError() throws Exception {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        // interruptAfter with 3 runs the given action part-way through the read, here switching
        // the adapter off, and the end must be NFC_DISABLED rather than any other error.
        ErrorMsg error = (ErrorMsg) read(new StandInChip(MRZ).interruptAfter(3, () -> shadowOf(adapter).setEnabled(false)), IdcheckioInteraction.ERROR);

        assertEquals(IdcheckioError.NFC_DISABLED, error.getType());
    }

    @Test
    public void chipLostMidReadEndsInChipDisappearedError() throws Exception {
        StandInChip chip = new StandInChip(MRZ);
        // Here the interruption, given 4 rather than 3, is the chip leaving the field, and the
        // error must be CHIP_DISAPPEARED.
        ErrorMsg error = (ErrorMsg) read(chip.interruptAfter(4, chip::leaveField), IdcheckioInteraction.ERROR);

        assertEquals(IdcheckioError.CHIP_DISAPPEARED, error.getType());
    }

    @Test
    public void chipTakenAwayWhileConnectingIsReadWhenHeldAgain() throws Exception {
        // leavesWhileConnecting makes the chip leave during the first connection; read then sees
        // leftWhileConnecting and expects the chip back in the field.
        StandInChip chip = new StandInChip(MRZ).leavesWhileConnecting();
        // Uncaught exceptions on any thread are collected here instead of passing to the previous
        // handler, so the test can assert that none occurred.
        List<Throwable> uncaught = new ArrayList<>(); // each of which ends an Android app
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            read(chip, IdcheckioInteraction.RESULT);
        } finally {
            // Restored in finally so that a failing read does not leave this handler installed for
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        // Two connections: the one lost while connecting and the one made after the chip is held
        // again.
        assertEquals(2, chip.connections());
        assertEquals(new ArrayList<>(), uncaught);
        // Only the chip held again is reported found.
        assertEquals(1, java.util.Collections.frequency(StandInEngine.get().transcript(), "in NFC NFCINITMESSAGE"));
    }

    @Test
    public void chipWithoutItsDataGroupEndsInSessionFailedError() throws Exception {
        // The chip lacks the file keyed 0x0101; the session must fail, and its message must name
        // that key.
        ErrorMsg error = (ErrorMsg) read(new StandInChip(MRZ).without(0x0101), IdcheckioInteraction.ERROR);

        assertEquals(IdcheckioError.EMRTD_SESSION_FAILED, error.getType());
        // The message is also the assertion message, so a failure shows what the SDK reported.
        assertTrue(error.getMessage(), error.getMessage().contains("0101"));
    }

    /** Online capture with readEmrtd(true) up to the chip, then the reading; returns the end's data. */
    private Object read(StandInChip chip, IdcheckioInteraction expected) throws Exception {
        // Clearing first keeps read's exactly-one check about this run only.
        ends.clear();
        // Portrait activity to match the view's Orientation.PORTRAIT.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The SDK is put in its activated state before the gateway and credentials are set, and
        // before the view starts.
        SdkTestState.activatedBehindLicenceCheck(activity);
        gateway = SdkTestState.gateway(activity);
        // Credentials are set before startOnline so that its sign-in can use them.
        Idcheckio.setExternalCredentials(SdkTestState.KEY, SdkTestState.REALM);

        IdcheckioView view = new IdcheckioView.Builder().docType(DocumentType.ID).orientation(Orientation.PORTRAIT)
                .readEmrtd(true)
                .listener((interaction, data) -> {
                    // Only RESULT and ERROR end a capture; other interactions are ignored.
                    if (interaction == IdcheckioInteraction.RESULT || interaction == IdcheckioInteraction.ERROR) {
                        ends.add(new Object[]{interaction, data});
                    }
                }).build();
        // commitNow attaches the fragment synchronously, so startOnline runs on a view already in
        // the activity.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, view).commitNow();
        view.startOnline(new CISContext(null, null, null, CISType.ID));

        // The user captures the document (both sides); it is created with its chip available: the tutorial's button.
        CaptureKit.acceptPopupsUntil(activity, "the eMRTD tutorial", () -> !ends.isEmpty()
                || activity.findViewById(R.id.idcheckio_sdk_emrtd_button) != null && activity.findViewById(R.id.idcheckio_sdk_emrtd_button).isShown());
        // If the capture ended before the tutorial button showed, the assertion below fails with
        // the ends seen and the gateway's transcript.
        View button = activity.findViewById(R.id.idcheckio_sdk_emrtd_button);
        assertTrue(java.util.Arrays.deepToString(ends.toArray()) + gateway.transcript(), ends.isEmpty());
        button.performClick();

        ShadowActivity shadowActivity = shadowOf(activity);
        // Robolectric records a started activity instead of launching it, so the intent is taken
        // from the shadow and NfcManagerActivity is built from it by hand.
        SdkTestState.await(() -> shadowActivity.peekNextStartedActivityForResult() != null || !ends.isEmpty());
        Intent nfcIntent = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(NfcManagerActivity.class.getName(), nfcIntent.getComponent().getClassName());
        NfcManagerActivity nfcActivity = Robolectric.buildActivity(NfcManagerActivity.class, nfcIntent).setup().get();

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // Waits until the NFC activity has turned NFC reading on for itself; only then can a chip
        // be found.
        SdkTestState.await(() -> shadowOf(adapter).getEnabledActivity() == nfcActivity);
        assertTrue(chip.present());
        SdkTestState.await(() -> chip.connections() > 0);
        // For a chip that left during the first connection, present() must be true again: the user
        // has held it back.
        if (chip.leftWhileConnecting()) {
            // The chip was taken away while the phone connected: the user holds it again.
            assertTrue(chip.present());
        }
        SdkTestState.await(() -> !ends.isEmpty());
        // Exactly one end, of the expected kind, with its data as the failure message; the NFC
        // activity must be finishing whatever the end.
        assertEquals(1, ends.size());
        assertEquals(String.valueOf(ends.get(0)[1]), expected, ends.get(0)[0]);
        assertTrue(nfcActivity.isFinishing());
        // The session's end closes the connection to the chip.
        SdkTestState.await(() -> !chip.connected());
        assertFalse(chip.connected());
        // RESULT data for a read that succeeds, ErrorMsg otherwise; callers cast accordingly.
        return ends.get(0)[1];
    }
}
