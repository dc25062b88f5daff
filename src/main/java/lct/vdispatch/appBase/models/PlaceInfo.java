package lct.vdispatch.appBase.models;

import android.location.Address;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.io.Serializable;

import lct.vdispatch.appBase.busServices.plexsuss.models.AddressDetails;

/**
 * A pickup or drop-off: the address line shown to the user and its position. Serializable, so it
 * travels in intents and saved state.
 */
public class PlaceInfo implements Serializable {

    public String address;
    /**
     * Primitive, so a place that was never set reads as 0.0, 0.0.
     */
    public double lat;
    public double lon;

    /**
     * Takes the address lines of a geocoder result, joined with ", ", and its position when it has
     * one. Returns false, changing nothing, when the result has no address line.
     */
    public boolean updateFromAddress(Address source) {
        if (source == null) {
            return false;
        }
        StringBuilder line = new StringBuilder();
        // The max index is inclusive, and it is -1 when the result has no lines, so the loop then
        // never runs.
        for (int i = 0; i <= source.getMaxAddressLineIndex(); i++) {
            String part = source.getAddressLine(i);
            // Empty lines are skipped so that no ", , " appears in the joined address.
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            if (line.length() > 0) {
                line.append(", ");
            }
            line.append(part);
        }
        if (line.length() == 0) {
            return false;
        }
        address = line.toString();
        // Without a position, the earlier lat and lon stay while the address changes.
        if (source.hasLatitude() && source.hasLongitude()) {
            lat = source.getLatitude();
            lon = source.getLongitude();
        }
        return true;
    }

    /**
     * Takes a place picked in the Places autocomplete: its address (its name when it has none) and
     * position. Returns false, changing nothing, when either is missing.
     */
    public boolean updateFromNewGmsPlace(Place place) {
        // Everything is checked before any field is assigned, so a false return leaves the object
        // as it was.
        if (place == null || place.getLatLng() == null) {
            return false;
        }
        // The address comes first, and the name is used when there is no address.
        String text = !TextUtils.isEmpty(place.getAddress()) ? place.getAddress() : place.getName();
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        LatLng latLng = place.getLatLng();
        address = text;
        lat = latLng.latitude;
        lon = latLng.longitude;
        return true;
    }

    /**
     * The form the server takes for a trip's from and to.
     */
    public AddressDetails toAddressDetails() {
        AddressDetails details = new AddressDetails();
        details.location = address;
        details.lat = lat;
        details.lon = lon;
        return details;
    }
}
