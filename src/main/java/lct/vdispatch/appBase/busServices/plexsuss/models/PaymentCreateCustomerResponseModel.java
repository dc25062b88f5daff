/*
 * Holds the new customer token. The static RESPOND_CODE_INVALID_CARD is not serialized by Gson and
 * sits beside the inherited code field.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class PaymentCreateCustomerResponseModel extends ResponseModel {

    public static final int RESPOND_CODE_INVALID_CARD = 2001;

    @SerializedName("customer_token")
    public String customer_token;

}
