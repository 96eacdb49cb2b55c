/*
 * Decides which screen to open next by fetching the signed-in account from the backend and mapping
 * its status and proofs onto a Workflow of step statuses. onStartCommand asks ApiUtils for a ready
 * ApiClient and calls the account GET asynchronously; its success callback registers the push
 * token and the device when still pending, fills the mail, ID, selfie and email-check steps, then
 * posts one navigation decision to the main thread through the Handler created in onCreate. Both
 * the failure and success paths end with stopSelf, so each start performs a single lookup. The
 * fetched account is kept in accountRetrieve, which the posted runnable reads.
 */
package com.welnolin.mobidem.client.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.enums.Step;
import com.welnolin.mobidem.client.enums.StepStatus;
import com.welnolin.mobidem.client.exception.TokenException;
import com.welnolin.mobidem.client.model.Workflow;
import com.welnolin.mobidem.client.preferences.SettingsHelper;
import com.welnolin.mobidem.client.utils.ApiUtils;
import com.welnolin.mobidem.client.utils.ConstUtils;
import com.welnolin.mobidem.client.utils.IntentUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.api.AccountApi;
import io.swagger.client.api.PushApi;
import io.swagger.client.model.Account;
import io.swagger.client.model.AccountStatus;
import io.swagger.client.model.Device;
import io.swagger.client.model.OS;
import io.swagger.client.model.Place;
import io.swagger.client.model.ProofStatus;
import io.swagger.client.model.ProofSummary;
import io.swagger.client.model.SuspensionReason;
import io.swagger.client.model.Token;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Service to manage the intent
 */
public class WorkflowManagerService extends Service {
    private final String TAG = WorkflowManagerService.class.getSimpleName();
    private final IBinder mBinder = new LocalBinder();
    /**
     * Created in onCreate and used by runOnUiThread for every screen launch from the API
     * callbacks.
     */
    private Handler handler;

    /**
     * Assigned from the account GET result and the same object as result in onSuccess, so edits to
     * one show through the other.
     */
    private Account accountRetrieve;
    private AccountApi accountApi;

    /**
     * Uppercases the first letter at the start and after any whitespace, leaving the rest
     * unchanged; null or empty input is returned as given.
     */
    private static String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            // A non-letter does not clear the flag, so the next letter is still raised: "1st gen"
            // becomes "1St Gen".
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                // Skips the plain append below, since the uppercased letter was already added.
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * Builds the payload for the first-launch device registration: OS fixed to Android, the OS
     * release string and the name from getDeviceName.
     */
    private Device getDevice() {
        Device device = new Device();
        device.setOs(OS.ANDROID);
        device.setVersion(Build.VERSION.RELEASE);
        device.setModel(getDeviceName());
        return device;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it: "Google" with "Google
        // Pixel" gives "Google Pixel", while "motorola" with "moto g" gives "Motorola moto g". The
        // prefix test is case-sensitive, and only the first branch capitalizes the model.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private void runOnUiThread(Runnable runnable) {
        // Depends on onCreate having run, since handler is unset before that.
        handler.post(runnable);
    }

    /**
     * Binder of the service
     */
    public class LocalBinder extends Binder {
        /**
         * Lets a client bound in the same process reach this instance directly.
         */
        public WorkflowManagerService getService() {
            return WorkflowManagerService.this;
        }
    }

    //Open congratulation screen
    private void showCongratulations(Account account) {
        IntentUtils.openCongratulationActivity(this, account);
    }

    //Open manual validation screen
    private void showManualValidation() {
        IntentUtils.openManualValidationActivity(this);
    }

