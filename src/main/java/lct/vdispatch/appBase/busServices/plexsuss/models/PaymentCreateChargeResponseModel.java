/*
 * Returns the created payment id with its expiry time and an internal code, beside the common
 * status fields.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class PaymentCreateChargeResponseModel extends ResponseModel {

    @SerializedName("expire_time")
    public DateTime expire_time;

    @SerializedName("payment_id")
    public String payment_id;

    @SerializedName("internal_code")
    public Integer internal_code;

}
