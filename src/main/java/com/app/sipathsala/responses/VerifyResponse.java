/*
 * Holds the JSON reply to a verification request, which Gson fills through @SerializedName keys.
 * The class exposes it through getters only.
 */
package com.app.sipathsala.responses;

import com.google.gson.annotations.SerializedName;

public class VerifyResponse {
    @SerializedName("status")
    private boolean status;

    @SerializedName("message")
    private String message;

    @SerializedName("subject_name")
    private String subjectName;

    @SerializedName("custom_order_id")
    private String customOrderId;

    /**
     * Parsed as a double; a missing key leaves 0.0 rather than failing.
     */
    @SerializedName("amount")
    private double amount;

    /**
     * Reads false both when the key is false and when it is absent from the reply.
     */
    @SerializedName("already_enrolled")
    private boolean alreadyEnrolled;

    public boolean isStatus() { return status; }

    public String getMessage() { return message; }

    public String getSubjectName() { return subjectName; }

    public String getCustomOrderId() { return customOrderId; }

    public double getAmount() { return amount; }

    public boolean isAlreadyEnrolled() { return alreadyEnrolled; }
}
