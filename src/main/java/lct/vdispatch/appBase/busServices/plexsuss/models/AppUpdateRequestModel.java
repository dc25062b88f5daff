/*
 * Adds a boxed vehicle type id, which may stay null, to the common device data.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class AppUpdateRequestModel extends RequestModel {

    @SerializedName("vehicle_type_id")
    public Integer vehicle_type_id;
}
