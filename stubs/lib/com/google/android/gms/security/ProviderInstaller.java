// Stand-in for Google Play services' ProviderInstaller (com.google.android.gms:play-services-base),
// which needs the Play services app to patch the TLS provider. This host has no Play services and
// its platform TLS provider is used as it is, so the install always reports success.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ProviderInstaller {

    /**
     * Callbacks of {@link #installIfNeededAsync}, delivered on the main thread.
     */
    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    /**
     * As in the library, the listener is called later on the main thread, never from inside this
     * call. Here it is always onProviderInstalled.
     */
    public static void installIfNeededAsync(Context context, final ProviderInstallListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
    }
}
