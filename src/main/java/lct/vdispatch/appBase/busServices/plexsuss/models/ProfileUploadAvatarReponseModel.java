/*
 * Returns the user object after an avatar upload, in the shared response shape.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class ProfileUploadAvatarReponseModel extends ResponseModel {

    @SerializedName("user")
    public UserResponse user;
}
