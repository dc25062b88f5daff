/*
 * Names the trip to cancel by its id.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class TripCancelRequestModel extends RequestModel {
    @SerializedName("id")
    public String id;
}
