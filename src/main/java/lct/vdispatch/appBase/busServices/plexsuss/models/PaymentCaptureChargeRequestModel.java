/*
 * Names a payment to capture by id, with an amount and a fee; fee is primitive, so it is sent as
 * 0.0 when never set.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class PaymentCaptureChargeRequestModel extends RequestModel {
    @SerializedName("payment_id")
    public String payment_id;

    @SerializedName("amount")
    public Double amount;

    @SerializedName("fee")
    public double fee;
}
