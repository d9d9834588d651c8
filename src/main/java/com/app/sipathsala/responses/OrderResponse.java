/*
 * Holds the server's reply to an order request. Gson reads it from JSON by matching each
 * snake_case key to its field through @SerializedName. With no setters and no declared
 * constructor, Gson fills the private fields by reflection and callers only read them.
 */
package com.app.sipathsala.responses;

import com.google.gson.annotations.SerializedName;

public class OrderResponse {

    /**
     * A key missing from the JSON leaves its field at the Java default, so status reads false,
     * numbers read 0 and every String getter returns null.
     */
    @SerializedName("status")
    private boolean status;

    @SerializedName("message")
    private String message;

    @SerializedName("order_id")
    private String orderId;

    /**
     * The total comes twice, as a double here and as an int in amount_paisa; each is parsed on its
     * own and nothing here keeps the two in step.
     */
    @SerializedName("amount")
    private double amount;

    @SerializedName("amount_paisa")
    private int amountPaisa;

    @SerializedName("currency")
    private String currency;

    @SerializedName("subject_name")
    private String subjectName;

    @SerializedName("subject_price")
    private double subjectPrice;

    @SerializedName("custom_order_id")
    private String customOrderId;

    @SerializedName("student_name")
    private String studentName;

    @SerializedName("student_email")
    private String studentEmail;

    @SerializedName("student_mobile")
    private String studentMobile;

    @SerializedName("key_id")
    private String keyId;

    /**
     * Reads false when the key is absent, so such a reply cannot be told apart from one that
     * explicitly reports false.
     */
    @SerializedName("already_purchased")
    private boolean alreadyPurchased;

    public boolean isStatus() { return status; }

    public String getMessage() { return message; }

    public String getOrderId() { return orderId; }

    public double getAmount() { return amount; }

    public int getAmountPaisa() { return amountPaisa; }

    public String getCurrency() { return currency; }

    public String getSubjectName() { return subjectName; }

    public double getSubjectPrice() { return subjectPrice; }

    public String getCustomOrderId() { return customOrderId; }

    public String getStudentName() { return studentName; }

    public String getStudentEmail() { return studentEmail; }

    public String getStudentMobile() { return studentMobile; }

    public String getKeyId() { return keyId; }

    public boolean isAlreadyPurchased() { return alreadyPurchased; }
}
