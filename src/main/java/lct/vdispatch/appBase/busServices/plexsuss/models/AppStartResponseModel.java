/*
 * Adds settings and user objects to the common response status fields; either is null when its
 * JSON key is missing.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class AppStartResponseModel extends ResponseModel {

    @SerializedName("settings")
    public SettingsResponse settings;

    @SerializedName("user")
    public UserResponse user;
}
