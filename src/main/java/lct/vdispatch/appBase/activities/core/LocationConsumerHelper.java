package lct.vdispatch.appBase.activities.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

import lct.vdispatch.appBase.utils.LocationManagerUtils;

/**
 * Wraps a Play services GoogleApiClient and fused location updates, driven by the owner's
 * lifecycle events. Keeps the latest location and its time, and saves both across recreation.
 */
public class LocationConsumerHelper implements LifeCircleEventSourceListener {

    // The desired interval for location updates. Inexact. Updates may be more or less frequent.
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    // The fastest rate for active location updates. Updates will never be more frequent
    // than this value.
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    // Keys for storing state in the Bundle.
    private static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
    /**
     * These keys are shared by onSaveInstanceState and updateValuesFromBundle. Changing one
     * without the other stops saved state from being restored.
     */
    private static final String LOCATION_KEY = "location-key";
    private static final String LAST_UPDATED_TIME_KEY = "last-updated-time-string-key";
    private Handler mHandler;

    private static final String TAG = "LocationConsumerHelper";


    // Provides the entry point to Google Play services.
    private GoogleApiClient mGoogleApiClient;

    // Stores parameters for requests to the FusedLocationProviderApi.
    private LocationRequest mLocationRequest;

    // Represents a geographical location.
    private Location mCurrentLocation;

    /**
     * The same listener instance is passed to both requestLocationUpdates and
     * removeLocationUpdates, so removal matches the earlier registration.
     */
    private final MyConnectionCallbacks mConnectionCallbacks = new MyConnectionCallbacks();
    private final MyOnConnectionFailedListener mConnectionFailedListener = new MyOnConnectionFailedListener();
    private final MyLocationListener mLocationListener = new MyLocationListener();

    public interface LocationConsumerOwner {
        Context getContext(LocationConsumerHelper helper);
        void onLocationChanged(LocationConsumerHelper helper, Location loc);
    }
    private final LocationConsumerOwner mOwner;

    // Tracks the status of the location updates request.
    private Boolean mRequestingLocationUpdates;

    // Time when the location was last updated.
    private Date mLastUpdateTime;


    /*
        Constructor
     */
    public LocationConsumerHelper(LocationConsumerOwner owner) {
        // The handler is bound to the main looper whatever thread builds the helper, so owner
        // callbacks always run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mOwner = owner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Once a client exists, a repeated onCreate or onCreateView changes nothing and keeps the
        // current flag and location.
        if (mGoogleApiClient != null) return;
        // Defaults are reset first so that values found in the bundle override them.
        mRequestingLocationUpdates = false;
        mLastUpdateTime = null;

        updateValuesFromBundle(savedInstanceState);
        buildGoogleApiClient();
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        // View-based owners treat view creation as creation.
        onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        onDestroy();
    }

    @Override
    public void onStart() {
        // The connection result arrives later in MyConnectionCallbacks.
        if (mGoogleApiClient != null) mGoogleApiClient.connect();
    }

