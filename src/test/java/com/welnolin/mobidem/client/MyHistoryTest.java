/*
 * Robolectric test of the login-history screen. After one sign-in to a service, the list must show
 * two rows in the order of the server's loginEvents array. Each row has a French date and a line
 * of the form "Service : name - IP". With the server stopped, a new screen hides its loader and
 * shows a snackbar. Rows are counted with MyServicesTest.rowCount, which lays the list out first.
 */
package com.welnolin.mobidem.client;

import static com.welnolin.mobidem.client.ScreensSupport.TOKEN;
import static com.welnolin.mobidem.client.ScreensSupport.open;
import static com.welnolin.mobidem.client.ScreensSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.welnolin.mobidem.client.activity.MyHistoryActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyHistoryTest {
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
    public void listsTheLoginEventsNewestFirst() {
        support.server.signInToService(TOKEN, "bank", "Banque Exemple");
        MyHistoryActivity screen = open(MyHistoryActivity.class, new Intent());
        // The screen's own request is the account's sign-in to Mobidem, recorded first.
        waitUntil(() -> MyServicesTest.rowCount(screen.listHistoryView) == 2);
        assertEquals(View.GONE, screen.loadingView.getVisibility());
        JsonArray events = support.server.account(TOKEN).getAsJsonArray("loginEvents");
        String[] services = {"Mobidem", "Banque Exemple"};
        for (int i = 0; i < services.length; i++) {
            View row = screen.listHistoryView.getChildAt(i);
            // Row i is compared with event i, so the list must keep the array's order. The stored
            // timestamp is epoch milliseconds, formatted here with the same French pattern the row
            // must show.
            Date time = new Date(events.get(i).getAsJsonObject().get("timestamp").getAsLong());
            assertEquals(new SimpleDateFormat("dd/MM/yyyy à HH:mm", Locale.FRENCH).format(time),
                    ((TextView) row.findViewById(R.id.item_login_history_time)).getText().toString());
            // Both events come from the test's own requests to the local server, hence the
            // loopback IP in each description.
            assertEquals("Service : " + services[i] + " - IP : 127.0.0.1",
                    ((TextView) row.findViewById(R.id.item_login_history_description)).getText().toString());
        }

        // Stopping the server makes the next screen's history request fail.
        support.server.stop();
        MyHistoryActivity failed = open(MyHistoryActivity.class, new Intent());
        // The wait lasts until the failed request has attached the snackbar, after which the
        // loader must be gone.
        waitUntil(() -> failed.coordinatorLayout.findViewById(R.id.snackbar_text) != null);
        assertEquals(View.GONE, failed.loadingView.getVisibility());
        assertEquals("Impossible de récupérer l'historique de vos connexions.",
                ((TextView) failed.coordinatorLayout.findViewById(R.id.snackbar_text)).getText().toString());
    }
}
