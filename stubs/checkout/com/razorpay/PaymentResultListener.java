// Stand-in for the payment checkout SDK's result callback: the members this app calls, no more.
package com.razorpay;

public interface PaymentResultListener {

    void onPaymentSuccess(String paymentId);

    void onPaymentError(int code, String response);
}