    @Override
    public void onResume() {
        // Updates resume here only if they were requested and the client is already connected.
        // Otherwise onConnected starts them.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        // Stop location updates, but don't disconnect the GoogleApiClient object.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Updates are removed but mRequestingLocationUpdates is kept, so the next resume or
            // connection starts them again.
            stopLocationUpdates();
        }
    }

    @Override
    public void onStop() {
        // Disconnecting here lets onStart reconnect the same client.
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
    }

    @Override
    public void onDestroy() {
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
    }

    /* ****************************************************
       Get google API Client
    */
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Updates fields based on data stored in the bundle.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        Log.i(TAG, "Updating values from bundle");
        if (savedInstanceState != null) {
            // Restore the value of mRequestingLocationUpdates from the Bundle.
            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        REQUESTING_LOCATION_UPDATES_KEY);
            }

            // Restore the value of mCurrentLocation from the Bundle.
            if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
                mCurrentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }

            // Restore the value of mLastUpdateTime from the Bundle.
            if (savedInstanceState.keySet().contains(LAST_UPDATED_TIME_KEY)) {
                mLastUpdateTime = (Date) savedInstanceState.getSerializable(LAST_UPDATED_TIME_KEY);
            }
        }
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the LocationServices
     * API.
     */
    private synchronized void buildGoogleApiClient() {
        try {
            Context context = getContext();
            // Without a context no client is built. mGoogleApiClient stays null, every lifecycle
            // call becomes a no-op, and a later onCreate can try again.
            if (context == null) return;
            Log.i(TAG, "Building GoogleApiClient");
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mConnectionFailedListener)
                    .addApi(LocationServices.API)
                    .build();
            // Interval is 10000 ms, fastest interval is 5000 ms (half of it), with high accuracy
            // priority.
            createLocationRequest();
        }
        catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Sets up the location request with a 10 second interval, a 5 second fastest interval
     * and high accuracy priority.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /*
       Request location updates.
    */
    @SuppressWarnings("MissingPermission")
    public void startRequestUpdateLocation() {
        // Only the first call changes state. If the client is not connected yet, the flag alone
        // makes onConnected start updates later.
        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true;
            startLocationUpdates();
        }
    }

    /*
        Stop requesting location updates.
     */
    @SuppressWarnings("MissingPermission")
    public void stopRequestUpdateLocation() {
        if (mRequestingLocationUpdates) {
            mRequestingLocationUpdates = false;
            stopLocationUpdates();
        }
    }

    /*
        start location updates
     */
    @SuppressWarnings("MissingPermission")
    private void startLocationUpdates() {
        try {
            Context context = getContext();
            if (context == null) return;

            // Either fine or coarse permission is enough. With neither, this returns quietly and
            // the requesting flag stays true.
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // A request made before connection is skipped here and picked up again in onConnected.
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);
            }
        }
        catch(Exception e) { Log.e(TAG, "exception", e); }
    }

    /*
        Stop location updates
     */
    @SuppressWarnings("MissingPermission")
    protected void stopLocationUpdates() {
        try {
            // There is no connection check here. Any exception is logged and swallowed.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
        }
        catch(Exception e) { Log.e(TAG, "exception", e); }
    }

    /*
        Return current location
     */
    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * Stores activity data in the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // All three values are written every time, even when the location or time is null.
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
        savedInstanceState.putParcelable(LOCATION_KEY, mCurrentLocation);
        savedInstanceState.putSerializable(LAST_UPDATED_TIME_KEY, mLastUpdateTime);
    }

    /**
     * Handles GoogleApiClient connection events. On connect, fetches the last known location
     * if none is stored yet and resumes location updates if they were requested.
     */
    class MyConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

       @SuppressWarnings("MissingPermission")
       @Override
       public void onConnected(Bundle connectionHint) {
           Log.i(TAG, "Connected to GoogleApiClient");
           Context context = getContext();
           if (context == null) return;
           if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                   ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
               return;
           }
           // The last known location is fetched only when nothing is stored yet. The fetch runs on
           // AsyncTask's serial background executor, and a null result is still passed to the
           // owner. It is stored on the main thread, as live fixes are, and only if none came
           // first.
           if (mCurrentLocation == null) {
               AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                   @Override
                   public void run() {
                       try {
                           final Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                           mHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   if (mCurrentLocation != null) return;
                                   mCurrentLocation = lastLocation;
                                   // The timestamp is set even when no last location was available.
                                   mLastUpdateTime = new Date();
                                   raiseOnLocationChanged(mCurrentLocation);
                               }
                           });
                       }
                       catch(Throwable e) { Log.e(TAG, "exception", e); }
                   }
               });
           }

           // If updates were requested before GoogleApiClient connected, start them now.
           if (mRequestingLocationUpdates) {
               startLocationUpdates();
           }
       }

       @Override
       public void onConnectionSuspended(int cause) {
           Log.i(TAG, "Connection suspended");
           // Reconnection is attempted only while updates are wanted.
           if (mRequestingLocationUpdates) {
               // Try to reconnect.
               mGoogleApiClient.connect();
           }
       }
    }

    /**
     * Runs when a GoogleApiClient object fails to connect.
     */
    private class MyOnConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

       @Override
       public void onConnectionFailed(ConnectionResult result) {
           // Failure is only logged. The client stays disconnected until the next onStart calls
           // connect.
           Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
       }
    }

    /**
     * Runs when the location has been changed.
     */
    private class MyLocationListener implements LocationListener {

       @Override
       public void onLocationChanged(Location location) {
           mCurrentLocation = location;
           mLastUpdateTime = new Date();
           raiseOnLocationChanged(location);
       }
    }

    private Context getContext() {
      if (mOwner != null) return mOwner.getContext(this);
      return null;
    }

    private void raiseOnLocationChanged(final Location location) {
      mHandler.post(new Runnable() {
          @Override
          public void run() {
              // A null location still reaches the owner but never overwrites the shared
              // LocationManagerUtils value.
              if (location != null) LocationManagerUtils.getInstance().setLastLocation(location);
              LocationConsumerOwner owner = mOwner;
              if (owner != null) owner.onLocationChanged(LocationConsumerHelper.this, location);
          }
      });
    }
}
