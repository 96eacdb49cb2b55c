package com.welnolin.mobidem.client.activity.createIdentity;

/**
 * PoolingActivity's polling runnable: past the maximum delay it reports the timeout, otherwise it
 * checks the task again.
 */
public final class PoolingCheckRunnable implements Runnable {
    private final PoolingActivity activity;

    public PoolingCheckRunnable(PoolingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.timelapse > activity.maxDelay) {
            activity.onPoolingAfterMaxTime();
        } else {
            activity.checkTaskAgain();
        }
    }
}
