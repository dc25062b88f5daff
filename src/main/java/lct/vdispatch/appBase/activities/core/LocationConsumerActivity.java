/*
 * An activity that owns a location helper, exposes its latest fix, and lets subclasses react by
 * overriding onLocationChanged. The helper is registered as a lifecycle listener during
 * construction, so it receives lifecycle calls through BaseLCSActivity. It reports fixes back
 * through the owner callback.
 */
package lct.vdispatch.appBase.activities.core;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.PersistableBundle;

public class LocationConsumerActivity extends BaseLCSActivity {

    private LocationConsumerHelper mLocationConsumerHelper;

    /*
        Constructor
     */
    public LocationConsumerActivity() {
        // Runs before onCreate, so the helper is already in the listener list when the create loop
        // runs.
        mLocationConsumerHelper = createLocationConsumerHelper();
    }

    /*
        Create location service
     */
    private LocationConsumerHelper createLocationConsumerHelper() {
        LocationConsumerHelper locationHelper = new LocationConsumerHelper(new LocationConsumerHelper.LocationConsumerOwner() {
            @Override
            public void onLocationChanged(LocationConsumerHelper locationHelper, Location location) {
                LocationConsumerActivity.this.onLocationChanged(location);
            }

            @Override
            public Context getContext(LocationConsumerHelper locationHelper) {
                return LocationConsumerActivity.this;
            }
        });

        addListener(locationHelper);

        return locationHelper;
    }

    /*
        On create with persistent state
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // Android calls this two-argument variant only for activities declared with
        // persistableMode persistAcrossReboots. Through the plain onCreate(Bundle), this path does
        // not start updates.
        super.onCreate(savedInstanceState, persistentState);
        mLocationConsumerHelper.startRequestUpdateLocation();
    }

    /*
        Get current location
     */
    public Location getCurrentLocation() {
        if (mLocationConsumerHelper != null) {
            return mLocationConsumerHelper.getCurrentLocation();
        }
        return null;
    }

    /*
        Event on location changed
     */
    protected void onLocationChanged(Location loc) {
    }
}
