/*
 * Asks for price estimates between two points, each given as coordinates and an address string,
 * for a list of vehicle type ids.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TripEstimateRequestModel extends RequestModel {

    /**
     * The coordinates are primitive doubles, so unset ones are sent as 0.0.
     */
    @SerializedName("from_lat")
    public double from_lat;

    @SerializedName("from_lon")
    public double from_lon;

    @SerializedName("from_address")
    public String from_address;

    @SerializedName("to_lat")
    public double to_lat;

    @SerializedName("to_lon")
    public double to_lon;

    @SerializedName("to_address")
    public String to_address;

    @SerializedName("vehicle_type_ids")
    public List<Integer> vehicle_type_ids;
}
