/*
 * Carries a user profile, including its access token, as Gson reads it from JSON. The id is a
 * primitive long and reads 0 when its key is missing, while the Boolean flag stays null in that
 * case.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class UserResponse
{
    @SerializedName("id")
    public long                     id;

    @SerializedName("access_token")
    public String                   access_token;

    @SerializedName("name")
    public String                   name;

    @SerializedName("email")
    public String                   email;

    @SerializedName("avatar")
    public String                   avatar;

    /**
     * The phone number arrives split into a region code, a dial code and the national part, each
     * as its own string.
     */
    @SerializedName("phone_region_code")
    public String                   phone_region_code;

    @SerializedName("phone_dial_code")
    public String                   phone_dial_code;

    @SerializedName("phone_national")
    public String                   phone_national;


    /**
     * Hash code used for phone verification.
     */
    @SerializedName("phone_verify_hashcode")
    public String                   phone_verify_hashcode;

    /**
     * Indicates whether phone # verification is required.
     */
    @SerializedName("phone_verify_required")
    public Boolean                  phone_verify_required;

}
