/*
 * Sends edited profile fields in the same shape as the login request, with phone_verify_code
 * added. The social account fields are absent here.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class ProfileUpdateRequestModel extends RequestModel {

    @SerializedName("name")
    public String name;

    @SerializedName("email")
    public String email;

    @SerializedName("phone_dial_code")
    public String phone_dial_code;

    @SerializedName("phone_region_code")
    public String phone_region_code;

    @SerializedName("phone_national")
    public String phone_national;

    @SerializedName("phone_verify_code")
    public String phone_verify_code;
}
