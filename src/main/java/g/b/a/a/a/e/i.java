package g.b.a.a.a.e;

import com.welnolin.mobidem.client.activity.createIdentity.PoolingActivity;

/**
 * PoolingActivity's polling runnable: past the maximum delay it reports the timeout, otherwise it
 * checks the task again.
 */
public final class i implements Runnable {
    private final PoolingActivity activity;

    public i(PoolingActivity activity) {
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
