/*
 * Launches the app through AppStart against a test REST server and checks where the splash screen
 * ends up. On a fresh install, with the SIM operator matching the server's network codes and the
 * current build registered, it reaches CreateAccountActivity with no dialog. Otherwise each failed
 * check must stop the launch on the splash with its own message. These are a missing SIM, the
 * wrong network, a required update, root signs, an emulator fingerprint, a debuggable app and
 * developer settings. The dialog's negative button then finishes the activity.
 */
package com.welnolin.mobidem.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.createAccount.CreateAccountActivity;

import io.swagger.client.model.NetworkCode;
import io.swagger.client.model.OS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import stubs.AppStart;
import stubs.rest.RestServer;

/** The app started from its launcher, as stubs.AppStart (the start command) runs it. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	private final RestServer server = new RestServer();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// The app reads the server address from this property; stopServer clears it again after
		// each test.
		System.setProperty("mobidem.rest.url", server.start().url());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("mobidem.rest.url");
	}

	@Test
	public void freshInstallPassesTheChecksAndOpensTheAccountScreen() throws Exception {
		server.setNetworkEnabled(true);
		server.setNetworkCodes(new NetworkCode().mcc("208").mnc("01"));
		// 20801 joins mcc 208 and mnc 01, the codes given to the server just above, so the network
		// check passes.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("20801");
		server.addVersion(OS.ANDROID, AppStart.CURRENT_BUILD);

		assertTrue(AppStart.launch() instanceof CreateAccountActivity);
		assertNull(AppStart.dialog());
	}

	@Test
	public void refusedNetworkOrRequiredUpdateShowsItsExitDialog() throws Exception {
		server.setNetworkEnabled(true);
		server.setNetworkCodes(new NetworkCode().mcc("208").mnc("01"));
		// Only a version other than AppStart.CURRENT_BUILD is listed, so once the SIM checks pass
		// the launch asks for an update.
		server.addVersion(OS.ANDROID, "2020010100");

		// No SIM operator is set yet, so the missing SIM fails first; each operator change below
		// gets the launch one check further.
		assertExitDialog(R.string.nosim_message);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("20810");
		assertExitDialog(R.string.badnetwork_msg);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("20801");
		assertExitDialog(R.string.need_update);
	}

	@Test
	public void unsafeDeviceShowsTheExitPopup() throws Exception {
		// Build tags are saved here and restored right after the assertion, so the later cases see
		// the original tags and fail only on their own check.
		String tags = Build.TAGS;
		ShadowBuild.setTags("test-keys");
		assertExitDialog(R.string.rooted_device);
		ShadowBuild.setTags(tags);

		PackageInfo magisk = new PackageInfo();
		magisk.packageName = "com.topjohnwu.magisk";
		// With a package of this name installed the launch reports a rooted device; it is deleted
		// afterwards so it does not trip the next case.
		shadowOf(app.getPackageManager()).installPackage(magisk);
		assertExitDialog(R.string.rooted_device);
		shadowOf(app.getPackageManager()).deletePackage(magisk.packageName);

		String fingerprint = Build.FINGERPRINT;
		ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
		assertExitDialog(R.string.emulator);
		ShadowBuild.setFingerprint(fingerprint);

		// The debuggable flag is set on the live ApplicationInfo and cleared right after, so only
		// this case sees it.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		assertExitDialog(R.string.debug);
		app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;

		// Developer settings are switched on for the final case and left on.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
		assertExitDialog(R.string.developer_mode);
	}

	/** The launch stops on the splash with this message; its exit button closes the app. */
	private void assertExitDialog(int message) throws Exception {
		// Each call relaunches the app through AppStart, so all the checks run again with the
		// settings changed just before.
		Activity activity = AppStart.launch();
		assertTrue(activity instanceof SplashScreenActivity);
		AlertDialog dialog = (AlertDialog) AppStart.dialog();
		assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The negative button is the exit; its click is handled through the main looper, which
		// idle() runs before the test checks that the activity is finishing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
