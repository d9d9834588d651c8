/*
 * Drives PaymentActivity against the MockWebServer that ServerTestBase starts. Each test queues
 * the server's replies in the order the screen will ask for them, then opens the screen for a
 * subject with or without a stored session. It then steps the main looper and checks the posted
 * form, the texts shown and which screen opens next. The checkout in this build only ever reports
 * that no payment was made, so the paid flows call onPaymentSuccess on the activity themselves.
 */
package com.app.sipathsala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PaymentActivityTest extends ServerTestBase {

    /**
     * The create_order reply: amount is shown as ₹1500.00, custom_order_id is shown in the order
     * line, and order_id order_7 is what verify_payment must send back.
     */
    private static final String ORDER = "{\"status\":true,\"order_id\":\"order_7\",\"custom_order_id\":\"SIP20260007\","
            + "\"amount\":1500.0,\"amount_paisa\":150000,\"currency\":\"INR\",\"subject_name\":\"Physics\","
            + "\"key_id\":\"test_key\"}";

    /**
     * With loggedIn, a session for user 1 is stored first, so the form carries user_id=1. The
     * controller is returned so a test can also drive the lifecycle, as leaveThenNothingOpens
     * does.
     */
    private ActivityController<PaymentActivity> buying(int subjectId, boolean loggedIn) {
        if (loggedIn) {
            new SessionManager(context).createSession("token", "1", "Nimal", "0771234567", null, null);
        }
        Intent intent = new Intent(context, PaymentActivity.class).putExtra("subject_id", subjectId);
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup();
    }

    private PaymentActivity buy(int subjectId, boolean loggedIn) {
        return buying(subjectId, loggedIn).get();
    }

    /**
     * Buys subject 2 and waits until the order is shown. The waits move the clock 1 ms a step, so
     * that frames run but the checkout, 500 ms later, only opens when a test moves the clock on.
     */
    private PaymentActivity orderShown() throws Exception {
        server.enqueue(json(ORDER));
        PaymentActivity payment = buy(2, true);
        // The order line stays empty until the reply has been handled, so its text marks when the
        // order is on screen.
        runUntil(1, () -> text(payment, R.id.tvOrderId).length() > 0);
        return payment;
    }

    private String errorShown(PaymentActivity payment) throws Exception {
        runUntil(1, () -> payment.findViewById(R.id.tvError).getVisibility() == View.VISIBLE);
        return text(payment, R.id.tvError);
    }

    @Test
    public void buyingShowsOrderOpensCheckoutAndUnpaidAnswerOpensFailedScreen() throws Exception {
        PaymentActivity payment = orderShown();
        // takeRequest waits for and removes the oldest request; here that is create_order.
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/create_order", request.getPath());
        String form = request.getBody().readUtf8();
        // Only the start of api_key is fixed, so the check uses a prefix; the field order follows
        // the ApiInterface parameters.
        assertTrue(form, form.startsWith("subject_id=2&user_id=1&api_key=U2FsdGVk"));
        assertEquals("Physics", text(payment, R.id.tvSubjectName));
        assertEquals("₹1500.00", text(payment, R.id.tvAmount));
        assertEquals("Order: SIP20260007", text(payment, R.id.tvOrderId));

        // Moving the clock 500 ms opens the checkout. It answers unpaid, so the activity starts
        // the failed screen with the subject and error text and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent failed = shadowOf(payment).getNextStartedActivity();
        assertEquals(PaymentFailedActivity.class.getName(), failed.getComponent().getClassName());
        assertEquals(2, failed.getIntExtra("subject_id", 0));
        assertEquals("Physics", failed.getStringExtra("subject_name"));
        assertTrue(failed.getStringExtra("error_message").startsWith("No payment was made"));
        assertTrue(payment.isFinishing());
    }

    @Test
    public void invalidSubjectFinishesAndMissingUserAsksToLogIn() {
        // Subject 1 with no session shows the login message, and subject 0 closes the screen. A
        // request count of 0 proves neither one reaches the server.
        assertEquals("Please login again", text(buy(1, false), R.id.tvError));
        assertTrue(buy(0, true).isFinishing());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void refusedOrderShowsServerMessage() throws Exception {
        server.enqueue(json("{\"status\":false,\"message\":\"Subject not found\"}"));
        // With status false, the screen shows the reply's message text as it stands.
        assertEquals("Subject not found", errorShown(buy(9, true)));
    }

    @Test
    public void leavingBeforeOrderReplyOpensNothing() throws Exception {
        // A 300 ms header delay keeps the reply in flight while back is pressed and the screen is
        // destroyed.
        server.enqueue(json(ORDER).setHeadersDelay(300, TimeUnit.MILLISECONDS));
        leaveThenNothingOpens(buying(2, true));
    }

    @Test
    public void alreadyPurchasedOpensSuccessScreen() throws Exception {
        // status false together with already_purchased true leads to the success screen instead of
        // an error; the order line there reads "Already Purchased".
        server.enqueue(json("{\"status\":false,\"already_purchased\":true}"));
        PaymentActivity payment = buy(2, true);
        Intent success = nextStarted(payment, 1);
        assertEquals(PaymentSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("Already Purchased", success.getStringExtra("order_id"));
    }

    @Test
    public void httpErrorAndNetworkFailureShowTheirMessages() throws Exception {
        // A 500 with no body gives the fixed retry message. After shutdown the connection itself
        // fails, and that path prefixes the failure text with "Network error: ".
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("Failed to create order. Please try again.", errorShown(buy(2, true)));
        server.shutdown();
        assertTrue(errorShown(buy(2, true)).startsWith("Network error: "));
    }

    @Test
    public void paidCheckoutIsVerifiedAndOpensSuccessScreen() throws Exception {
        PaymentActivity payment = orderShown();
        // The verify reply is queued only after the order is shown, so the two replies reach their
        // calls in order.
        server.enqueue(json("{\"status\":true,\"subject_name\":\"Physics\",\"custom_order_id\":\"SIP20260007\",\"amount\":1500.0}"));
        // Called directly because the checkout here never reports success.
        payment.onPaymentSuccess("pay_42");
        Intent success = nextStarted(payment, 1);
        server.takeRequest();
        // The first takeRequest removes create_order, so this one is verify_payment. Its signature
        // field goes out empty, since only a payment id is given.
        RecordedRequest verify = server.takeRequest();
        assertEquals("/api/verify_payment", verify.getPath());
        assertTrue(verify.getBody().readUtf8().startsWith(
                "razorpay_order_id=order_7&razorpay_payment_id=pay_42&razorpay_signature=&subject_id=2&user_id=1&api_key=U2FsdGVk"));
        assertEquals(PaymentSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("Physics", success.getStringExtra("subject_name"));
        assertEquals("SIP20260007", success.getStringExtra("order_id"));
        // A delta of 0 means the amount from the reply must come through exactly.
        assertEquals(1500.0, success.getDoubleExtra("amount", 0), 0);
    }

    @Test
    public void failedVerificationShowsReasonAndHttpErrorShowsBody() throws Exception {
        PaymentActivity payment = orderShown();
        // A refused verification shows the server's message after "Payment verification failed: ".
        server.enqueue(json("{\"status\":false,\"message\":\"Order not found\"}"));
        payment.onPaymentSuccess("pay_42");
        assertEquals("Payment verification failed: Order not found", errorShown(payment));

        // The same screen accepts a second success call after a failure; an HTTP error shows its
        // raw body after "Server error: ".
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        payment.onPaymentSuccess("pay_42");
        assertEquals("Server error: boom", errorShown(payment));
    }
}
