/*
 * Runs the purchase of one subject. onCreate checks the subject id, fetchOrderDetails asks the
 * server to create an order, and a delayed startPayment opens Razorpay Checkout using values from
 * that reply. Checkout reports to onPaymentSuccess or onPaymentError. A success goes to
 * verifyPayment and, if the server accepts it, to PaymentSuccessActivity; an error goes to
 * PaymentFailedActivity. Later steps read the order fields stored from the first reply, and
 * isPaymentInitiated is shared by startPayment, both result callbacks and onBackPressed. onDestroy
 * removes the pending delayed start and cancels the order request.
 */
package com.app.sipathsala;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.sipathsala.responses.OrderResponse;
import com.app.sipathsala.responses.VerifyResponse;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements PaymentResultListener, and startPayment passes this activity to Checkout.open, so
 * checkout results come back to onPaymentSuccess and onPaymentError.
 */
public class PaymentActivity extends AppCompatActivity implements PaymentResultListener {

    private TextView tvSubjectName, tvAmount, tvOrderId, tvError;
    private ProgressBar progressBar;
    private View gradientBackground;
    private SessionManager sessionManager;
    private SecurityManager securityManager;
    /**
     * Created with no Looper argument during construction on the main thread, so posted runnables
     * such as the delayed startPayment run on the UI thread.
     */
    private Handler handler = new Handler();
    // The order request, cancelled in onDestroy so that a late reply cannot open the checkout
    private Call<OrderResponse> orderCall;

    /**
     * Taken from the launching intent; a value of 0 or below makes onCreate close the screen.
     */
    private int subjectId;
    private String subjectName;
    /**
     * Rupee amount from the order reply, shown with two decimals; checkout is given getAmountPaisa
     * separately.
     */
    private double amount;
    /**
     * Server order id from createOrder; it goes to Checkout and is sent again in verifyPayment.
     */
    private String orderId;
    /**
     * Used only for the order label on screen.
     */
    private String customOrderId;
    /**
     * Filled in by onPaymentSuccess.
     */
    private String razorpayPaymentId = "";
    private String razorpaySignature = "";

    // Track payment initiation
    private boolean isPaymentInitiated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screenshots disabled
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(Color.parseColor("#0f172a"));
        // SYSTEM_UI_FLAG_VISIBLE is 0, so this call clears every system UI visibility flag rather
        // than adding one.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_VISIBLE);

        // Must come before initViews, whose findViewById calls need this layout.
        setContentView(R.layout.activity_payment);

        sessionManager = new SessionManager(this);
        securityManager = new SecurityManager(this);

        // Defaults to 0 when the extra is missing, and the check below treats 0 as invalid.
        subjectId = getIntent().getIntExtra("subject_id", 0);

        // Returning here skips initViews; onDestroy still runs after finish, but it only touches
        // the handler and orderCall, which is still null.
        if (subjectId <= 0) {
            Toast.makeText(this, "Invalid subject", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views must be looked up first, because fetchOrderDetails at once calls showLoading and
        // tvError.
        initViews();
        setupGradientBackground();
        fetchOrderDetails();
    }

    private void initViews() {
        tvSubjectName = findViewById(R.id.tvSubjectName);
        tvAmount = findViewById(R.id.tvAmount);
        tvOrderId = findViewById(R.id.tvOrderId);
        tvError = findViewById(R.id.tvError);
        progressBar = findViewById(R.id.progressBar);
        gradientBackground = findViewById(R.id.gradientBackground);
    }

    private void setupGradientBackground() {
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{
                        Color.parseColor("#0f172a"),
                        Color.parseColor("#1a1a2e"),
                        Color.parseColor("#0f3460")
                }
        );
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientBackground.setBackground(gradient);
    }

