/*
 * Shows a failed payment using the extras from PaymentActivity.onPaymentError: subject id, name,
 * amount and error text. It offers two ways out: retry, which starts PaymentActivity again with
 * only the subject id so that a new order is created, or the dashboard. onCreate reads the extras
 * first, then sets up views, background, text and listeners in that order, because setData and
 * setupListeners need the views. Pressing back does the same as the dashboard button.
 */
package com.app.sipathsala;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

public class PaymentFailedActivity extends AppCompatActivity {

    private TextView tvSubjectName, tvErrorMessage, tvAmount;
    private MaterialButton btnRetry, btnDashboard;
    private View gradientBackground;

    private int subjectId;
    private String subjectName;
    private double amount;
    private String errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screenshots disabled
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        getWindow().setStatusBarColor(Color.parseColor("#0f172a"));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_VISIBLE);

        setContentView(R.layout.activity_payment_failed);

        // A missing extra gives 0, null, 0.0 or null; setData swaps null text for fallback
        // wording.
        subjectId = getIntent().getIntExtra("subject_id", 0);
        subjectName = getIntent().getStringExtra("subject_name");
        // Read as a double to match the putExtra(double) in PaymentActivity; otherwise the default
        // 0.0 would show as ₹0.00.
        amount = getIntent().getDoubleExtra("amount", 0.0);
        errorMessage = getIntent().getStringExtra("error_message");

        initViews();
        setupGradientBackground();
        setData();
        setupListeners();
    }

    private void initViews() {
        tvSubjectName = findViewById(R.id.tvSubjectName);
        tvErrorMessage = findViewById(R.id.tvErrorMessage);
        tvAmount = findViewById(R.id.tvAmount);
        btnRetry = findViewById(R.id.btnRetry);
        btnDashboard = findViewById(R.id.btnDashboard);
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

    private void setData() {
        // Falls back to generic text when the name extra is missing or was null.
        tvSubjectName.setText(subjectName != null ? subjectName : "Subject");
        tvAmount.setText("₹" + String.format("%.2f", amount));
        tvErrorMessage.setText(errorMessage != null ? errorMessage : "Something went wrong. Please try again.");
    }

    private void setupListeners() {
        // Only the subject id goes back. If it is 0, PaymentActivity shows "Invalid subject" and
        // closes.
        btnRetry.setOnClickListener(v -> {
            // Go back to PaymentActivity to retry payment
            Intent intent = new Intent(this, PaymentActivity.class);
            intent.putExtra("subject_id", subjectId);
            startActivity(intent);
            // Finished so that the new PaymentActivity does not sit on top of this failed screen.
            finish();
        });

        btnDashboard.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes the activities above an existing MainActivity in the task, so the
            // payment screens do not stay behind the dashboard.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Back cannot return to the finished PaymentActivity, so it goes to the dashboard the same way
     * the button does.
     */
    @Override
    public void onBackPressed() {
        // Redirect to Dashboard on back press
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
