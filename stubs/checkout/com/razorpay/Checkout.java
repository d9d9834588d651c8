// Stand-in for the payment checkout SDK, a billing service that can't be had here. It takes no
// payment and always answers unpaid: open() reports an error to the activity on the main thread.
package com.razorpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {

    private String keyId;

    public void setKeyID(String keyId) {
        this.keyId = keyId;
    }

    public void open(Activity activity, JSONObject options) {
        if (activity instanceof PaymentResultListener) {
            PaymentResultListener listener = (PaymentResultListener) activity;
            new Handler(Looper.getMainLooper()).post(() -> listener.onPaymentError(0,
                    "No payment was made: the checkout is a stand-in for order "
                            + options.optString("order_id")));
        }
    }
}
