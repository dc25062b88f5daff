/*
 * Computes a flat-plane bearing in degrees between two LatLngs. It treats the latitude and
 * longitude differences as Cartesian legs and picks the quadrant by comparing coordinates.
 */
package lct.vdispatch.appBase.utils;

import com.google.android.gms.maps.model.LatLng;

/**
 * The type Map utils.
 */
public class MapUtils {

    /**
     * Gets bearing.
     *
     * @param from the from
     * @param to   the to
     * @return the bearing
     */
    public static float getBearing(LatLng from, LatLng to) {
        float bearing = -1;
        double lat1 = Math.abs(from.latitude - to.latitude);
        double lng1 = Math.abs(from.longitude - to.longitude);

        // Example: from (0,0) to (1,1) takes the first branch, atan(1) = 45. From (0,0) to (0,-1)
        // takes the third branch, where atan(1/0) = 90, plus 180 gives 270.
        if (from.latitude < to.latitude && from.longitude < to.longitude)
            bearing = (float) (Math.toDegrees(Math.atan(lng1 / lat1)));
        else if (from.latitude >= to.latitude && from.longitude < to.longitude)
            bearing = (float) ((90 - Math.toDegrees(Math.atan(lng1 / lat1))) + 90);
        else if (from.latitude >= to.latitude && from.longitude >= to.longitude)
            bearing = (float) (Math.toDegrees(Math.atan(lng1 / lat1)) + 180);
        else if (from.latitude < to.latitude && from.longitude >= to.longitude)
            bearing = (float) ((90 - Math.toDegrees(Math.atan(lng1 / lat1))) + 270);

        return bearing;
    }
}
