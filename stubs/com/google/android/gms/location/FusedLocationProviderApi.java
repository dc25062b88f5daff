// Stand-in for Play services' FusedLocationProviderApi: last known location and updates from the
// GPS provider of Android's LocationManager (updates arrive on the main looper, no faster than
// the request's fastest interval).
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    public Location getLastLocation(GoogleApiClient client) {
        return getLocationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /** A listener already registered is registered again with the new request. */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener platformListener = listener::onLocationChanged;
        mListeners.put(listener, platformListener);
        // Only GPS and the fastest interval are used; interval and priority are ignored, unlike
        // the fused provider.
        getLocationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.mFastestInterval, 0, platformListener, Looper.getMainLooper());
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = mListeners.remove(listener);
        if (platformListener != null) getLocationManager(client).removeUpdates(platformListener);
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
