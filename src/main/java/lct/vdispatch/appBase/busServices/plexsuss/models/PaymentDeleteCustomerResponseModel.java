/*
 * Adds nothing to the common response, so only the shared status fields come back.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class PaymentDeleteCustomerResponseModel extends ResponseModel {
}
