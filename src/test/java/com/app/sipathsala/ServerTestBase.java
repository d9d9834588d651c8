package com.app.sipathsala;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Runs each test against a MockWebServer that api.base.url points the app at. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected final MockWebServer server = new MockWebServer();
    protected Application context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Frames wait for the clock, so the splash's endless animations do not run it ahead.
        ShadowChoreographer.setPaused(true);
        server.start();
        System.setProperty("api.base.url", server.url("/api/").toString());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    /** Runs the main looper, moving its clock stepMillis at a time, until done or 10 s have passed. */
    protected static void runUntil(long stepMillis, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            Thread.sleep(10);
        }
    }

    protected static Intent nextStarted(Activity activity, long stepMillis) throws InterruptedException {
        runUntil(stepMillis, () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Leaves the screen with back before a delayed reply arrives, then lets the reply in: nothing may open. */
    protected static void leaveThenNothingOpens(ActivityController<? extends ComponentActivity> controller) throws InterruptedException {
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        controller.pause().stop().destroy();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
