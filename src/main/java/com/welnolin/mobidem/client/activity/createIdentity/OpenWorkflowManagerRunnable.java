package com.welnolin.mobidem.client.activity.createIdentity;

/**
 * Hands over to the workflow once the selfie task has ended.
 */
public final class OpenWorkflowManagerRunnable implements Runnable {
    private final CreateIdentitySelfiePoolingActivity activity;

    public OpenWorkflowManagerRunnable(CreateIdentitySelfiePoolingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.openWorkflowManager();
    }
}
