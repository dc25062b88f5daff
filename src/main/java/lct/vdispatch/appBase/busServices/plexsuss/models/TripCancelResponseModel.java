/*
 * Returns the trip as a TripResponse after cancellation.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class TripCancelResponseModel extends ResponseModel {

    @SerializedName("trip")
    public TripResponse trip;
}
