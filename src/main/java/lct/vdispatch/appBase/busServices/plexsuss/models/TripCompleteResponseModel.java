/*
 * Returns the trip as a TripResponse after completion.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class TripCompleteResponseModel extends ResponseModel {

    @SerializedName("trip")
    public TripResponse trip;
}
