/*
 * Sends a payment method name and a card token to register a payment customer.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class PaymentCreateCustomerRequestModel extends RequestModel {

    @SerializedName("payment_method")
    public String payment_method;

    @SerializedName("card_token")
    public String card_token;

}
