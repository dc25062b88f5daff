/*
 * Returns the signed-in user object, or null if the key is missing.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class ProfileLoginResponseModel extends ResponseModel {

    @SerializedName("user")
    public UserResponse user;
}
