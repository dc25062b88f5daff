/*
 * Returns the trip details and a list of DriverResponse entries; each is null if its key is
 * absent.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TripDetailsResponseModel extends ResponseModel {

    @SerializedName("trip")
    public TripResponse trip;

    @SerializedName("drivers")
    public ArrayList<DriverResponse> drivers;

}
