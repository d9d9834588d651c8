/*
 * Launches the manifest's launcher activity, which must be SplashActivity, against queued
 * check_version replies. It checks where the splash leads: the main screen for a valid session,
 * login otherwise, the no-internet screen when offline, and an update dialog when the server's
 * version code is above the app's. Tests step the main looper in 50 or 100 ms steps so that
 * replies arrive and the splash's delays run. The splash field lets the update tests read what the
 * activity started after the dialog was handled.
 */
package com.app.sipathsala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class SplashActivityTest extends ServerTestBase {

    /**
     * The tests treat version code 1 and name 1.0.0 as the app's own version and 2 / 1.1.0 as
     * newer. The date is fixed so the dialog text can be matched exactly.
     */
    private static final String VERSION = "{\"status\":true,\"version_code\":%d,\"version\":\"%s\","
            + "\"date_of_update\":\"2026-12-01\",\"force_update\":%b}";

    private SplashActivity splash;

    /**
     * The launch is resolved from the manifest and checked to name SplashActivity, so a manifest
     * change fails here first.
     */
    private ActivityController<SplashActivity> launching() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    private SplashActivity launch() {
        return launching().get();
    }

    /**
     * Queues a newer version (code 2) and waits up to 1000 steps of 50 ms for a dialog, then
     * checks that the versions get a "v" prefix and the date a "Released: " prefix.
     */
    private Dialog updateDialog(boolean force) throws Exception {
        server.enqueue(json(String.format(VERSION, 2, "1.1.0", force)));
        splash = launch();
        runUntil(50, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("v1.0.0", ((TextView) dialog.findViewById(R.id.tvCurrentVersion)).getText().toString());
        assertEquals("v1.1.0", ((TextView) dialog.findViewById(R.id.tvNewVersion)).getText().toString());
        assertEquals("Released: 2026-12-01", ((TextView) dialog.findViewById(R.id.tvUpdateDate)).getText().toString());
        return dialog;
    }

    @Test
    public void launcherShowsVersionChecksServerAndOpensMainForValidSession() throws Exception {
        new SessionManager(context).createSession("token", "1", "Nimal", "0771234567", null, null);
        server.enqueue(json(String.format(VERSION, 1, "1.0.0", false)));
        SplashActivity splash = launch();
        assertEquals("Version 1.0.0", text(splash, R.id.versionText));
        // check_version is the first and only request the splash makes.
        assertEquals("/api/check_version", server.takeRequest().getPath());
        assertEquals(MainActivity.class.getName(), nextStarted(splash, 100).getComponent().getClassName());
    }

    @Test
    public void expiredSessionIsClearedAndOpensLogin() throws Exception {
        SessionManager session = new SessionManager(context);
        session.createSession("token", "1", "Nimal", "0771234567", null, null);
        // An expiry of 1 ms after the epoch makes the stored session expired before launch; the
        // splash then opens login and clears the user id.
        context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).edit().putLong("token_expiry", 1).commit();
        server.enqueue(json(String.format(VERSION, 1, "1.0.0", false)));
        SplashActivity splash = launch();
        assertEquals(LoginActivity.class.getName(), nextStarted(splash, 100).getComponent().getClassName());
        assertNull(session.getUserId());
    }

    @Test
    public void noNetworkSkipsCheckAndOpensNoInternetAfterThreeSeconds() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the splash makes no request. Nothing has started at 2.9 s and the
        // no-internet screen has by 3.1 s, so the delay falls between those times.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(NoInternetActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void leavingWithBackBeforeVersionReplyOpensNothing() throws Exception {
        // A 300 ms header delay keeps the version reply pending while the splash is left with
        // back.
        server.enqueue(json(String.format(VERSION, 1, "1.0.0", false)).setHeadersDelay(300, TimeUnit.MILLISECONDS));
        leaveThenNothingOpens(launching());
    }

    @Test
    public void optionalUpdateLaterMovesOn() throws Exception {
        Dialog dialog = updateDialog(false);
        // Later closes the dialog, and with no stored session the splash goes on to login.
        dialog.findViewById(R.id.btnLater).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(LoginActivity.class.getName(), nextStarted(splash, 100).getComponent().getClassName());
    }

    @Test
    public void optionalUpdateNowOpensDownloadLinkAndMovesOn() throws Exception {
        Dialog dialog = updateDialog(false);
        dialog.findViewById(R.id.btnUpdateNow).performClick();
        // Update now first starts a view intent for the download address; the splash still moves
        // on to login afterwards.
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/download/", view.getDataString());
        assertEquals(LoginActivity.class.getName(), nextStarted(splash, 100).getComponent().getClassName());
    }

    @Test
    public void forcedUpdateHidesLaterCannotBeCancelledAndHoldsSplash() throws Exception {
        Dialog dialog = updateDialog(true);
        // In a forced update Later is hidden and the dialog cannot be cancelled. After 10 s of
        // looper time it is still showing and nothing has started.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnLater).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }
}
