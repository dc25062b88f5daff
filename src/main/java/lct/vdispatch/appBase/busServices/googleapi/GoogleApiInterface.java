/*
 * Declares one Retrofit GET to the relative path distancematrix/json. It sends units, origins,
 * destinations and mode as query parameters and parses the JSON reply into DistanceMatrixResponse.
 */
package lct.vdispatch.appBase.busServices.googleapi;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GoogleApiInterface {
    @GET("distancematrix/json")
    Call<DistanceMatrixResponse> getDistanceMatrix(@Query("units") String units,
                                                   @Query("origins") String origins,
                                                   @Query("destinations") String destinations,
                                                   @Query("mode") String mode);
}
