package lct.vdispatch.appBase.utils;

import android.text.TextUtils;

/**
 * The type Geo math.
 */
public class GeoMath {

    /**
     * Distance in miles double.
     *
     * @param lat1 the lat 1
     * @param lon1 the lon 1
     * @param lat2 the lat 2
     * @param lon2 the lon 2
     * @return the double
     */
    public static double distanceInMiles(double lat1, double lon1, double lat2, double lon2) {
        // Any unit sign other than "K" or "N" leaves the result in statute miles.
        return distance(lat1, lon1, lat2, lon2, "M");
    }

    /**
     * Distance in km double.
     *
     * @param lat1 the lat 1
     * @param lon1 the lon 1
     * @param lat2 the lat 2
     * @param lon2 the lon 2
     * @return the double
     */
    public static double distanceInKm(double lat1, double lon1, double lat2, double lon2) {
        // The "K" unit scales statute miles by 1.609344.
        return distance(lat1, lon1, lat2, lon2, "K");
    }

    /**
     * Distance double.
     *
     * @param lat1      the lat 1
     * @param lon1      the lon 1
     * @param lat2      the lat 2
     * @param lon2      the lon 2
     * @param unitSigns the unit signs
     * @return the double
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2, String unitSigns) {
        // Uses the spherical law of cosines on degree inputs. Any unit sign other than "K" or "N"
        // leaves the result in statute miles.
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        // One degree of arc is 60 nautical miles, and 60 × 1.1515 ≈ 69.09 statute miles. For
        // example, 1° of latitude at the same longitude gives about 69.09 mi or 111.2 km.
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        if (TextUtils.equals(unitSigns, "K")) {
            dist = dist * 1.609344;
        } else if (TextUtils.equals(unitSigns, "N")) {
            dist = dist * 0.8684;
        }
        return dist;
    }

    /**
     * This function converts decimal degrees to radians
     *
     * @param deg the deg
     * @return double double
     */
    private static double deg2rad(double deg) {
        return (Math.PI * deg / 180.0);
    }

    /**
     * This function converts radians to decimal degrees
     *
     * @param rad the rad
     * @return double double
     */
    private static double rad2deg(double rad) {
        return (180 * rad / Math.PI);
    }
}
