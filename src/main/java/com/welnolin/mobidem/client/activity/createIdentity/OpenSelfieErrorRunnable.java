package com.welnolin.mobidem.client.activity.createIdentity;

import io.swagger.client.model.TaskError;

/**
 * Opens the selfie error screen for the given task error (null on a timeout).
 */
public final class OpenSelfieErrorRunnable implements Runnable {
    private final CreateIdentitySelfiePoolingActivity activity;
    private final TaskError error;

    public OpenSelfieErrorRunnable(CreateIdentitySelfiePoolingActivity activity, TaskError error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        activity.openSelfieErrorActivity(error);
    }
}
