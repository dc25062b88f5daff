/*
 * Reads the created feedback's id from JSON key id into the field Id.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class FeedbackCreateResponseModel extends ResponseModel {
    @SerializedName("id")
    public String Id;
}
