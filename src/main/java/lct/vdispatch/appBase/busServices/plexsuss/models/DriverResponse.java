/*
 * Describes one driver with contact, position and vehicle fields as parsed by Gson; it is the
 * element type of the drivers lists in the app update and trip details responses.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class DriverResponse {

    @SerializedName("id")
    public String id;

    @SerializedName("local_id")
    public String local_id;

    @SerializedName("name")
    public String name;

    @SerializedName("phone")
    public String phone;

    @SerializedName("avatar")
    public String avatar;

    /**
     * Boxed, so the coordinates stay null when the server omits them.
     */
    @SerializedName("lon")
    public Double lon;

    @SerializedName("lat")
    public Double lat;

    /**
     * The Java names differ from the JSON keys: cp_name fills company_name and cp_baseLic fills
     * company_baseLic.
     */
    @SerializedName("cp_name")
    public String company_name;

    @SerializedName("cp_baseLic")
    public String company_baseLic;

    @SerializedName("vehicle_color")
    public String vehicle_color;

    @SerializedName("vehicle_model")
    public String vehicle_model;

    @SerializedName("vehicle_plate")
    public String vehicle_plate;

    @SerializedName("vehicle_name")
    public String vehicle_name;

    @SerializedName("vehicle_thumbnail")
    public String vehicle_thumbnail;
}
