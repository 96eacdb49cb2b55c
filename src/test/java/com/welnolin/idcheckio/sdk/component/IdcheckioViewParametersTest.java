/*
 * Checks that IdcheckioView.start validates the parameters it was given before any capture. A
 * CREDIT_CARD view gets USE_HD and a non-integer MANUAL_BUTTON_TIMER, and reports a single ERROR
 * of type INCOMPATIBLE_PARAMETERS. The message lists the wrongly typed value first and the
 * incompatible one second. While that error is delivered, the activity's resources are in German.
 * Afterwards both the JVM default locale and the activity's locale are back to what they were
 * before start. The refused start still leaves the SDK at WAITING_FOR_RESTART.
 */
package com.welnolin.idcheckio.sdk.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.welnolin.idcheckio.sdk.bean.DocumentType;
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters;
import com.welnolin.idcheckio.sdk.bean.EnumParameters;
import com.welnolin.idcheckio.sdk.bean.Language;
import com.welnolin.idcheckio.sdk.bean.Orientation;
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction;
import com.welnolin.idcheckio.sdk.interfaces.InitStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parameters given through the Builder and addParameters/addExtraParameters are checked at
 * start, in the language asked for. Begins behind the licence check (see SdkTestState).
 */
@RunWith(RobolectricTestRunner.class)
public class IdcheckioViewParametersTest {

    /**
     * ERROR payloads, in the order they arrive.
     */
    private final List<Object> errors = new ArrayList<>();
    /**
     * The activity's first locale at the moment each error arrived, so that the language used
     * during the callback can be checked after the fact.
     */
    private final List<Locale> localesAtError = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestState.reset();
    }

    @Test
    public void wrongParametersAreRefusedAtStartAndTheLanguageIsRestored() throws Exception {
        // This is saved before the SDK touches the language, so that restoration can be checked at
        // the end.
        Locale before = Locale.getDefault();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SdkTestState.activatedBehindLicenceCheck(activity);

        IdcheckioView view = new IdcheckioView.Builder().docType(DocumentType.CREDIT_CARD)
                .orientation(Orientation.PORTRAIT).language(Language.de)
                .listener((interaction, data) -> {
                    if (interaction == IdcheckioInteraction.ERROR) {
                        errors.add(data);
                        localesAtError.add(activity.getResources().getConfiguration().getLocales().get(0));
                    }
                }).build();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, view).commitNow();
        // On a CREDIT_CARD capture, this value ends up under "Incompatible parameters".
        view.addParameters(EnumParameters.USE_HD, true);
        // A string where an integer is expected. It gives the "Wrong parameters" line with the
        // expected type and the received value.
        view.addExtraParameters(EnumExtraParameters.MANUAL_BUTTON_TIMER, "soon");
        view.start();
        SdkTestState.await(() -> !errors.isEmpty());

        ErrorMsg error = (ErrorMsg) errors.get(0);
        assertEquals(IdcheckioError.INCOMPATIBLE_PARAMETERS, error.getType());
        // The format is "Wrong parameters:\n", then one "NAME(expected: TYPE, received: VALUE)"
        // line per badly typed value, then "Incompatible parameters: NAME(value)".
        assertEquals("Wrong parameters:\nMANUAL_BUTTON_TIMER(expected: INTEGER, received: soon)\n"
                + "Incompatible parameters: USE_HD(true)", error.getMessage());
        // Exactly one error arrived, and it was delivered under Locale("de") from Language.de.
        assertEquals(List.of(new Locale("de")), localesAtError);
        assertEquals(before, Locale.getDefault());
        assertEquals(before, activity.getResources().getConfiguration().getLocales().get(0));
        // Even a start refused at validation must end with the engine stopped and waiting for a
        // restart.
        SdkTestState.await(() -> Idcheckio.getInitStatus() == InitStatus.WAITING_FOR_RESTART);
    }
}