    //Open merge screen
    private void showMerged() {
        IntentUtils.openMergedActivity(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // The no-argument Handler binds to the current thread's Looper, which is the main thread
        // for service lifecycle calls, so posted navigation runs there whatever thread the API
        // callbacks use.
        handler = new Handler();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarts under START_STICKY may deliver a null intent, hence the check; when present,
        // this email replaces the account's own email below.
        final String emailIntent = intent != null ? intent.getStringExtra(IntentUtils.EMAIL_BUNDLE) : null;

        ApiUtils.getApiClient(this, new ApiUtils.ApiClientReadyCallback() {
            @Override
            public void onApiClientReady(final ApiClient apiClient) {
                // Kept in a field because onSuccess reuses it for the device registration call.
                accountApi = new AccountApi();
                accountApi.setApiClient(apiClient);
                try {
                    accountApi.accountGETAsync(new ApiCallback<Account>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            // The reset with an error message is posted to the main thread, and
                            // the service stops at once afterwards.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    IntentUtils.reInitApp(WorkflowManagerService.this, R.string.identity_create_explanations_error);
                                }
                            });
                            stopSelf();
                        }

                        @Override
                        public void onSuccess(Account result, int statusCode, Map<String, List<String>> responseHeaders) {
                            //Send FCM token if not done and if user is connected

                            if (!SettingsHelper.isTokenSent(getBaseContext())) {
                                // Runs only while the setting says the token is not yet sent; the
                                // flag is set solely in the success hook below, so a failed or
                                // thrown attempt leaves it false and the send is tried again on
                                // the next start.
                                PushApi pushApi = new PushApi();
                                pushApi.setApiClient(apiClient);
                                try {
                                    Token pushToken = new Token();
                                    pushToken.setToken(FirebaseInstanceId.getInstance().getToken());
                                    pushApi.pushPUTAsync(pushToken, new ApiCallback<Void>() {
                                        @Override
                                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {

                                        }

                                        @Override
                                        public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {
                                            // Marks the token as sent only after the server
                                            // accepts it.
                                            SettingsHelper.setTokenSent(getBaseContext(), true);
                                        }

                                        @Override
                                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                                        }

                                        @Override
                                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                                        }
                                    });
                                } catch (Exception e) {
                                    //Nothing to do
                                }
                            }

                            // accountDevicePOST is the blocking variant, run on whatever thread
                            // delivers this callback; the first-launch flag is cleared only when
                            // it returns without ApiException, so a failed registration is
                            // repeated on the next start.
                            if (SettingsHelper.isFirstLaunch(getBaseContext())) {
                                try {
                                    accountApi.accountDevicePOST(getDevice());
                                    SettingsHelper.setFirstLaunch(getBaseContext(), false);
                                } catch (ApiException e) {
                                    //Nothing to do
                                }
                            }

                            // Because accountRetrieve and result are one object, the email
                            // override also changes result.getEmail(), which is the value saved a
                            // few lines below.
                            accountRetrieve = result;
                            if (emailIntent != null)
                                accountRetrieve.setEmail(emailIntent);

                            Workflow workflow = new Workflow();
                            // MAIL is OK for any non-empty email, overridden or not; a null or
                            // empty one marks it ERROR, which later leads to the identity-creation
                            // explanation screen.
                            if (accountRetrieve.getEmail() != null && !accountRetrieve.getEmail().isEmpty()) {
                                workflow.getStepStatus().put(Step.MAIL, StepStatus.OK);
                                ConstUtils.temporarilySaveCurrentConnectedAccountEmail(result.getEmail());
                            } else {
                                workflow.getStepStatus().put(Step.MAIL, StepStatus.ERROR);
                            }

                            // Check if proof or id are ok
                            if (accountRetrieve.getProofs() != null) {
                                // Each proof writes the step for its type, so when several proofs
                                // share a type the last one in the list wins; types other than ID
                                // and SELFIE leave the workflow untouched.
                                for (ProofSummary proof : accountRetrieve.getProofs()) {
                                    switch (proof.getType()) {
                                        case ID:

                                            // ID keeps WILL_EXPIRE and PENDING as separate states;
                                            // any other proof status becomes ERROR.
                                            if (proof.getStatus() == ProofStatus.OK) {
                                                workflow.getStepStatus().put(Step.ID, StepStatus.OK);
                                            } else if (proof.getStatus() == ProofStatus.WILL_EXPIRE) {
                                                workflow.getStepStatus().put(Step.ID, StepStatus.WILL_EXPIRE);
                                            } else if (proof.getStatus() == ProofStatus.PENDING) {
                                                workflow.getStepStatus().put(Step.ID, StepStatus.PENDING);
                                            } else {
                                                workflow.getStepStatus().put(Step.ID, StepStatus.ERROR);
                                            }
                                            break;
                                        case SELFIE:
                                            // Selfie has no WILL_EXPIRE state, so an expiring
                                            // selfie maps to ERROR.
                                            if (proof.getStatus() == ProofStatus.OK) {
                                                workflow.getStepStatus().put(Step.SELFIE, StepStatus.OK);
                                            } else if (proof.getStatus() == ProofStatus.PENDING) {
                                                workflow.getStepStatus().put(Step.SELFIE, StepStatus.PENDING);
                                            } else {
                                                workflow.getStepStatus().put(Step.SELFIE, StepStatus.ERROR);
                                            }
                                            break;
                                    }
                                }
                            }

                            // CHECK_MAIL mirrors the server's email-verified flag.
                            if (accountRetrieve.isEmailVerified()) {
                                workflow.getStepStatus().put(Step.CHECK_MAIL, StepStatus.OK);
                            } else {
                                workflow.getStepStatus().put(Step.CHECK_MAIL, StepStatus.ERROR);
                            }

                            final AccountStatus accountStatus = accountRetrieve.getStatus();
                            // isScanIdOk is true only for an ID exactly OK, so an ID in
                            // WILL_EXPIRE does not satisfy the PENDING check further down.
                            final boolean isScanIdOk = workflow.getStepStatus().get(Step.ID) == StepStatus.OK;
                            final boolean isLivenessOk = workflow.getStepStatus().get(Step.SELFIE) == StepStatus.OK;
                            final Context context = WorkflowManagerService.this;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Account-level statuses are checked before any step, so a
                                    // MERGED account goes to the merge screen even when every
                                    // proof is OK.
                                    if (result.getStatus() == AccountStatus.ERROR || result.getStatus() == AccountStatus.OWNER_CHANGE || result.getStatus() == AccountStatus.SIM_TERMINATION) {
                                        IntentUtils.openManualValidationAccountErrorActivity(context);
                                    } else if (result.getStatus() == AccountStatus.PIN_LOCKED ||
                                            result.getStatus() == AccountStatus.PIN_RESET ||
                                            result.getStatus() == AccountStatus.PIN_UNLOCKED ||
                                            result.getStatus() == AccountStatus.SIM_SWAP ||
                                            result.getStatus() == AccountStatus.MSISDN_CHANGE) {

                                        IntentUtils.openInfoActivity(context, result, workflow);

                                    } else if (result.getStatus() == AccountStatus.MERGED) {
                                        showMerged();
                                    } else if (result.getStatus() == AccountStatus.TO_DELETE) {
                                        // Counts whole days between today's midnight and the
                                        // deletion date's midnight: at 23:00 with deletion set for
                                        // 01:00 tomorrow the delay is 1. A past date gives a
                                        // negative count.
                                        int deletionDelay = Days.daysBetween(new DateTime().withTimeAtStartOfDay(),
                                                result.getDeletedDate().withTimeAtStartOfDay()).getDays();

                                        SuspensionReason reason = accountRetrieve.getSuspensionReason();

                                        IntentUtils.openDeleteActivity(context, deletionDelay, reason);

                                    } else if (workflow.getStepStatus().get(Step.MAIL) != StepStatus.OK) {
                                        // Without an email nothing else is checked; the user
                                        // restarts identity creation.
                                        IntentUtils.openCreateIdentityExplanationActivity(context);
                                    } else if (workflow.getStepStatus().get(Step.ID) == StepStatus.OK
                                            || workflow.getStepStatus().get(Step.ID) == StepStatus.WILL_EXPIRE
                                            || workflow.getStepStatus().get(Step.ID) == StepStatus.PENDING) {

                                        // Within this branch ID is OK, WILL_EXPIRE or PENDING; a
                                        // PENDING ID reopens the scan-ID screen before the selfie
                                        // is looked at.
                                        if (workflow.getStepStatus().get(Step.ID) == StepStatus.PENDING) {
                                            IntentUtils.openCreateIdentityScanIdActivity(context);
                                        } else if (workflow.getStepStatus().get(Step.SELFIE) != StepStatus.OK
                                                && workflow.getStepStatus().get(Step.SELFIE) != StepStatus.PENDING || workflow.getStepStatus().get(Step.SELFIE) == StepStatus.PENDING) {
                                            // The condition reduces to a selfie status other than
                                            // OK, so a PENDING selfie also reopens the selfie
                                            // screen.
                                            IntentUtils.openSelfieActivity(context);
                                        } else if (workflow.getStepStatus().get(Step.CHECK_MAIL) != StepStatus.OK) {
                                            // From here the ID and selfie are settled, and an
                                            // unverified email is the next thing to resolve.
                                            IntentUtils.openCheckMailActivity(context, accountRetrieve.getEmail());
                                        } else if (WorkflowManagerService.this.accountRetrieve.getStatus().equals(AccountStatus.WARN)) {
                                            // A WARN account goes to manual validation before the
                                            // other statuses are tried.
                                            showManualValidation();
                                        } else if (accountStatus == AccountStatus.PENDING && isScanIdOk && isLivenessOk) {
                                            // Reached only with the selfie OK, so the outcome
                                            // hinges on isScanIdOk: a PENDING account with a
                                            // WILL_EXPIRE ID skips this branch and ends in the
                                            // reset at the bottom.
                                            IntentUtils.openManualValidationActivity(context);
                                        } else if (accountStatus == AccountStatus.TO_FINALIZE) {
                                            List<Place> birthplaces = accountRetrieve.getCandidateBirthplaces();

                                            // Account TO_FINALISE without candidate birthplaces
                                            if (birthplaces == null || birthplaces.isEmpty()) {
                                                IntentUtils.openNoBirthPlaceActivity(context);
                                            } else {
                                                IntentUtils.openSelectBirthCityActivity(context, accountRetrieve);
                                            }
                                        } else if (accountStatus == AccountStatus.OK) {
                                            // Only an OK account with every earlier step passed
                                            // reaches the home screen, which receives the workflow
                                            // built above.
                                            IntentUtils.openHomeIdentityActivity(context, accountRetrieve, workflow);
                                        } else {
                                            // Any status not matched above resets the app with an
                                            // account-creation error.
                                            IntentUtils.reInitApp(context, R.string.account_create_error);
                                        }
                                    } else {
                                        // An ID status outside OK, WILL_EXPIRE and PENDING sends
                                        // the user back to scanning the ID.
                                        IntentUtils.openCreateIdentityScanIdActivity(context);
                                    }
                                }
                            });
                            // The stop is requested right after the post, so the navigation
                            // runnable is only queued at this point, not yet run.
                            stopSelf();
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                        }
                    });
                } catch (ApiException e) {
                    //Nothing to do
                }
            }

            @Override
            public void onFailApiClientRetrieve(TokenException e) {
                // When no client can be obtained, handling is passed to ApiUtils' default routine
                // for this service.
                ApiUtils.onFailApiClientRetrieveDefault(WorkflowManagerService.this, e);
            }
        });

        // START_STICKY asks the system to recreate the service if it is killed, possibly with a
        // null intent, which the check at the top handles.
        return START_STICKY;
    }
}
