package com.welnolin.mobidem.client.utils;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.CongratulationActivity;
import com.welnolin.mobidem.client.activity.DeleteActivity;
import com.welnolin.mobidem.client.activity.HomeIdentityActivity;
import com.welnolin.mobidem.client.activity.ManualValidationActivity;
import com.welnolin.mobidem.client.activity.MergedActivity;
import com.welnolin.mobidem.client.activity.createAccount.CreateAccountActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityEmailActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityEmailPoolingActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityExplanationActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityScanIdActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentitySelfieActivity;
import com.welnolin.mobidem.client.activity.error.InfoActivity;
import com.welnolin.mobidem.client.activity.error.ManualValidationErrorActivity;
import com.welnolin.mobidem.client.activity.error.NoBirthPlaceActivity;
import com.welnolin.mobidem.client.activity.error.ServerErrorActivity;
import com.welnolin.mobidem.client.activity.selectBirthCity.SelectBirthCityActivity;
import com.welnolin.mobidem.client.enums.Step;
import com.welnolin.mobidem.client.model.Workflow;
import com.welnolin.mobidem.client.service.WorkflowManagerService;

import io.swagger.client.model.Account;
import io.swagger.client.model.SuspensionReason;

/**
 * Static helpers that start the app's screens and the WorkflowManagerService. Most activity starts
 * set NEW_TASK and CLEAR_TASK. The started screen then becomes the only one in a fresh task, and
 * Back does not return to the caller.
 */
public class IntentUtils {

    /**
     * Keys shared with the receiving activities and the service. Senders and readers must use the
     * same string, so changing a value breaks every screen that reads the old key.
     */
    public static final String ACCOUNT_INTENT_EXTRA = "ACCOUNT_INTENT_EXTRA";
    public static final String WORKFLOW_INTENT_EXTRA = "WORKFLOW_INTENT_EXTRA";
    public static final String EMAIL_BUNDLE = "EMAIL_BUNDLE";
    public static final String PHONE_LOCK_BUNDLE = "PHONE_LOCK_BUNDLE";
    public static final String CURRENT_STEP_BUNDLE = "CURRENT_STEP_BUNDLE";
    public static final String DAY_DELETE_BUNDLE = "DAY_DELETE_BUNDLE";
    public static final String SUSPENSION_REASON = "SUSPENSION_REASON";
    public static final String UID_TASK_BUNDLE = "UID_TASK_BUNDLE";
    public static final String MESSAGE_BUNDLE = "MESSAGE_BUNDLE";
    public static final String GIVE_CONSENT_BUNDLE = "GIVE_CONSENT_BUNDLE";
    public static final String ANOTHER_EMAIL_BUNDLE = "ANOTHER_EMAIL_BUNDLE";
    public static final String RESUME_IDENTITY_SCAN_BUNDLE = "RESUME_IDENTITY_SCAN_BUNDLE";
    public static final String RESULT_IDENTITY_BUNDLE = "RESULT_IDENTITY_BUNDLE";
    public static final String RESULT_SELFIE_BUNDLE = "RESULT_SELFIE_BUNDLE";
    public static final String TIMELAPS_BUNDLE = "TIMELAPS_BUNDLE";
    public static final String BIRTH_COUNTRY_BUNDLE = "BIRTH_COUNTRY_BUNDLE";
    public static final String SAVE_CURRENT_DATE_BUNDLE = "SAVE_CURRENT_DATE_BUNDLE";
    public static final String ERROR_MESSAGE_ALREADY_SHOWN_BUNDLE = "ERROR_MESSAGE_ALREADY_SHOWN_BUNDLE";

    /**
     * Generate intent by opening activity
     * used to fill out another email
     *
     * @param context the current activity
     */
    public static void openAnotherEmailActivity(@Nullable Context context) {
        // A null context makes this a silent no-op, as in the other null-checked helpers.
        if (context != null) {
            Intent intent = new Intent(context, CreateIdentityEmailActivity.class);
            // This is the only email screen started without the clear-task flags. The current
            // screen stays below it, and the extra is set to true here.
            intent.putExtra(IntentUtils.ANOTHER_EMAIL_BUNDLE, true);
            context.startActivity(intent);
        }
    }

    /**
     * Generate intent by opening activity
     * used for email pooling
     *
     * @param context the current activity
     * @param email   the email to be validated
     */
    public static void openCheckMailActivity(@Nullable Context context, String email) {
        if (context != null) {
            Intent intent = new Intent(context, CreateIdentityEmailPoolingActivity.class);
            // The whole task is cleared, so the polling screen cannot be backed out of into the
            // email form.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(IntentUtils.EMAIL_BUNDLE, email);
            context.startActivity(intent);
        }
    }

