/*
 * Names the stored customer token to delete, along with the common device data.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class PaymentDeleteCustomerRequestModel extends RequestModel {

    @SerializedName("customer_token")
    public String customer_token;
}
