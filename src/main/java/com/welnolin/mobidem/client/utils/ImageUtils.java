/*
 * Picks one image from an ID-check SDK result and wraps its source path in a File, returning null
 * when no suitable image is found.
 */
package com.welnolin.mobidem.client.utils;

import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;

import java.io.File;

public class ImageUtils {

    public static File sdkResultToProofIdFile(IdcheckioResult sdkResult, boolean preferFirst) {
        File proofIdFile = null;
        if (sdkResult != null && !sdkResult.getImages().isEmpty()) {
            // If preferFirst is set but the first image is null, the second is still tried; if
            // preferFirst is false, a one-image result yields null.
            if (preferFirst && !sdkResult.getImages().isEmpty() && sdkResult.getImages().get(0) != null) {
                proofIdFile = new File(sdkResult.getImages().get(0).getSource());
            } else if (sdkResult.getImages().size() > 1 && sdkResult.getImages().get(1) != null) {
                proofIdFile = new File(sdkResult.getImages().get(1).getSource());
            }
        }

        return proofIdFile;
    }
}
