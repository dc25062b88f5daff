/*
 * Extends the common response with settings, an active-trip indicator with its id, and a list of
 * drivers.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AppUpdateResponseModel extends ResponseModel {

    @SerializedName("settings")
    public SettingsResponse settings;

    /**
     * Primitive, so a missing key reads as false rather than null.
     */
    @SerializedName("hasActiveTripId")
    public boolean hasActiveTripId;

    @SerializedName("activeTripId")
    public String activeTripId;

    @SerializedName("drivers")
    public ArrayList<DriverResponse> drivers;
}
