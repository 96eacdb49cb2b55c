package com.welnolin.mobidem.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.welnolin.mobidem.client.activity.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    @Test
    public void loadsTheGivenUrlOrTheMobidemLinkAsHttps() {
        WebviewActivity page = ScreensSupport.open(WebviewActivity.class,
                WebviewActivity.createIntent(RuntimeEnvironment.getApplication(), "https://www.contact-help.example/contact/"));
        assertEquals("https://www.contact-help.example/contact/", shadowOf(page.webView).getLastLoadedUrl());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mobidem://com.welnolin.mobidem/help/mobidem"));
        link.setClass(RuntimeEnvironment.getApplication(), WebviewActivity.class);
        page = ScreensSupport.open(WebviewActivity.class, link);
        // Only the scheme is rewritten: mobidem becomes https, and
        // com.welnolin.mobidem/help/mobidem stays as it is.
        assertEquals("https://com.welnolin.mobidem/help/mobidem", shadowOf(page.webView).getLastLoadedUrl());

        // A link of another scheme is not the app's own: nothing is loaded.
        link.setData(Uri.parse("https://elsewhere.example/page"));
        // The same intent is reused with new data, so the scheme is the only thing that differs
        // from the previous case.
        page = ScreensSupport.open(WebviewActivity.class, link);
        assertNull(shadowOf(page.webView).getLastLoadedUrl());
    }
}
