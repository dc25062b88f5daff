/*
 * Carries sign-in data: name, email, a phone split into dial, region and national parts, and
 * social account ids, tokens and emails.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class ProfileLoginRequestModel extends RequestModel {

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

    public String google_user_id;
    public String google_user_id_token;
    public String google_user_email;

    public String facebook_user_id;
    public String facebook_user_access_token;
    public String facebook_user_email;
}
