/*
 * Checks PulseEffectActivity for a trip booked through the base class. Left alone, the screen must
 * hand the trip to TrackDriverActivity once the backend assigns a driver. Its cancel button must
 * cancel the trip on the backend and close the screen. With no network, the cancel must show an
 * error and change nothing.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.TripTestBase;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;

/**
 * The screen shown while the backend looks for a driver.
 */
public class PulseEffectTest extends TripTestBase {

    @Test
    public void opensTheTrackingScreenOnceADriverIsAssigned() throws Exception {
        long objectId = bookTrip(false);
        PulseEffectActivity pulse = Robolectric.buildActivity(PulseEffectActivity.class,
                tripIntent(PulseEffectActivity.class, objectId)).setup().get();

        // The started intent is read only once the activity is finishing, by which time it has
        // handed the trip on.
        waitFor(pulse::isFinishing);

        assertEquals(objectId, nextStarted(pulse, TrackDriverActivity.class).getLongExtra("objectId", -1));
        // The trip is read again from local storage, so these checks show the assigned details
        // were saved, not only shown.
        Trip trip = trip(objectId);
        assertEquals(4, (int) trip.getStatus());
        assertEquals("Times Square", trip.getFromAddress());
        assertEquals("Central Park Zoo", trip.getToAddress());
        assertEquals(-73.9718, trip.getToLon(), 1e-9);
        Driver driver = trip.getCurrentDriver();
        assertEquals("Alex Rivera", driver.getName());
        assertEquals("Stand-in Cabs", driver.getCompanyName());
        assertEquals("B00001", driver.getCompanyBaseLic());
    }

    @Test
    public void cancelCancelsTheTripOnTheBackendAndCloses() throws Exception {
        long objectId = bookTrip(false);
        PulseEffectActivity pulse = Robolectric.buildActivity(PulseEffectActivity.class,
                tripIntent(PulseEffectActivity.class, objectId)).setup().get();

        pulse.findViewById(R.id.btnCancel).performClick();

        // The cancel completes in the background, so the test waits for the stored status to
        // become 12 before checking that the trip can no longer be cancelled.
        waitFor(() -> Integer.valueOf(12).equals(trip(objectId).getStatus()));
        assertEquals(Boolean.FALSE, trip(objectId).isCancelable());
        waitFor(pulse::isFinishing);
    }

    @Test
    public void cancelWithoutAConnectionSaysSoAndKeepsTheTrip() throws Exception {
        long objectId = bookTrip(false);
        // The activity is only created, not started or resumed, and the network is cleared
        // afterwards so the click meets no connection.
        PulseEffectActivity pulse = Robolectric.buildActivity(PulseEffectActivity.class,
                tripIntent(PulseEffectActivity.class, objectId)).create().get();
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        pulse.findViewById(R.id.btnCancel).performClick();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(pulse.getString(R.string.error_internet), message.getText().toString());
        // A second later the stored status is still 0 and the screen stays open, so the failed
        // cancel left the trip alone.
        advance(1000);
        assertEquals(0, (int) trip(objectId).getStatus());
        assertFalse(pulse.isFinishing());
    }
}
