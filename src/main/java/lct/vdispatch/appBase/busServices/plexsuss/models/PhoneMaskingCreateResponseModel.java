/*
 * Returns the substitute number for the requested one in new_to_number.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class PhoneMaskingCreateResponseModel extends ResponseModel {

    @SerializedName("new_to_number")
    public String new_to_number;

}
