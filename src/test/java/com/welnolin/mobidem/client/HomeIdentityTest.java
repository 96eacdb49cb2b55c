/*
 * Robolectric test of the home screen. With identity done and the status OK, the workflow picks
 * HomeIdentityActivity, which shows the account's phone number and e-mail. Each of the three menu
 * rows is built from the adapter, checked for its French label and clicked. Each click must start
 * its own screen, carrying the Account as a serializable extra with the same phone number.
 */
package com.welnolin.mobidem.client;

import static com.welnolin.mobidem.client.ScreensSupport.TOKEN;
import static com.welnolin.mobidem.client.ScreensSupport.nextActivity;
import static com.welnolin.mobidem.client.ScreensSupport.open;
import static com.welnolin.mobidem.client.ScreensSupport.runWorkflow;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnolin.mobidem.client.activity.HomeIdentityActivity;
import com.welnolin.mobidem.client.activity.MyHistoryActivity;
import com.welnolin.mobidem.client.activity.MyIdentityActivity;
import com.welnolin.mobidem.client.activity.MyServicesActivity;
import com.welnolin.mobidem.client.utils.IntentUtils;

import io.swagger.client.model.Account;
import io.swagger.client.model.AccountStatus;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeIdentityTest {
    private ScreensSupport support;

    @Before
    public void setUp() throws IOException {
        support = new ScreensSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    @Test
    public void homeShowsTheAccountAndItsMenuOpensEachScreenWithTheAccount() throws Exception {
        // Nothing else in this test sets an e-mail, so the address checked below comes from this
        // setup.
        support.identityDone(true);
        support.server.setAccountStatus(TOKEN, AccountStatus.OK);
        Intent intent = runWorkflow(new Intent());
        assertEquals(HomeIdentityActivity.class.getName(), intent.getComponent().getClassName());
        HomeIdentityActivity home = open(HomeIdentityActivity.class, intent);
        // The phone number is read from the server account rather than written in, so the checks
        // follow whatever the setup assigned.
        String phoneNumber = support.account().getPhoneNumber();
        assertEquals(phoneNumber, ((TextView) home.findViewById(R.id.home_identity_phone_number)).getText().toString());
        assertEquals("marie@example.com", ((TextView) home.findViewById(R.id.home_identity_email)).getText().toString());

        ListView menu = home.findViewById(R.id.home_identity_menu);
        // Labels and target screens are parallel arrays: row i must show rows[i] and open
        // screens[i].
        String[] rows = {"Mon identité", "Mes services", "Mes connexions"};
        Class<?>[] screens = {MyIdentityActivity.class, MyServicesActivity.class, MyHistoryActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // With a null convertView, getView builds a fresh row, so its views can be read
            // without laying out the list.
            View row = menu.getAdapter().getView(i, null, menu);
            assertEquals(rows[i], ((TextView) row.findViewById(R.id.item_menu_button_text)).getText().toString());
            // Position and id are both i, so the click reaches the menu listener as a tap on row
            // i.
            menu.performItemClick(row, i, i);
            Intent opened = nextActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals(phoneNumber, ((Account) opened.getSerializableExtra(IntentUtils.ACCOUNT_INTENT_EXTRA)).getPhoneNumber());
        }
    }
}
