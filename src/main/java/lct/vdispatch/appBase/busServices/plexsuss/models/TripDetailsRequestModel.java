/*
 * Asks for one trip by id, with a list of field names sent under fields.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TripDetailsRequestModel extends RequestModel {

    @SerializedName("id")
    public String id;

    @SerializedName("fields")
    public List<String> fields;

}
