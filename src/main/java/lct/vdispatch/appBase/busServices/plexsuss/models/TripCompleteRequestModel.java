/*
 * Closes a trip by id, with an optional boxed rating and a comment.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class TripCompleteRequestModel extends RequestModel {
    @SerializedName("id")
    public String id;

    @SerializedName("rate")
    public Double rate;

    @SerializedName("comment")
    public String comment;

}
