/*
 * Exercises ParametersUtils.checkParameters, which validates a CaptureParams against its document
 * type and the liveness flag. It also converts extra parameters given as strings into their typed
 * values in place. Each failure seen here comes back as an ErrorMsg of type
 * INCOMPATIBLE_PARAMETERS, whose message names the category and the offending keys, and the tests
 * compare that message as text.
 */
package com.welnolin.idcheckio.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.welnolin.idcheckio.sdk.bean.CaptureParams;
import com.welnolin.idcheckio.sdk.bean.DocumentType;
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters;
import com.welnolin.idcheckio.sdk.bean.EnumParameters;
import com.welnolin.idcheckio.sdk.bean.FileSize;
import com.welnolin.idcheckio.sdk.bean.IntegrityCheck;
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parameter rules IdcheckioView.start and Idcheckio.analyze rest on. */
@RunWith(RobolectricTestRunner.class)
public class ParametersUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static CaptureParams params(DocumentType type) {
        CaptureParams params = new CaptureParams();
        params.setDocumentType(type);
        return params;
    }

    /**
     * Returns null when the parameters pass; otherwise it checks the error type every failure here
     * shares and returns the message for comparison.
     */
    private String check(CaptureParams params, boolean liveness) {
        ErrorMsg error = ParametersUtils.INSTANCE.checkParameters(params, context, liveness);
        if (error == null) return null;
        assertEquals(IdcheckioError.INCOMPATIBLE_PARAMETERS, error.getType());
        return error.getMessage();
    }

    @Test
    public void extraParametersAreConvertedToTheirTypeOrReported() {
        CaptureParams good = params(DocumentType.ID);
        good.addExtraParameters(EnumExtraParameters.ADJUST_CROP, "true");
        good.addExtraParameters(EnumExtraParameters.MANUAL_BUTTON_TIMER, "12");
        good.addExtraParameters(EnumExtraParameters.MAX_PICTURE_FILESIZE, "TWO_MEGA_BYTES");
        good.addExtraParameters(EnumExtraParameters.SDK_ENVIRONMENT, "QUALIF");
        assertNull(check(good, false));
        // Passing validation rewrote the stored strings: "true" became a Boolean, "12" an Integer
        // and the size name a FileSize constant, while the environment stays a String.
        assertEquals(true, good.getExtraParameters().get(EnumExtraParameters.ADJUST_CROP));
        assertEquals(12, good.getExtraParameters().get(EnumExtraParameters.MANUAL_BUTTON_TIMER));
        assertEquals(FileSize.TWO_MEGA_BYTES, good.getExtraParameters().get(EnumExtraParameters.MAX_PICTURE_FILESIZE));
        assertEquals("QUALIF", good.getExtraParameters().get(EnumExtraParameters.SDK_ENVIRONMENT));

        for (EnumExtraParameters key : new EnumExtraParameters[] {EnumExtraParameters.ADJUST_CROP,
                EnumExtraParameters.MANUAL_BUTTON_TIMER, EnumExtraParameters.MAX_PICTURE_FILESIZE, EnumExtraParameters.SDK_ENVIRONMENT}) {
            CaptureParams bad = params(DocumentType.ID);
            // 3000000000 is above the int maximum of 2147483647, so the timer value cannot
            // convert; the other three keys each reject TRUE_.
            String value = key == EnumExtraParameters.MANUAL_BUTTON_TIMER ? "3000000000" : "TRUE_";
            bad.addExtraParameters(key, value);
            // The message lists the key, its expected type from getType and the raw text received.
            assertEquals("Wrong parameters:\n" + key + "(expected: " + key.getType() + ", received: " + value + ")",
                    check(bad, false));
        }
    }

    @Test
    public void documentProfilesDecideCompatibleAndMandatoryParameters() {
        CaptureParams id = params(DocumentType.ID);
        id.addParameters(EnumParameters.USE_HD, true);
        id.addParameters(EnumParameters.INTEGRITY_CHECK, new IntegrityCheck(true));
        assertNull(check(id, false));

        // A parameter outside the profile passes only at its (document-specific) default.
        CaptureParams photo = params(DocumentType.PHOTO);
        photo.addParameters(EnumParameters.USE_HD, true);
        assertNull(check(photo, false));
        photo.addParameters(EnumParameters.USE_HD, false);
        // False is reported with its value in parentheses, in the form key(value).
        assertEquals("Incompatible parameters: USE_HD(false)", check(photo, false));

        // A liveness document needs a TOKEN extra parameter, and adding one is enough for it to
        // pass.
        assertEquals("Missing mandatory parameters: TOKEN", check(params(DocumentType.LIVENESS), false));
        CaptureParams liveness = params(DocumentType.LIVENESS);
        liveness.addExtraParameters(EnumExtraParameters.TOKEN, "token");
        assertNull(check(liveness, false));
    }

    @Test
    public void livenessModeForbidsLivenessDocumentsAndChipReading() {
        // In liveness mode a SELFIE document is forbidden, while the same params pass with the
        // flag off.
        assertEquals("Forbidden parameters: SELFIE", check(params(DocumentType.SELFIE), true));
        assertNull(check(params(DocumentType.SELFIE), false));

        CaptureParams id = params(DocumentType.ID);
        id.addParameters(EnumParameters.INTEGRITY_CHECK, new IntegrityCheck(true));
        // Chip reading, an IntegrityCheck with readEmrtd true, is incompatible in liveness mode
        // even for an ID that accepts it otherwise; the message uses the value's toString.
        assertEquals("Incompatible parameters: INTEGRITY_CHECK(IntegrityCheck(readEmrtd=true))", check(id, true));
    }
}
