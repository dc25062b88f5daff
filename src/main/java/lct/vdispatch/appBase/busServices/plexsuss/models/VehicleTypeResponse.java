/*
 * Describes one vehicle type as Gson reads it from JSON: its passenger and luggage limits and the
 * per-passenger and per-luggage prices. It implements Serializable, so an instance can travel as a
 * serialized extra.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VehicleTypeResponse implements Serializable
{
    @SerializedName("id")
    public int                      id;

    @SerializedName("name")
    public String                   name;

    @SerializedName("thumbnail")
    public String                   thumbnail;

    /**
     * Boxed, so null means the key was absent, which is distinct from false.
     */
    @SerializedName("disabled")
    public Boolean                  disabled;

    @SerializedName("max_passengers")
    public Integer                  max_passengers;

    @SerializedName("max_luggages")
    public Integer                  max_luggages;

    /**
     * 乘客价格
     */
    @SerializedName("price_per_passenger")
    public Double                   price_per_passenger;

    @SerializedName("price_per_luggage")
    public Double                   price_per_luggage;

}
