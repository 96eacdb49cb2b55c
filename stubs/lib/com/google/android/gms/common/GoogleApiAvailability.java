// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms:play-services-base).
// Only the two members the app calls when the security provider cannot be installed; with the
// ProviderInstaller stand-in that never happens on this host.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Same codes as the library: SERVICE_MISSING (1), SERVICE_VERSION_UPDATE_REQUIRED (2),
     * SERVICE_DISABLED (3) and SERVICE_INVALID (9) can be fixed by the user.
     */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    /**
     * Shows a plain dialog naming the error (the library's dialog offers to install or update Play
     * services, which this host cannot do). Returns false when there is nothing to show.
     */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode,
                                           DialogInterface.OnCancelListener cancelListener) {
        if (!isUserResolvableError(errorCode)) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Google Play services unavailable (error " + errorCode + ")")
                .setOnCancelListener(cancelListener)
                .show();
        return true;
    }
}