    /**
     * Asks the server to create an order for this subject and user. The reply either fills the
     * summary and schedules checkout, sends the user to the success screen when the subject is
     * already owned, or shows an error.
     */
    private void fetchOrderDetails() {
        showLoading(true);
        tvError.setVisibility(View.GONE);

        String userId = sessionManager.getUserId();

        // Stops before any request, so orderCall stays null and the error text stays on screen.
        if (userId == null || userId.isEmpty()) {
            showError("Please login again");
            return;
        }

        // The subject id is sent as its decimal string; for example, 12 becomes "12".
        Call<OrderResponse> call = ApiClient.getApiInterface().createOrder(
                String.valueOf(subjectId),
                userId,
                "U2FsdGVkX19vIgsTQpwHQpoPwQt/iHmnHB1yBjVyAAE4FUuj2Jfo8Tbt1Dq7R7MY"
        );
        // Kept so that onDestroy can cancel the request.
        orderCall = call;

        call.enqueue(new Callback<OrderResponse>() {
            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                // The spinner is hidden before branching; every branch below then shows content,
                // calls showError, or leaves the screen.
                showLoading(false);

                if (response.isSuccessful() && response.body() != null) {
                    OrderResponse orderResponse = response.body();

                    if (orderResponse.isStatus()) {
                        // Stored before checkout starts, because verifyPayment and onPaymentError
                        // read orderId, subjectName and amount from these fields later.
                        subjectName = orderResponse.getSubjectName();
                        amount = orderResponse.getAmount();
                        orderId = orderResponse.getOrderId();
                        customOrderId = orderResponse.getCustomOrderId();

                        tvSubjectName.setText(subjectName);
                        // String.format uses the default locale; for example, 499.0 shows as
                        // ₹499.00 where the decimal mark is a dot.
                        tvAmount.setText("₹" + String.format("%.2f", amount));
                        tvOrderId.setText("Order: " + customOrderId);

                        // Start payment after a short delay
                        handler.postDelayed(() -> startPayment(orderResponse), 500);

                    } else {
                        // The order is refused because the subject is owned, so the success screen
                        // opens with a fixed label instead of an order id.
                        if (orderResponse.isAlreadyPurchased()) {
                            Toast.makeText(PaymentActivity.this, "You already own this subject!", Toast.LENGTH_SHORT).show();
                            goToSuccessPage(subjectName, "Already Purchased", amount);
                        } else {
                            // The server's message is shown as it is.
                            showError(orderResponse.getMessage());
                        }
                    }
                } else {
                    // Covers a non-2xx status or an empty body.
                    showError("Failed to create order. Please try again.");
                }
            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {
                // Cancelled in onDestroy: the screen is gone.
                if (call.isCanceled()) {
                    // Skips showLoading and showError, which would touch views of a finished
                    // activity.
                    return;
                }
                showLoading(false);
                showError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Builds the Checkout options from the order reply and opens the payment sheet. The flag lets
     * only one sheet open per initiation.
     */
    private void startPayment(OrderResponse orderResponse) {
        // Prevent multiple payment initiations
        if (isPaymentInitiated) {
            return;
        }
        // Set before open, so a repeated call cannot open a second sheet; the catch and both
        // result callbacks clear it.
        isPaymentInitiated = true;

        try {
            Checkout co = new Checkout();
            // The key id comes from the server reply, not from the app.
            co.setKeyID(orderResponse.getKeyId());

            JSONObject options = new JSONObject();
            options.put("name", "SI Pathsala");
            options.put("description", "Purchase: " + orderResponse.getSubjectName());
            options.put("order_id", orderResponse.getOrderId());
            // Passed as the reply gives it, separate from the rupee amount shown on screen.
            options.put("amount", orderResponse.getAmountPaisa());
            options.put("currency", orderResponse.getCurrency());
            options.put("prefill.name", orderResponse.getStudentName());
            options.put("prefill.email", orderResponse.getStudentEmail());
            options.put("prefill.contact", orderResponse.getStudentMobile());
            options.put("theme.color", "#f87626");
            options.put("method", "upi");

            // Attached under the key "options"; note that intent is the string "true", not a
            // boolean.
            JSONObject upiOptions = new JSONObject();
            upiOptions.put("intent", "true");
            upiOptions.put("mode", "UPI_INTENT");
            options.put("options", upiOptions);
            options.put("timeout", 600); //10min waiting

            // The outcome arrives later in onPaymentSuccess or onPaymentError on this activity.
            co.open(this, options);

        } catch (Exception e) {
            // Catches a JSONException from put or any error thrown by open; clearing the flag
            // below allows back presses and a later start again.
            e.printStackTrace();
            showError("Payment initialization failed: " + e.getMessage());
            isPaymentInitiated = false; // Reset on error
        }
    }

    /**
     * Clears the guard, then verifies the Checkout payment id against the stored orderId. The
     * signature argument is sent as an empty string.
     */
    @Override
    public void onPaymentSuccess(String razorpayPaymentId) {
        // Reset flag
        isPaymentInitiated = false;

        this.razorpayPaymentId = razorpayPaymentId;

        verifyPayment(razorpayPaymentId, orderId, "");
    }

    /**
     * Clears the guard and opens the failed screen. It passes the stored subject fields and the
     * raw response text, then finishes so this screen leaves the back stack.
     */
    @Override
    public void onPaymentError(int code, String response) {
        // Reset flag
        isPaymentInitiated = false;

        // Show error toast with the message from Razorpay
        Toast.makeText(this, "Payment failed: " + response, Toast.LENGTH_LONG).show();

        // Redirect to Payment Failed Screen
        Intent intent = new Intent(this, PaymentFailedActivity.class);
        intent.putExtra("subject_id", subjectId);
        intent.putExtra("subject_name", subjectName);
        intent.putExtra("amount", amount);
        intent.putExtra("error_message", response);
        startActivity(intent);
        finish();
    }

    /**
     * Sends the order id, payment id, signature, subject and user to the server. When the reply's
     * status is true, the success page gets the name, order id and amount from this reply, not
     * from the stored fields.
     */
    private void verifyPayment(String paymentId, String orderId, String signature) {
        showLoading(true);
        tvError.setVisibility(View.GONE);

        String userId = sessionManager.getUserId();
        // Stops before the request; the payment id stays only in razorpayPaymentId.
        if (userId == null || userId.isEmpty()) {
            showError("User session expired. Please login again.");
            return;
        }

        Call<VerifyResponse> call = ApiClient.getApiInterface().verifyPayment(
                orderId,
                paymentId,
                signature,
                String.valueOf(subjectId),
                userId,
                "U2FsdGVkX19vIgsTQpwHQpoPwQt/iHmnHB1yBjVyAAE4FUuj2Jfo8Tbt1Dq7R7MY"
        );

        call.enqueue(new Callback<VerifyResponse>() {
            @Override
            public void onResponse(Call<VerifyResponse> call, Response<VerifyResponse> response) {
                showLoading(false);

                if (response.isSuccessful() && response.body() != null) {
                    VerifyResponse verifyResponse = response.body();

                    // A 2xx reply can still reject the payment through a false status, and the
                    // server's message is then shown.
                    if (verifyResponse.isStatus()) {
                        Toast.makeText(PaymentActivity.this, "Payment successful! 🎉", Toast.LENGTH_SHORT).show();

                        goToSuccessPage(
                                verifyResponse.getSubjectName(),
                                verifyResponse.getCustomOrderId(),
                                verifyResponse.getAmount()
                        );
                    } else {
                        showError("Payment verification failed: " + verifyResponse.getMessage());
                    }
                } else {
                    // errorBody().string() reads the stream and can throw, so the catch falls back
                    // to the same generic text.
                    try {
                        if (response.errorBody() != null) {
                            String errorBody = response.errorBody().string();
                            showError("Server error: " + errorBody);
                        } else {
                            showError("Failed to verify payment. Please contact support.");
                        }
                    } catch (Exception e) {
                        showError("Failed to verify payment. Please contact support.");
                    }
                }
            }

            @Override
            public void onFailure(Call<VerifyResponse> call, Throwable t) {
                showLoading(false);
                showError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * The extras use the keys PaymentSuccessActivity reads, and finish keeps this screen out of
     * the back stack.
     */
    private void goToSuccessPage(String subjectName, String orderId, double amount) {
        Intent intent = new Intent(this, PaymentSuccessActivity.class);
        intent.putExtra("subject_id", subjectId);
        intent.putExtra("subject_name", subjectName);
        intent.putExtra("order_id", orderId);
        intent.putExtra("amount", amount);
        startActivity(intent);
        finish();
    }

    /**
     * Showing the spinner also hides any earlier error, while hiding it leaves the error view
     * unchanged.
     */
    private void showLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        if (isLoading) {
            tvError.setVisibility(View.GONE);
        }
    }

    /**
     * Also hides the spinner, so callers need not call showLoading(false) first; the message
     * appears both inline and as a long toast.
     */
    private void showError(String message) {
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Back is ignored only while isPaymentInitiated is true, that is, from startPayment until a
     * result callback or an open failure.
     */
    @Override
    public void onBackPressed() {
        // Don't allow back press during payment
        if (!isPaymentInitiated) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending runnable, including the delayed startPayment, so
        // checkout cannot open after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        if (orderCall != null) {
            // After cancel, Retrofit calls onFailure with isCanceled() true, and that callback
            // returns early.
            orderCall.cancel();
        }
    }
}
