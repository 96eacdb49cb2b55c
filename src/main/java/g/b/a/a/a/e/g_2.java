package g.b.a.a.a.e;

import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentitySelfiePoolingActivity;

/**
 * Hands over to the workflow once the selfie task has ended.
 */
public final class g_2 implements Runnable {
    private final CreateIdentitySelfiePoolingActivity activity;

    public g_2(CreateIdentitySelfiePoolingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.openWorkflowManager();
    }
}
