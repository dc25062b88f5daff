/*
 * Checks the location screen with both location providers switched off before each test. Its
 * button asks for fine location; a granted result opens the system location settings, and turning
 * the providers on followed by a pause and resume makes it finish. A denied result shows a toast
 * and the screen stays open. Permission results are delivered to onRequestPermissionsResult
 * directly, with the shadow's granted permissions set first.
 */
package lct.vdispatch.appBase.activities.locationNotFound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;

/**
 * The screen the book screen opens when the location is unusable: it asks for the permission,
 * then for location to be switched on, and closes once both hold.
 */
public class LocationNotFoundTest extends AppTestBase {

    /**
     * The permission list passed back with each result, matched by position to its grant value.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    @Before
    public void locationOff() {
        setLocationEnabled(false);
    }

    @Test
    public void asksForPermissionThenLocationAndClosesWhenBothHold() {
        ActivityController<LocationNotFoundActivity> controller =
                Robolectric.buildActivity(LocationNotFoundActivity.class).setup();
        LocationNotFoundActivity activity = controller.get();

        activity.findViewById(R.id.btnTryResolve).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is set on the shadow first, so permission checks agree with the result
        // delivered next.
        shadowOf(App.getAppContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The test calls the result method itself with the request code the screen is expected to
        // use.
        activity.onRequestPermissionsResult(1001, FINE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());

        setLocationEnabled(true);
        // Location is checked again on resume, and the screen finishes once it is on and the
        // permission is held.
        controller.pause().resume();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionSaysTheAppNeedsTheLocation() {
        LocationNotFoundActivity activity = Robolectric.buildActivity(LocationNotFoundActivity.class).setup().get();
        activity.findViewById(R.id.btnTryResolve).performClick();

        // A denied result shows location_access_failed and keeps the screen open.
        activity.onRequestPermissionsResult(1001, FINE, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(activity.getString(R.string.location_access_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    private static void setLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) App.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // GPS and network are switched together, so neither provider is left on when location is
        // meant to be off.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
    }
}
