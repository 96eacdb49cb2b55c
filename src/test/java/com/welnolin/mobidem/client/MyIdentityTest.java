/*
 * Robolectric tests of the identity screen, which is opened with the server's Account as an extra
 * and used once its data container appears. They check how name, birth date and birthplace are
 * shown for French and foreign births, and that the modify item appears only for an expired
 * account. They also cover the change-email and rescan items and account deletion. Deletion is
 * tried four ways: success resets local data and marks the account TO_DELETE, a bad base URL warns
 * on screen, an unreachable server restarts without a reset, and a missing session restarts with
 * the session message.
 */
package com.welnolin.mobidem.client;

import static com.welnolin.mobidem.client.ScreensSupport.TOKEN;
import static com.welnolin.mobidem.client.ScreensSupport.nextActivity;
import static com.welnolin.mobidem.client.ScreensSupport.open;
import static com.welnolin.mobidem.client.ScreensSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welnolin.mobidem.client.activity.MyIdentityActivity;
import com.welnolin.mobidem.client.activity.createAccount.CreateAccountActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityEmailActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityScanIdActivity;
import com.welnolin.mobidem.client.preferences.SettingsHelper;
import com.welnolin.mobidem.client.utils.IntentUtils;

import io.swagger.client.model.Account;
import io.swagger.client.model.AccountStatus;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyIdentityTest {
    /**
     * Application context, used for SettingsHelper storage and for resource strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ScreensSupport support;

    @Before
    public void setUp() throws IOException {
        support = new ScreensSupport();
        // Known values stored before each test, so that deletion can be seen to clear them or to
        // keep them.
        SettingsHelper.storePhoneNumber(context, "0612345678");
        SettingsHelper.storeConditionsValidated(context, true);
    }

    @After
    public void tearDown() {
        support.close();
    }

    @Test
    public void showsTheIdentityAndItsMenuChangesTheEmailRescansAndDeletesTheAccount() throws Exception {
        support.server.setEmail(TOKEN, "marie@example.com", true);
        support.server.setIdentityData(TOKEN, "female", "Marie", "Dupont", "1985-03-07", "FRA", "Lyon");
        // EXPIRED puts the modify item in the toolbar menu; the foreign-birth test does not set it
        // and finds no such item.
        support.server.setAccountStatus(TOKEN, AccountStatus.EXPIRED);
        MyIdentityActivity screen = openMyIdentity();
        assertEquals("Mme Dupont", screen.lastNameTextView.getText().toString());
        assertEquals("Marie", screen.firstNameTextView.getText().toString());
        assertEquals("Née le 07/03/1985", screen.birthdayTextView.getText().toString());
        assertEquals("à Lyon", screen.cityTextView.getText().toString());
        // A French birth shows the city and hides the country, and the foreign case below does the
        // reverse.
        assertEquals(View.GONE, screen.countryTextView.getVisibility());
        assertEquals("marie@example.com", screen.emailTextView.getText().toString());
        assertNotNull(screen.toolbar.getMenu().findItem(R.id.home_identity_my_id_modify));

        // shadowOf fires a toolbar menu item directly, without going through a menu view.
        shadowOf(screen).clickMenuItem(R.id.home_identity_my_id_modify_email);
        Intent email = nextActivity();
        assertEquals(CreateIdentityEmailActivity.class.getName(), email.getComponent().getClassName());
        // ANOTHER_EMAIL_BUNDLE marks the form as a change of address rather than a first entry.
        assertTrue(email.getBooleanExtra(IntentUtils.ANOTHER_EMAIL_BUNDLE, false));
        CreateIdentityEmailActivity emailScreen = open(CreateIdentityEmailActivity.class, email);
        emailScreen.emailView.setText("marie.dupont@example.fr");
        emailScreen.nextButton.performClick();
        // The service intent is only taken, not run, yet the new address is already on the server,
        // unverified.
        ScreensSupport.nextService();
        Account onServer = support.account();
        assertEquals("marie.dupont@example.fr", onServer.getEmail());
        assertFalse(onServer.isEmailVerified());
        shadowOf(screen).clickMenuItem(R.id.home_identity_my_id_modify);
        Intent rescan = nextActivity();
        assertEquals(CreateIdentityScanIdActivity.class.getName(), rescan.getComponent().getClassName());
        // The rescan is flagged as resuming the identity scan.
        assertTrue(rescan.getBooleanExtra(IntentUtils.RESUME_IDENTITY_SCAN_BUNDLE, false));

        confirmDelete(screen);
        assertEquals(CreateAccountActivity.class.getName(), nextActivity().getComponent().getClassName());
        // After a successful delete the server status is TO_DELETE, the conditions flag is
        // cleared, and the stored phone number becomes an empty string rather than being removed.
        assertEquals("TO_DELETE", support.server.account(TOKEN).get("status").getAsString());
        assertFalse(SettingsHelper.retrieveConditionsValidated(context));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_phone_number", null));
    }

    @Test
    public void bornAbroadShowsTheCountryAndNoModifyItemUnlessExpired() throws Exception {
        support.server.setIdentityData(TOKEN, "male", "Luca", "Rossi", "1990-12-31", "ITA", "Roma");
        MyIdentityActivity screen = openMyIdentity();
        assertEquals("M. Rossi", screen.lastNameTextView.getText().toString());
        assertEquals("Né le 31/12/1990", screen.birthdayTextView.getText().toString());
        assertEquals("ITA", screen.countryTextView.getText().toString());
        assertEquals(View.VISIBLE, screen.countryTextView.getVisibility());
        assertEquals(View.GONE, screen.cityTextView.getVisibility());
        assertEquals(null, screen.toolbar.getMenu().findItem(R.id.home_identity_my_id_modify));
    }

    @Test
    public void deleteFailuresRestartWithoutResetOrWarnOrEndTheSession() throws Exception {
        support.server.setIdentityData(TOKEN, "female", "Marie", "Dupont", "1985-03-07", "FRA", "Lyon");
        MyIdentityActivity screen = openMyIdentity();

        // A request that cannot be queued (bad base URL) leaves the user on the screen with a warning.
        System.setProperty("mobidem.rest.url", "not a url");
        confirmDelete(screen);
        waitUntil(() -> snackbarText(screen) != null);
        assertEquals(context.getString(R.string.fragment_home_identity_unable_delete_account), snackbarText(screen));

        // The server unreachable: the app restarts, the stored data kept.
        support.server.stop();
        // With the server stopped, requests to this address cannot connect.
        System.setProperty("mobidem.rest.url", "http://127.0.0.1:1/rest");
        confirmDelete(screen);
        Intent restart = nextActivity();
        assertEquals(CreateAccountActivity.class.getName(), restart.getComponent().getClassName());
        // There is no message extra, and the stored conditions flag and phone number are
        // unchanged.
        assertFalse(restart.hasExtra(IntentUtils.MESSAGE_BUNDLE));
        assertTrue(SettingsHelper.retrieveConditionsValidated(context));
        assertEquals("0612345678", SettingsHelper.retrievePhoneNumber(context));

        // No token any more: the app restarts with the session message.
        support.close();
        confirmDelete(screen);
        assertEquals(context.getString(R.string.error_session), nextActivity().getStringExtra(IntentUtils.MESSAGE_BUNDLE));
    }

    private MyIdentityActivity openMyIdentity() throws Exception {
        // The screen receives the server's current Account, and the wait lets its own load finish
        // before any view is read.
        Intent intent = new Intent(context, MyIdentityActivity.class).putExtra(IntentUtils.ACCOUNT_INTENT_EXTRA, support.account());
        MyIdentityActivity screen = open(MyIdentityActivity.class, intent);
        waitUntil(() -> screen.dataContainerView.getVisibility() == View.VISIBLE);
        return screen;
    }

    private static void confirmDelete(MyIdentityActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.home_identity_my_id_delete);
        // Waits until the latest dialog is a showing confirmation AlertDialog, then confirms with
        // its positive button.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String snackbarText(MyIdentityActivity screen) {
        TextView text = screen.coordinatorLayout.findViewById(R.id.snackbar_text);
        // Returns null while no snackbar is attached, so waitUntil can poll this value.
        return text == null ? null : text.getText().toString();
    }
}
