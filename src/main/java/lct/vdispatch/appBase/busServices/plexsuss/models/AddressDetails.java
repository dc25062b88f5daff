/*
 * Holds one address as Gson maps it to and from JSON, and flattens its text parts into one display
 * line through toFullAddressString. The coordinates are boxed, so they stay null when absent.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;

public class AddressDetails {

    @SerializedName("location")
    public String location;

    @SerializedName("shortDesc")
    public String shortDesc;

    @SerializedName("street")
    public String street;

    @SerializedName("zip")
    public String zip;

    @SerializedName("city")
    public String city;

    @SerializedName("state")
    public String state;

    @SerializedName("lat")
    public Double lat;

    @SerializedName("lon")
    public Double lon;

    // Joins the non-empty address parts with ", "; null when all are empty
    public String toFullAddressString(){
        String result = null;

        // Parts are taken in the order location, street, city, state, zip; shortDesc and the
        // coordinates are never included.
        ArrayList<String> lines = new ArrayList<>(Arrays.asList(location, street, city, state, zip));
        for (String line: lines) {
            if (line == null){
                continue;
            }
            // Trimming first makes a whitespace-only part count as empty, so " A ", null, "  ",
            // "B" gives "A, B".
            line = line.trim();
            if (TextUtils.isEmpty(line)){
                continue;
            }
            if (TextUtils.isEmpty(result)){
                result = line;
            } else {
                result += ", " + line;
            }
        }

        return result;
    }
}
