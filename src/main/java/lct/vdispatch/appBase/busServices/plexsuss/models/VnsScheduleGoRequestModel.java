/*
 * Request that adds an id and a free-text note to the fields inherited from RequestModel.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class VnsScheduleGoRequestModel extends RequestModel
{
    @SerializedName("id")
    public String                   id;

    @SerializedName("note")
    public String                   note;
}
