/*
 * Waiting screen of the email step, built on PoolingWaitActivity's polling hooks: it supplies the
 * title, the step indicator, the check interval and the maximum delay, and maps each polling
 * outcome to a screen. An ended task or the local "finalization" broadcast both resume the
 * workflow with Step.CHECK_MAIL; a failed task or the timeout open the email error screen in a
 * fresh task, and a polling error opens the server error screen. The broadcast receiver is
 * registered in onCreate and removed in onDestroy.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.error.CreateIdentityEmailErrorActivity;
import com.welnolin.mobidem.client.activity.error.ErrorActivity;
import com.welnolin.mobidem.client.enums.Step;
import com.welnolin.mobidem.client.utils.IntentUtils;
import com.welnolin.mobidem.client.utils.StepNumericalViewManager;
import com.welnolin.mobidem.client.utils.Steps;

import io.swagger.client.model.TaskError;

/**
 * Waits until the address given in EMAIL_BUNDLE is confirmed: either the push message
 * "finalization" arrives (ValidationMessagingService broadcasts it), or, when a task uid is given
 * in UID_TASK_BUNDLE, that task ends. Both resume the workflow.
 */
public class CreateIdentityEmailPoolingActivity extends PoolingWaitActivity {

    /**
     * With these values 300000 / 10000 = 30 intervals fit in the maximum delay before
     * onPoolingAfterMaxTime is reached.
     */
    private static final long TIME_INTERVAL = 10000L;
    private static final long MAX_TIME = 300000L;

    private final BroadcastReceiver finalizationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast takes the same exit as an ended task, so both lead to the workflow
            // with Step.CHECK_MAIL.
            onPoolingEnded();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved uid (read by PoolingActivity) wins over the intent's.
        if (uidTask == null) {
            uidTask = getIntent().getStringExtra(IntentUtils.UID_TASK_BUNDLE);
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(finalizationReceiver, new IntentFilter("finalization"));
    }

    @Override
    public void onDestroy() {
        // Pairs the registration in onCreate; without it the manager would keep holding this
        // activity's receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finalizationReceiver);
        super.onDestroy();
    }

    @Override
    public String assignTitle() {
        String email = getIntent().getStringExtra(IntentUtils.EMAIL_BUNDLE);
        // A missing EMAIL_BUNDLE shows the title with an empty address.
        return getString(R.string.email_pooling_task_title, email != null ? email : "");
    }

    @Override
    public StepNumericalViewManager retrieveStepManager() {
        return Steps.CREATE_IDENTITY_EMAIL_STEP.retrieveStepManager();
    }

    @Override
    public long definePoolingCallInterval() {
        return TIME_INTERVAL;
    }

    @Override
    public long definePoolingMaxDelay() {
        return MAX_TIME;
    }

    @Override
    public void onPoolingEnded() {
        IntentUtils.openWorkflowManagerService(this, Step.CHECK_MAIL);
    }

    @Override
    public void onPoolingError() {
        IntentUtils.openServerErrorActivity(this);
    }

    @Override
    public void onPoolingFailed(TaskError error) {
        showEmailError(error);
    }

    @Override
    public void onPoolingAfterMaxTime() {
        showEmailError(null);
    }

    /**
     * Opens the email error screen in a fresh task; a timeout has no task error.
     */
    private void showEmailError(TaskError error) {
        Intent intent = new Intent(this, CreateIdentityEmailErrorActivity.class);
        if (error != null) {
            intent.putExtra(ErrorActivity.ERROR_BUNDLE_TAG, error);
        }
        // NEW_TASK with CLEAR_TASK drops this waiting screen and everything under it, so back from
        // the error screen cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
