/*
 * Opens the success and failed result screens with one fixed set of extras and checks what each
 * one shows and where its buttons and back lead. Every button check requires the expected activity
 * to start and the result screen to finish. Screens are built through setup(), so views and click
 * listeners exist before any click.
 */
package com.app.sipathsala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.app.sipathsala.ServerTestBase.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentResultScreensTest {

    /**
     * All extras either screen reads go into one intent, so one helper serves both; an amount of
     * 1000.0 is shown as ₹1000.00.
     */
    private <T extends Activity> T open(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("subject_id", 3)
                .putExtra("subject_name", "Chemistry")
                .putExtra("order_id", "SIP20260003")
                .putExtra("amount", 1000.0)
                .putExtra("error_message", "No payment was made");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each check sees only starts that
     * happen after the one before.
     */
    private static Intent click(Activity activity, int button, Class<?> expected) {
        activity.findViewById(button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return started;
    }

    /**
     * The screen is built with no extras at all, so back must lead to MainActivity even without
     * purchase data.
     */
    private static void backOpensDashboard(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void successScreenShowsPurchaseAndOpensSubjectOrDashboard() {
        PaymentSuccessActivity success = open(PaymentSuccessActivity.class);
        assertEquals("Chemistry", text(success, R.id.tvSubjectName));
        assertEquals("SIP20260003", text(success, R.id.tvOrderId));
        assertEquals("₹1000.00", text(success, R.id.tvAmount));
        Intent main = click(success, R.id.btnAccessSubject, MainActivity.class);
        // The subject id 3 travels to the dashboard as load_subject.
        assertEquals(3, main.getIntExtra("load_subject", 0));

        // A fresh screen is opened because the first one finished after its click.
        click(open(PaymentSuccessActivity.class), R.id.btnDashboard, MainActivity.class);
        backOpensDashboard(PaymentSuccessActivity.class);
    }

    @Test
    public void failedScreenShowsErrorAndRetriesOrOpensDashboard() {
        PaymentFailedActivity failed = open(PaymentFailedActivity.class);
        assertEquals("Chemistry", text(failed, R.id.tvSubjectName));
        assertEquals("No payment was made", text(failed, R.id.tvErrorMessage));
        assertEquals("₹1000.00", text(failed, R.id.tvAmount));
        Intent retry = click(failed, R.id.btnRetry, PaymentActivity.class);
        // Retry hands the same subject id 3 back to PaymentActivity.
        assertEquals(3, retry.getIntExtra("subject_id", 0));

        click(open(PaymentFailedActivity.class), R.id.btnDashboard, MainActivity.class);
        backOpensDashboard(PaymentFailedActivity.class);
    }
}
