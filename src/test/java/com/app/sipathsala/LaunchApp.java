/*
 * Pauses frames so they follow the main looper's clock, then finds and starts whatever activity
 * the manifest marks as launcher. It then steps the clock until that activity starts another
 * screen or shows a dialog, or until 120 steps have passed. After a few more steps it reads the
 * visible texts and draws the screen, and any dialog, into PNG files through writePng. Each step
 * moves the clock 50 ms and sleeps 20 ms of real time, so a reply arriving on a network thread can
 * post its callback before the next step.
 */
package com.app.sipathsala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under its host, Robolectric: `./run` runs it against the server stand-in. It
 * starts the manifest's launcher activity, runs the main looper for up to 6.5 s, prints where the
 * app goes and writes target/splash.png (and target/update-dialog.png). Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // With frames paused, animations only advance as far as the idleFor calls below move the
        // clock.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest names no launcher, so the next
        // line would then fail.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the first frame and the launch logic
        // begin here.
        Activity activity = Robolectric.buildActivity(start, launcher).setup().get();
        System.out.println("Started " + start.getSimpleName() + " against " + System.getProperty("api.base.url"));
        System.out.println("Splash shows: " + ((TextView) activity.findViewById(R.id.versionText)).getText());

        Intent next = null;
        // The loop ends at whichever comes first: a started activity, a shown dialog, or 120
        // steps. 120 steps × 50 ms gives 6 s of looper time.
        for (int step = 1; step <= 120 && next == null && ShadowDialog.getLatestDialog() == null; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            next = shadowOf(activity).getNextStartedActivity();
        }
        // Ten more 50 ms steps (0.5 s) let the screen or dialog finish drawing before capture,
        // which makes 6.5 s in all.
        for (int step = 0; step < 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        writePng(activity.getWindow().getDecorView(), "target/splash.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            // These are the update dialog's text views; getLatestDialog gives the last dialog
            // shown.
            for (int id : new int[]{R.id.tvCurrentVersion, R.id.tvNewVersion, R.id.tvUpdateDate, R.id.tvUpdateMessage}) {
                System.out.println("Update dialog: " + ((TextView) dialog.findViewById(id)).getText());
            }
            System.out.println("Update dialog: Later is " + (dialog.findViewById(R.id.btnLater).isShown() ? "shown" : "hidden"));
            writePng(dialog.getWindow().getDecorView(), "target/update-dialog.png");
        }
        // next is still null if the wait ended on a dialog or ran out of steps.
        System.out.println("Moved on to: " + (next == null ? "nothing (still on " + start.getSimpleName() + ")"
                : next.getComponent().getShortClassName()));
    }

    /**
     * Draws the view at its laid-out size into an ARGB_8888 bitmap and saves it as PNG, a lossless
     * format, so the quality value 100 has no effect. FileOutputStream does not create the target
     * folder.
     */
    private static void writePng(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + path);
    }
}
