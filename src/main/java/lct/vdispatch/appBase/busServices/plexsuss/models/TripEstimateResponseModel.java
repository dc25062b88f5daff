/*
 * Returns one price per requested vehicle type as a list of EstimateResult entries.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class TripEstimateResponseModel extends ResponseModel {

    @SerializedName("results")
    public ArrayList<EstimateResult> results;

    /**
     * Implements Serializable, so results can be stored or passed through Java serialization; both
     * of its fields are primitives.
     */
    public static class EstimateResult implements Serializable {
        @SerializedName("vehicle_type_id")
        public int vehicle_type_id;

        @SerializedName("price")
        public double price;
    }
}
