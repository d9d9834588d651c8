/*
 * Shows a completed purchase using the subject name, order label and amount that goToSuccessPage
 * puts in the intent. The label is either the server's order id or fixed text for a subject
 * already owned. The user then goes to MainActivity, either with the subject id under
 * "load_subject" or without extras. onCreate reads the extras before setting up views, text and
 * listeners. Pressing back does the same as the dashboard button.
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

public class PaymentSuccessActivity extends AppCompatActivity {

    private TextView tvSubjectName, tvOrderId, tvAmount;
    private MaterialButton btnAccessSubject, btnDashboard;
    private View gradientBackground;

    private int subjectId;
    private String subjectName;
    private String orderId;
    private double amount;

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

        setContentView(R.layout.activity_payment_success);

        // A missing extra gives 0, null, null or 0.0; setData replaces the null texts with
        // fallbacks.
        subjectId = getIntent().getIntExtra("subject_id", 0);
        subjectName = getIntent().getStringExtra("subject_name");
        orderId = getIntent().getStringExtra("order_id");
        amount = getIntent().getDoubleExtra("amount", 0.0);

        initViews();
        setupGradientBackground();
        setData();
        setupListeners();
    }

    private void initViews() {
        tvSubjectName = findViewById(R.id.tvSubjectName);
        tvOrderId = findViewById(R.id.tvOrderId);
        tvAmount = findViewById(R.id.tvAmount);
        btnAccessSubject = findViewById(R.id.btnAccessSubject);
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
        tvSubjectName.setText(subjectName != null ? subjectName : "Subject");
        // The fallback shows when the order_id extra is missing.
        tvOrderId.setText(orderId != null ? orderId : "SIP2025...");
        // The amount is formatted with two decimals, so a missing extra shows ₹0.00.
        tvAmount.setText("₹" + String.format("%.2f", amount));
    }

    private void setupListeners() {
        // Sends the subject id to MainActivity as the int extra "load_subject"; it is 0 if the
        // subject_id extra was missing.
        btnAccessSubject.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes the activities above an existing MainActivity, so back from the
            // dashboard does not lead to the payment screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("load_subject", subjectId);
            startActivity(intent);
            finish();
        });

        btnDashboard.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Back goes to the dashboard like the button, so the user does not return to the finished
     * payment flow.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
