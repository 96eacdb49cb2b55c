/*
 * Robolectric test of the birth-city step of the identity workflow. It seeds the test server held
 * by ScreensSupport with identity data, two candidate birthplaces and a TO_FINALIZE status, lets
 * runWorkflow pick the screen, and then drives that screen. A chosen city is stored on the server
 * and the workflow then goes home. The city-not-found link and the no-birthplace screen both open
 * the contact page in the web view. Each test builds its own ScreensSupport and closes it
 * afterwards.
 */
package com.welnolin.mobidem.client;

import static com.welnolin.mobidem.client.ScreensSupport.TOKEN;
import static com.welnolin.mobidem.client.ScreensSupport.nextActivity;
import static com.welnolin.mobidem.client.ScreensSupport.open;
import static com.welnolin.mobidem.client.ScreensSupport.runWorkflow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import com.welnolin.mobidem.client.activity.HomeIdentityActivity;
import com.welnolin.mobidem.client.activity.WebviewActivity;
import com.welnolin.mobidem.client.activity.error.NoBirthPlaceActivity;
import com.welnolin.mobidem.client.activity.selectBirthCity.SelectBirthCityActivity;

import io.swagger.client.model.AccountStatus;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BirthPlaceTest {
    /**
     * Contact page URL that both the city-not-found link and the no-birthplace screen must hand to
     * WebviewActivity.
     */
    private static final String CONTACT = "https://www.contact-help.example/contact/";
    private ScreensSupport support;

    @Before
    public void setUp() throws IOException {
        // Built before each test so that every test starts from its own support, which tearDown
        // closes.
        support = new ScreensSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    @Test
    public void chosenCityIsSentAndTheWorkflowGoesOnOrTheContactPageOpens() throws Exception {
        support.identityDone(true);
        // The birthplace is left null here, so the value the server holds at the end comes from
        // the choice made below.
        support.server.setIdentityData(TOKEN, "female", "Marie", "Dupont", "1985-03-07", "FRA", null);
        support.server.addCandidateBirthplace(TOKEN, "69123", "Lyon");
        support.server.addCandidateBirthplace(TOKEN, "13055", "Marseille");
        support.server.setAccountStatus(TOKEN, AccountStatus.TO_FINALIZE);
        SelectBirthCityActivity select = open(SelectBirthCityActivity.class, runWorkflow(new Intent()));
        Spinner spinner = select.findViewById(R.id.spinner);
        // Both candidates are listed in the order they were added, Lyon first, so index 1 selects
        // Marseille.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Lyon", spinner.getAdapter().getItem(0).toString());
        spinner.setSelection(1);
        // The wait gives the screen time to enable its next button after the selection, before the
        // click.
        ScreensSupport.waitUntil(() -> select.findViewById(R.id.item_next_button).isEnabled());
        select.findViewById(R.id.item_next_button).performClick();
        // The click starts the workflow service, and the server account must then hold the chosen
        // city.
        Intent workflow = ScreensSupport.nextService();
        assertEquals("Marseille", support.server.account(TOKEN).getAsJsonObject("identityData").get("birthPlace").getAsString());
        // Running that service intent with the city set leads to the home screen.
        assertEquals(HomeIdentityActivity.class.getName(), runWorkflow(workflow).getComponent().getClassName());
        select.findViewById(R.id.link_city_not_found).performClick();
        assertEquals(CONTACT, nextActivity().getStringExtra(WebviewActivity.INTENT_EXTRA_URL));

        // The same status is set again, and this time the workflow yields the no-birthplace screen
        // that open expects.
        support.server.setAccountStatus(TOKEN, AccountStatus.TO_FINALIZE);
        NoBirthPlaceActivity none = open(NoBirthPlaceActivity.class, runWorkflow(new Intent()));
        none.findViewById(R.id.text).performClick();
        assertEquals(CONTACT, nextActivity().getStringExtra(WebviewActivity.INTENT_EXTRA_URL));
        // The next button only closes this screen, so it is left finishing.
        none.findViewById(R.id.item_next_button).performClick();
        assertTrue(none.isFinishing());
    }
}
