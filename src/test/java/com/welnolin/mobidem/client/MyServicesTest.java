/*
 * Robolectric tests of the consents screen. Each signInToService call on the local server adds one
 * consent row. The first test waits for the list, checks the title and the "Autorisé le" date
 * text, then opens a row with a swipe and deletes it, after which the server keeps one consent.
 * The second checks that no consent shows the default view, that revoking the last one brings that
 * view back, and that a stopped server shows a snackbar. rowCount lays the list out at a fixed
 * size so its rows can be counted.
 */
package com.welnolin.mobidem.client;

import static com.welnolin.mobidem.client.ScreensSupport.TOKEN;
import static com.welnolin.mobidem.client.ScreensSupport.open;
import static com.welnolin.mobidem.client.ScreensSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.welnolin.mobidem.client.activity.MyServicesActivity;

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
public class MyServicesTest {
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
    public void listsTheConsentsAndRevokesOneBySwipeAndDelete() {
        support.server.signInToService(TOKEN, "bank", "Banque Exemple");
        support.server.signInToService(TOKEN, "insurer", "Assurance Exemple");
        // The date comes from the test's clock, so it matches the row's date unless the test runs
        // across midnight.
        String created = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(new Date());
        MyServicesActivity screen = open(MyServicesActivity.class, new Intent());
        waitUntil(() -> rowCount(screen.listServicesView) == 2);
        assertEquals(View.GONE, screen.loadingView.getVisibility());
        // Row 1 is the second sign-in, the insurer, so rows follow the order of the sign-ins.
        View row = screen.listServicesView.getChildAt(1);
        assertEquals("Assurance Exemple", ((TextView) row.findViewById(R.id.item_service_title)).getText().toString());
        assertEquals(true, ((TextView) row.findViewById(R.id.item_service_description)).getText().toString().startsWith("Autorisé le " + created + " à "));

        SwipeRevealLayout swipe = row.findViewById(R.id.item_service_swipe_container);
        // Down at x=600 and up at x=100 50 ms later is a fast 500-pixel drag to the left, which
        // opens the swipe layout to reveal the delete button.
        long now = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 10, 0));
        assertEquals(true, swipe.isOpened());
        // Delete revokes that consent on the server, and the list drops to one row, the bank.
        row.findViewById(R.id.item_service_delete).performClick();
        waitUntil(() -> rowCount(screen.listServicesView) == 1);
        assertEquals(1, support.server.account(TOKEN).getAsJsonArray("consents").size());
        assertEquals("Banque Exemple", ((TextView) screen.listServicesView.getChildAt(0).findViewById(R.id.item_service_title)).getText().toString());
    }

    @Test
    public void noConsentShowsTheEmptyTextRevokingTheLastToAndAServerFailureWarns() {
        MyServicesActivity empty = open(MyServicesActivity.class, new Intent());
        // With no consent, the default view is shown and the list is hidden.
        waitUntil(() -> empty.defaultView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.listServicesView.getVisibility());

        support.server.signInToService(TOKEN, "bank", "Banque Exemple");
        MyServicesActivity one = open(MyServicesActivity.class, new Intent());
        waitUntil(() -> rowCount(one.listServicesView) == 1);
        // performClick reaches the delete button without a swipe, and removing the only consent
        // switches back to the empty state.
        one.listServicesView.getChildAt(0).findViewById(R.id.item_service_delete).performClick();
        waitUntil(() -> one.defaultView.getVisibility() == View.VISIBLE && one.listServicesView.getVisibility() == View.GONE);

        support.server.stop();
        MyServicesActivity failed = open(MyServicesActivity.class, new Intent());
        waitUntil(() -> failed.coordinatorLayout.findViewById(R.id.snackbar_text) != null);
        assertEquals("Impossible de récupérer vos services.",
                ((TextView) failed.coordinatorLayout.findViewById(R.id.snackbar_text)).getText().toString());
    }

    /** Rows the list shows once laid out. */
    static int rowCount(RecyclerView list) {
        // Measures and lays out at a fixed 1080x1920 so that the RecyclerView creates its row
        // views. getChildCount then counts the rows in view, which for these short lists is all of
        // them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildCount();
    }
}
