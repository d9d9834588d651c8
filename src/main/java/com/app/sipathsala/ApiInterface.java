/*
 * Declares the three server calls the app makes through Retrofit: a GET version check and two
 * form-encoded POSTs that create an order and verify a payment. Each POST carries a user id, a
 * subject id and an api key. Each path is resolved against the base URL that ApiClient picks.
 */
package com.app.sipathsala;

import com.app.sipathsala.responses.OrderResponse;
import com.app.sipathsala.responses.UpdateResponse;
import com.app.sipathsala.responses.VerifyResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ApiInterface {

    @GET("check_version")
    Call<UpdateResponse> checkVersion();

    @FormUrlEncoded
    @POST("create_order")
    Call<OrderResponse> createOrder(@Field("subject_id") String subjectId,
                                    @Field("user_id") String userId,
                                    @Field("api_key") String apiKey);

    /**
     * Fields are written in parameter order, so the body begins
     * razorpay_order_id=…&razorpay_payment_id=…, which PaymentActivityTest relies on.
     */
    @FormUrlEncoded
    @POST("verify_payment")
    Call<VerifyResponse> verifyPayment(@Field("razorpay_order_id") String orderId,
                                       @Field("razorpay_payment_id") String paymentId,
                                       @Field("razorpay_signature") String signature,
                                       @Field("subject_id") String subjectId,
                                       @Field("user_id") String userId,
                                       @Field("api_key") String apiKey);
}