    /**
     * Generate intent by opening activity
     * used for email pooling with a uid task
     *
     * @param context the current activity
     * @param email   the email to be validated
     * @param uidTask the uid task
     */
    public static void openCheckMailActivity(@Nullable Context context, String email, String uidTask) {
        // Same as the two-argument overload, with the uid task added under UID_TASK_BUNDLE.
        if (context != null) {
            Intent intent = new Intent(context, CreateIdentityEmailPoolingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(IntentUtils.EMAIL_BUNDLE, email);
            intent.putExtra(IntentUtils.UID_TASK_BUNDLE, uidTask);
            context.startActivity(intent);
        }
    }

    /**
     * Generate intent by opening activity
     *
     * @param context the current activity
     * @param account the current account
     */
    public static void openCongratulationActivity(@Nullable Context context, @NonNull Account account) {
        if (context != null) {
            Intent intent = new Intent(context, CongratulationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(IntentUtils.ACCOUNT_INTENT_EXTRA, account);
            context.startActivity(intent);
        }
    }

    /**
     * Generate intent by opening activity
     *
     * @param context the current activity
     */
    public static void openCreateIdentityEmailActivity(@Nullable Context context) {
        if (context != null) {
            Intent intent = new Intent(context, CreateIdentityEmailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Generate intent by opening activity
     *
     * @param context the current activity
     */
    public static void openCreateIdentityExplanationActivity(@Nullable Context context) {
        if (context != null) {
            Intent intent = new Intent(context, CreateIdentityExplanationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Generate intent by opening activity
     *
     * @param context the current activity
     */
    public static void openCreateIdentityScanIdActivity(@Nullable Context context) {
        if (context != null) {
            Intent intent = new Intent(context, CreateIdentityScanIdActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Generate intent by opening activity
     *
     * @param context         the current activity
     * @param daysToDelete    the number of day until account deletion
     * @param suspensionReason suspension reason alert
     */
    public static void openDeleteActivity(@Nullable Context context, int daysToDelete, SuspensionReason suspensionReason) {
        if (context != null) {
            Intent intent = new Intent(context, DeleteActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Passed as an int extra, so the receiver must read it with the int getter.
            intent.putExtra(IntentUtils.DAY_DELETE_BUNDLE, daysToDelete);
            intent.putExtra(IntentUtils.SUSPENSION_REASON, suspensionReason);
            context.startActivity(intent);
        }
    }

    /**
     * Generate intent by opening activity
     *
     * @param context  the current activity
     * @param account  the current account
     * @param workflow the current workflow
     */
    public static void openHomeIdentityActivity(@NonNull Context context, Account account, Workflow workflow) {
        // There is no null check here, so the context must be non-null or the first line throws.
        Intent intent = new Intent(context, HomeIdentityActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(ACCOUNT_INTENT_EXTRA, account);
        intent.putExtra(WORKFLOW_INTENT_EXTRA, workflow);
        context.startActivity(intent);
    }

    /**
     * Generate intent by opening activity
     *
     * @param context  the current activity
     * @param account  the current account
     * @param workflow the current workflow
     */
    public static void openInfoActivity(@Nullable Context context, Account account, Workflow workflow) {
        if (context != null) {
            Intent intent = new Intent(context, InfoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(ACCOUNT_INTENT_EXTRA, account);
            intent.putExtra(WORKFLOW_INTENT_EXTRA, workflow);
            context.startActivity(intent);
        }
    }

    /**
     * Start the workflow manager service
     *
     * @param context the current activity
     */
    public static void openLastStepWorkflowManagerService(@Nullable Context context) {
        // Same body as openWorkflowManagerService(Context). startService can throw
        // SecurityException or IllegalStateException, and both are swallowed. The service may not
        // start, and the caller is not told.
        if (context != null) {
            try {
                context.startService(new Intent(context, WorkflowManagerService.class));
            } catch (@NonNull SecurityException | IllegalStateException ignored) {
            }
        }
    }

    /**
     * Generate intent by opening activity
     *
     * @param context the current activity
     */
    public static void openManualValidationAccountErrorActivity(@Nullable Context context) {
        if (context != null) {
            Intent intent = new Intent(context, ManualValidationErrorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Generate intent by opening activity
     *
     * @param context the current activity
     */
    public static void openManualValidationActivity(@Nullable Context context) {
        if (context != null) {
            Intent intent = new Intent(context, ManualValidationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Generate intent by opening activity
     *
     * @param context the current activity
     */
    public static void openMergedActivity(@Nullable Context context) {
        Intent intent = new Intent(context, MergedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Generate intent by opening activity
     *
     * @param context the current activity
     */
    public static void openNoBirthPlaceActivity(@Nullable Context context) {
        Intent intent = new Intent(context, NoBirthPlaceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Generate intent by opening activity
     *
     * @param context the current activity
     */
    public static void openResumeIdentityScanActivity(@Nullable Context context) {
        Intent intent = new Intent(context, CreateIdentityScanIdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Same target and flags as openCreateIdentityScanIdActivity. The only difference is this
        // flag, which is set to true.
        intent.putExtra(IntentUtils.RESUME_IDENTITY_SCAN_BUNDLE, true);
        context.startActivity(intent);
    }

    /**
     * Generate intent by opening activity
     *
     * @param context the current activity
     * @param account the current account
     */
    public static void openSelectBirthCityActivity(Context context, Account account) {
        // setFlags replaces any flags createIntent may have put on the intent rather than adding
        // to them.
        Intent intent = SelectBirthCityActivity.Companion.createIntent(context, account);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(IntentUtils.ACCOUNT_INTENT_EXTRA, account);
        context.startActivity(intent);
    }

    /**
     * Generate intent by opening activity
     *
     * @param context the current activity
     */
    public static void openSelfieActivity(@Nullable Context context) {
        if (context != null) {
            Intent intent = new Intent(context, CreateIdentitySelfieActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Generate intent by opening activity
     *
     * @param context the current activity
     */
    public static void openServerErrorActivity(@Nullable Context context) {
        if (context != null) {
            // Unlike the other screens, no task flags are set. The error screen is stacked on the
            // caller, and Back returns to it.
            context.startActivity(new Intent(context, ServerErrorActivity.class));
        }
    }

    /**
     * Start the workflow manager service
     *
     * @param context the current activity
     */
    public static void openWorkflowManagerService(@Nullable Context context) {
        if (context != null) {
            try {
                context.startService(new Intent(context, WorkflowManagerService.class));
            } catch (@NonNull SecurityException | IllegalStateException ignored) {
            }
        }
    }

    /**
     * Start the workflow manager service with the current step
     *
     * @param context     the current activity
     * @param currentStep the current step in the workflow
     */
    public static void openWorkflowManagerService(@Nullable Context context, Step currentStep) {
        if (context != null) {
            try {
                Intent workflowManagerIntent = new Intent(context, WorkflowManagerService.class);
                // Step is an enum, so it travels as a Serializable extra.
                workflowManagerIntent.putExtra(IntentUtils.CURRENT_STEP_BUNDLE, currentStep);
                context.startService(workflowManagerIntent);
            } catch (@NonNull SecurityException | IllegalStateException ignored) {
            }
        }
    }

    /**
     * Start the workflow manager service with the email and the mail step
     *
     * @param context the current activity
     * @param email   the email to pass to the service
     */
    public static void openWorkflowManagerService(@Nullable Context context, String email) {
        if (context != null) {
            try {
                Intent workflowManagerIntent = new Intent(context, WorkflowManagerService.class);
                workflowManagerIntent.putExtra(EMAIL_BUNDLE, email);
                // The email always goes with Step.MAIL. Callers cannot choose another step through
                // this overload.
                workflowManagerIntent.putExtra(CURRENT_STEP_BUNDLE, Step.MAIL);
                context.startService(workflowManagerIntent);
            } catch (@NonNull SecurityException | IllegalStateException ignored) {
            }
        }
    }

    /**
     * Generate intent by opening activity
     *
     * @param context the current activity
     */
    public static void reInitApp(@Nullable Context context) {
        // Restarts without a message extra.
        reInitApp(context, null);
    }

    /**
     * Restarts at CreateAccountActivity in a cleared task. The resource id is resolved here, so
     * the extra carries the text, not the id. If it is null, no MESSAGE_BUNDLE extra is added.
     */
    public static void reInitApp(@Nullable Context context, @Nullable Integer resErrorMessage) {
        if (context != null) {
            Intent createAccountActivityIntent = new Intent(context, CreateAccountActivity.class);
            createAccountActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (resErrorMessage != null) {
                createAccountActivityIntent.putExtra(IntentUtils.MESSAGE_BUNDLE, context.getString(resErrorMessage));
            }
            context.startActivity(createAccountActivityIntent);
        }
    }

    public static void reInitAppWithErrorSessionMessage(@Nullable Context context) {
        reInitApp(context, R.string.error_session);
    }
}
