/*
 * Owns a LocationConsumerHelper and registers it as a lifecycle listener. It starts location
 * updates each time the view is created and passes each update to the overridable
 * onLocationChanged. Location and API client queries are delegated to the helper.
 */
package lct.vdispatch.appBase.commonFragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.api.GoogleApiClient;

import lct.vdispatch.appBase.activities.core.LocationConsumerHelper;

public class LocationConsumerFragment extends BaseLCSFragment {
    /**
     * Built in the field initializer, so the helper is registered during construction and receives
     * every forwarded event from onCreate on.
     */
    private LocationConsumerHelper mLocationConsumerHelper = createLocationConsumerHelper();

    private LocationConsumerHelper createLocationConsumerHelper() {
        LocationConsumerHelper helper = new LocationConsumerHelper(new LocationConsumerHelper.LocationConsumerOwner() {
            @Override
            public void onLocationChanged(LocationConsumerHelper helper, Location location) {
                LocationConsumerFragment.this.onLocationChanged(location);
            }

            @Override
            public Context getContext(LocationConsumerHelper helper) {
                // getActivity returns null while the fragment is not attached, so the helper may
                // receive a null context.
                return LocationConsumerFragment.this.getActivity();
            }
        });
        addListener(helper);

        return helper;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after super, so the helper has already received onCreateView. It runs again
        // whenever the view is recreated.
        mLocationConsumerHelper.startRequestUpdateLocation();
        return rootView;
    }


    public Location getCurrentLocation() {
        return mLocationConsumerHelper.getCurrentLocation();
    }

    /**
     * Empty by default; subclasses override it to react to each update delivered through the
     * helper.
     */
    protected void onLocationChanged(Location location) {
    }

    public GoogleApiClient getGoogleApiClient() {
        return mLocationConsumerHelper.getGoogleApiClient();
    }

}
