package lct.vdispatch.appBase.busServices.googleapi;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the distance matrix web service (GoogleApiInterface). Nothing in the app calls the
 * service, so only its status is modelled.
 */
public class DistanceMatrixResponse {

    /**
     * Status of the whole request; null when the reply has none.
     */
    @SerializedName("status")
    public String status;
}
