/*
 * Returns the user object as it stands after the update.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class ProfileUpdateResponseModel extends ResponseModel {

    @SerializedName("user")
    public UserResponse user;

}
