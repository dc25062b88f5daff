/*
 * Wraps one driver car marker on the map. It is flat and centred on its position so it can be
 * turned to the heading, and its title and info window show the ETA.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import lct.vdispatch.appBase.R;

public class DriverMarkerHelper {

    private final Marker mMarker;

    public DriverMarkerHelper(GoogleMap map, LatLng position) {
        // A 0.5/0.5 anchor puts the icon's centre on the coordinate, so rotation turns it in
        // place.
        mMarker = map.addMarker(new MarkerOptions()
                .draggable(false)
                .flat(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_car))
                .anchor(0.5f, 0.5f)
                .position(position));
    }

    public void dispose() {
        // Removal errors are printed rather than thrown, so cleanup of the other helpers goes on.
        try {
            mMarker.remove();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void updateEta(String eta) {
        // Shows the info window right away so the new ETA is visible without a tap.
        mMarker.setTitle(eta);
        mMarker.showInfoWindow();
    }

    public LatLng getPosition() {
        return mMarker.getPosition();
    }

    public void setPosition(LatLng point) {
        mMarker.setPosition(point);
    }

    public void setRotation(float rotation) {
        mMarker.setRotation(rotation);
    }
}
