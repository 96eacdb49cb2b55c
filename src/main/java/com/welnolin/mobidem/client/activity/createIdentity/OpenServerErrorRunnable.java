/*
 * Wraps the selfie pooling activity's openServerError so that call can be handed over wherever a
 * Runnable is expected.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

/**
 * Opens the server error screen.
 */
public final class OpenServerErrorRunnable implements Runnable {
    private final CreateIdentitySelfiePoolingActivity activity;

    public OpenServerErrorRunnable(CreateIdentitySelfiePoolingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.openServerError();
    }
}
