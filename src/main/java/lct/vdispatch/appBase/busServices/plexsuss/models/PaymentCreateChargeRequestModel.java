/*
 * Describes a charge to create: the stored customer token and method, the trip and driver it
 * belongs to, amount and fee, the card's brand, last four digits and expiry, and a description.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class PaymentCreateChargeRequestModel extends RequestModel {

    @SerializedName("payment_customer_token")
    public String payment_customer_token;

    @SerializedName("payment_method")
    public String payment_method;

    @SerializedName("trip_id")
    public String trip_id;

    @SerializedName("amount")
    public Double amount;

    @SerializedName("fee")
    public Double fee;

    @SerializedName("drv_id")
    public String drv_id;

    @SerializedName("drv_name")
    public String drv_name;

    @SerializedName("cc_brand")
    public String cc_brand;

    @SerializedName("cc_last4")
    public String cc_last4;

    @SerializedName("cc_exp_month")
    public Integer cc_exp_month;

    @SerializedName("cc_exp_year")
    public Integer cc_exp_year;

    @SerializedName("description")
    public String description;

    /**
     * Primitive boolean, so it is always written out and defaults to false when not set.
     */
    @SerializedName("capture")
    public boolean capture;
}
