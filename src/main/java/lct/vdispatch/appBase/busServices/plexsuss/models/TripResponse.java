/*
 * Holds one trip as Gson reads it from a JSON object, each field filled from the key named in its
 * annotation. Boxed fields such as coordinates, prices and flags stay null when their key is
 * missing. Status is a primitive int, so a missing key leaves it at 0, which TripStatus defines as
 * Unknown; TripStatus.isAssigned and isCancelled classify that code.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class TripResponse
{
    @SerializedName("id")
    public String               id;

    @SerializedName("call_no")
    public Long                 call_no;

    @SerializedName("cancelable")
    public Boolean              cancelable;

    /**
     * The f_ keys fill the from side and the t_ keys the to side, each as an address text plus a
     * separate latitude and longitude.
     */
    @SerializedName("f_address")
    public String               fromAddress;
    @SerializedName("f_lat")
    public Double               fromLat;
    @SerializedName("f_lon")
    public Double               fromLon;

    @SerializedName("t_address")
    public String               toAddress;
    @SerializedName("t_lat")
    public Double               toLat;
    @SerializedName("t_lon")
    public Double               toLon;

    @SerializedName("price")
    public Double               price;

    @SerializedName("estimate_price")
    public Double               estimate_price;

    /**
     * See {@link TripStatus}
     */
    @SerializedName("status")
    public int                  status;

    @SerializedName("rate")
    public Double               rate;

    @SerializedName("comment")
    public String               comment;

    @SerializedName("paid_fee_percent")
    public Double               paid_fee_percent;

    @SerializedName("paid_fee")
    public Double               paid_fee;

    @SerializedName("paid_amount")
    public Double               paid_amount;

    @SerializedName("paid_cc_brand")
    public String               paid_cc_brand;

    @SerializedName("paid_cc_last4")
    public String               paid_cc_last4;
}
