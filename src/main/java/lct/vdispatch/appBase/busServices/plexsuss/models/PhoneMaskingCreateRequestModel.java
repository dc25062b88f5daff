/*
 * Sends the phone number to mask as to_number, along with the common device data.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class PhoneMaskingCreateRequestModel extends RequestModel {

    @SerializedName("to_number")
    public String to_number;

}
