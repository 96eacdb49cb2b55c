package g.b.a.a.a.e;

import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentitySelfiePoolingActivity;

/**
 * Opens the server error screen.
 */
public final class f_2 implements Runnable {
    private final CreateIdentitySelfiePoolingActivity activity;

    public f_2(CreateIdentitySelfiePoolingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.openServerError();
    }
}
