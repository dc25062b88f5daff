/*
 * Adds a boxed internal_code to the common response fields; it is null when the server sends none.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class PaymentCaptureChargeResponseModel extends ResponseModel {

    @SerializedName("internal_code")
    public Integer internal_code;

}
