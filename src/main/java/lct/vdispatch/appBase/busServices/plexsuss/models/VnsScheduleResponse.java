/*
 * One schedule entry: an id, from and to AddressDetails, and a dos value held as a Joda DateTime.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class VnsScheduleResponse
{
    @SerializedName("id")
    public String                   id;

    @SerializedName("from")
    public AddressDetails           from;

    @SerializedName("to")
    public AddressDetails           to;

    @SerializedName("dos")
    public DateTime                 dos;
}
