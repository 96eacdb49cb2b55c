/*
 * The start command (README "Starting the app"): stands in for a device launching the app. It
 * starts the REST server replacement (stubs.rest.RestServer), points the app's setting
 * mobidem.rest.url at it, launches the launcher activity named in the manifest under Robolectric
 * and lets the app run, following the activities it starts, until it waits for the user: main
 * looper idle, no AsyncTask and no OkHttp call running, nothing new for a while. It then prints
 * the activity shown (and the dialog over it, if any) with their visible texts and saves a PNG of
 * the screen to target/app-start.png.
 *
 * The server knows the app's current build (the number SplashScreenActivity.VersionTask compares),
 * so a fresh install needs no update. Not named *Test: surefire runs it only when asked
 * (mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false, or build/start.sh).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.swagger.client.model.OS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.rest.RestServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** The build SplashScreenActivity.VersionTask reports as the app's own. */
    public static final String CURRENT_BUILD = "2021032200";
    private static final long QUIET_MS = 1000;
    private static final long TIMEOUT_MS = 60_000;
    private static final List<Intent> OUTSIDE = new ArrayList<>();

    @Test
    public void start() throws Exception {
        RestServer server = new RestServer().start();
        try {
            server.addVersion(OS.ANDROID, CURRENT_BUILD);
            System.setProperty("mobidem.rest.url", server.url());
            Activity shown = launch();
            print(shown);
            save(shown, new File("target/app-start.png"));
        } finally {
            server.stop();
        }
    }

    /** Starts the manifest's launcher activity and runs the app until it waits for the user. */
    public static Activity launch() throws Exception {
        OUTSIDE.clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = open(intent);
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                } else {
                    controller.pause().stop();
                }
                controller = open(next);
                quietSince = System.currentTimeMillis();
            } else if (next != null) {
                OUTSIDE.add(next);
            } else if (backgroundBusy()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > QUIET_MS) {
                break;
            }
            Thread.sleep(20);
        }
        return controller.get();
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** AsyncTasks queued or running, or an OkHttp call running (its thread is named after the URL). */
    private static boolean backgroundBusy() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            return true;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("OkHttp http")) {
                return true;
            }
        }
        return false;
    }

    /** The dialog shown over the activity, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Texts of the shown TextViews (buttons and fields included; an empty field gives its hint). */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().toString().trim().length() > 0) {
                texts.add(textView.getText().toString().trim());
            } else if (textView.getHint() != null && textView.getHint().length() > 0) {
                texts.add("(hint) " + textView.getHint());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void print(Activity activity) {
        for (Intent intent : OUTSIDE) {
            String[] permissions = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            System.out.println(permissions != null ? "Permission asked: " + String.join(", ", permissions) : "Started outside the app: " + intent);
        }
        System.out.println("Activity shown: " + activity.getClass().getName());
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("Dialog shown:");
            for (String text : texts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
    }

    /** Draws the activity, and the dialog centred over it on a dimmed screen, into a PNG. */
    private static void save(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View dialogDecor = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file.getAbsolutePath());
    }
}
