/*
 * Runs a chain of start-up checks and opens account creation only when all of them pass. It first
 * asks ProviderInstaller to update the security provider asynchronously. Once the provider is
 * installed, the SecurityUtils checks run, and any hit ends in an exit-only dialog. Otherwise
 * NetworkTask compares the SIM operator with the network codes the public API allows, and then
 * VersionTask decides whether this build must be updated. On a pass CreateAccountActivity starts
 * and this activity finishes. Both tasks hold the activity weakly and stop if it is gone or
 * finishing.
 */
package com.welnolin.mobidem.client.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.createAccount.CreateAccountActivity;
import com.welnolin.mobidem.client.utils.ApiUtils;
import com.welnolin.mobidem.client.utils.NetworkUtils;
import com.welnolin.mobidem.client.utils.SecurityUtils;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import io.swagger.client.ApiException;
import io.swagger.client.api.NetworkApi;
import io.swagger.client.api.VersionApi;
import io.swagger.client.model.Network;
import io.swagger.client.model.NetworkCode;
import io.swagger.client.model.OS;
import io.swagger.client.model.Version;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Receives the outcome of the provider install started in onCreate and retried in
 * onResumeFragments.
 */
public class SplashScreenActivity extends SecureActivity implements ProviderInstaller.ProviderInstallListener {

    /**
     * Passed to the Play services error dialog; onActivityResult matches it to schedule a
     * reinstall.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;

    private static final String TAG = "SplashScreenActivity";
    /**
     * Set in onActivityResult and consumed in onResumeFragments, so the reinstall waits until
     * fragments are resumed.
     */
    private boolean retryProviderInstall = false;

    private static final DateFormat FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    /**
     * Returns the allowed network codes only when the server's check is enabled. It returns null
     * when the check is disabled or the call throws, and onPostExecute treats null as skipping the
     * network check.
     */
    public static class NetworkTask extends AsyncTask<Void, Void, List<NetworkCode>> {

        private WeakReference<SplashScreenActivity> reference;

        public NetworkTask(SplashScreenActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public List<NetworkCode> doInBackground(Void... voids) {
            final NetworkApi api = new NetworkApi(ApiUtils.getPublicApiClient());
            try {
                final Network network = api.checkNetwork();
                if (network.isIsEnabled()) {
                    return network.getCodes();
                }
            } catch (ApiException e) {
                return null;
            }
            return null;
        }

        @Override
        public void onPostExecute(final List<NetworkCode> result) {
            // The weak reference lets a destroyed activity be collected while the task runs; a
            // cleared or finishing activity ends the chain here.
            final SplashScreenActivity activity = reference.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (result == null) {
                new VersionTask(activity).execute();
            } else {
                final TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(TELEPHONY_SERVICE);
                // Maps the SIM operator to a NetworkCode; a null result leads to the no-SIM
                // dialog.
                final NetworkCode code = NetworkUtils.INSTANCE.getCurrentNetwork(telephonyManager.getSimOperator());

                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_WelnoLin_Mobidem_Dialog);

                DialogInterface.OnClickListener listener;

                if (code == null) {
                    builder.setTitle(R.string.nosim_title);
                    builder.setMessage(R.string.nosim_message);
                    builder.setCancelable(false);

                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    };
                } else {
                    // Relies on NetworkCode equality. With allowed codes [A, B], a SIM mapping to
                    // B continues to the version check, while C gets the bad-network dialog.
                    if (result.contains(code)) {
                        new VersionTask(activity).execute();
                        return;
                    }
                    builder.setTitle(R.string.badnetwork_title);
                    builder.setMessage(R.string.badnetwork_msg);
                    builder.setCancelable(false);

                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    };
                }

