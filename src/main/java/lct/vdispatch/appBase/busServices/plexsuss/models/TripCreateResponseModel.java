/*
 * Returns the new trip's id and call number in a nested type; inside this class the name
 * TripResponse means that nested class.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class TripCreateResponseModel extends ResponseModel {

    @SerializedName("trip")
    public TripResponse trip;

    public class TripResponse {
        @SerializedName("id")
        public String id;

        @SerializedName("call_no")
        public Long call_no;
    }
}
