package lct.vdispatch.appBase.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * The type Location manager utils.
 */
public class LocationManagerUtils {

    /**
     * Holds the latest fix for the whole process. It is null until setLastLocation is first
     * called.
     */
    private Location mLastLocation;

    /**
     * This eager singleton is created when the class is loaded.
     */
    private final static LocationManagerUtils sInstance;

    static {
        sInstance = new LocationManagerUtils();
    }

    private LocationManagerUtils() {
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static LocationManagerUtils getInstance() {
        return sInstance;
    }

    /**
     * Gets last location.
     *
     * @return the last location
     */
    public Location getLastLocation() {
        return mLastLocation;
    }

    /**
     * Gets last lat lng.
     *
     * @return the last lat lng
     */
    public LatLng getLastLatLng() {
        // Reads the field once into a local, so a concurrent set between the null check and use
        // cannot cause a crash.
        Location lastLocation = mLastLocation;
        if (lastLocation != null) {
            return new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        } else {
            return null;
        }
    }

    /**
     * Sets last location.
     *
     * @param lastLocation the last location
     */
    public void setLastLocation(Location lastLocation) {
        mLastLocation = lastLocation;
    }
}