                // Both dialogs are non-cancelable and offer only Exit, which finishes the
                // activity.
                builder.setNegativeButton(R.string.exit, listener);
                builder.create().show();
            }
        }
    }

    /**
     * Produces true, meaning an update is needed, unless an ANDROID entry's build string equals
     * this app's fixed build number.
     */
    public static class VersionTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<SplashScreenActivity> reference;

        public VersionTask(SplashScreenActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            // Starts at true, so an empty version list also leads to the update dialog.
            Boolean result = true;
            final VersionApi api = new VersionApi(ApiUtils.getPublicApiClient());
            try {
                // Compared as a decimal string with Version.getBuild, so the server's value must
                // match exactly, with no padding or prefix.
                final String currentVersion = Integer.toString(2021032200);
                final List<Version> versions = api.getVersions();
                for (final Version version : versions) {
                    // Entries for other OS values are ignored, and one matching ANDROID entry is
                    // enough to clear the flag.
                    if (version.getOs() == OS.ANDROID) {
                        if (currentVersion.equals(version.getBuild())) {
                            result = false;
                        }
                    }
                }
            } catch (final ApiException e) {
                // A failed request counts as no update needed, so network errors let start-up
                // continue.
                result = false;
            }
            return result;
        }

        @Override
        public void onPostExecute(Boolean needUpdate) {
            final SplashScreenActivity activity = reference.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (needUpdate) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_WelnoLin_Mobidem_Dialog);
                builder.setMessage(R.string.need_update);
                builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Re-reads the weak reference when the button is clicked. This local
                        // shadows the outer activity, so it is null-checked again.
                        final Activity activity = reference.get();
                        if (activity != null) {
                            final String appPackageName = activity.getPackageName();
                            try {
                                // Tries the store app's market URI first, and falls back to the
                                // store's web page when no activity handles that intent.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            dialog.dismiss();
                            // The splash closes after either store intent is launched.
                            activity.finish();
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancel also finishes, so start-up never continues past a required
                        // update.
                        activity.finish();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            } else {
                // Up to date: leave for account creation.
                activity.launchCreateAccountActivity();
            }
        }
    }


    /**
     * This method is only called if the provider is successfully updated
     * (or is already up-to-date).
     */
    @Override
    public void onProviderInstalled() {
        int msg = -1;
        // Checks run in order, and the first hit picks the message: rooted, then emulator, then
        // debug mode, then developer mode. Only a device that passes all four reaches the network
        // check.
        if (SecurityUtils.isDeviceRooted(this)) {
            msg = R.string.rooted_device;
        } else {
            if (SecurityUtils.isEmulator()) {
                msg = R.string.emulator;
            } else {
                if (SecurityUtils.isInDebugMode()) {
                    msg = R.string.debug;
                } else {
                    if (SecurityUtils.isDeveloperModeEnabled(this)) {
                        msg = R.string.developer_mode;
                    } else {
                        // Call API here
                        new NetworkTask(this).execute();
                        return;
                    }
                }
            }
        }
        showExitPopup(msg);
    }

    /**
     * Exit-only and non-cancelable, so the only way out is finishing; nothing is shown if the
     * activity is already finishing.
     */
    private void showExitPopup(final int message) {
        if (isFinishing()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_WelnoLin_Mobidem_Dialog);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Resolvable errors get Play services' own dialog, whose result comes back through
        // onActivityResult with ERROR_DIALOG_REQUEST_CODE. Other errors get the non-cancelable SSL
        // dialog, which finishes the activity.
        if (availability.isUserResolvableError(errorCode)) {
            if (!isFinishing()) {
                availability.showErrorDialogFragment(this, errorCode, ERROR_DIALOG_REQUEST_CODE, null);
            }
        } else {
            // Display an error dialog to notify the user
            onProviderInstallerNotAvailable();
        }
    }


    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        if (retryProviderInstall) {
            // We can now safely retry installation.
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        // Reset on every resume, so each dialog result triggers at most one reinstall.
        retryProviderInstall = false;
    }

    private void onProviderInstallerNotAvailable() {
        // Its OK button finishes the activity, so start-up stops here.
        if (!isFinishing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_WelnoLin_Mobidem_Dialog);
            builder.setMessage(R.string.ssl_not_secured);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);

            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Retry the provider installation once the fragments are resumed.
            retryProviderInstall = true;
        }
    }

    private void configureCrashReporting() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configureCrashReporting();

        setContentView(R.layout.splash_layout);
        // Starts the chain; every later step is driven by the listener callbacks and the two
        // tasks.
        ProviderInstaller.installIfNeededAsync(this, this);

    }

    /**
     * Finishes the splash after starting account creation, so Back does not return to it.
     */
    private void launchCreateAccountActivity() {
        Intent i = new Intent(this,CreateAccountActivity.class);

        startActivity(i);
        finish();
    }

}
