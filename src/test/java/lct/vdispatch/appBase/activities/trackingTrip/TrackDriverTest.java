/*
 * Drives TrackDriverActivity through a trip: following it from an assigned driver on to
 * CompleteTripActivity, reading its ETA when no settings are stored, counting its details polls
 * while the backend stays silent, centring on the driver before the map is laid out, and dialling
 * the driver with and without phone masking. The map is taken straight from the activity's
 * SupportMapFragment, the driver's marker is the one without a snippet, and positions are compared
 * almost exactly.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.SilentBackend;
import lct.vdispatch.appBase.TripTestBase;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.dtos.Driver;

/**
 * The map screen that follows an assigned driver as the backend moves the trip on.
 */
public class TrackDriverTest extends TripTestBase {

    /**
     * Where the trip starts; the trail drawn behind the driver must pass through it.
     */
    private static final LatLng PICKUP = new LatLng(40.7580, -73.9855);

    @Test
    public void followsTheDriverToThePickupAndOnToTheRating() throws Exception {
        long objectId = followedTrip(false, 1);
        TrackDriverActivity track = Robolectric.buildActivity(TrackDriverActivity.class,
                tripIntent(TrackDriverActivity.class, objectId)).setup().get();
        GoogleMap map = map(track);

        // The status line changes as the backend moves the trip on; driver, vehicle and price are
        // checked only after it reports the arrival.
        waitFor(() -> text(track, R.id.tvStatusMessage).equals("Your driver has arrived. (ETA 0 min)"));
        assertEquals("Alex Rivera", text(track, R.id.tvDriverName));
        assertEquals("Toyota Camry", text(track, R.id.tvVehicleName));
        assertEquals("T101-C", text(track, R.id.tvVehiclePlate));
        assertEquals("(Black)", text(track, R.id.tvVehicleColor));
        assertEquals(" $6.00", text(track, R.id.tvPriceValue));
        // Cancelling stays possible while the driver is at the pickup and must be off once the
        // ride is under way, as checked further down.
        assertTrue(track.findViewById(R.id.btnCancelTrip).isEnabled());
        // Tapping the avatar centres the camera exactly on the driver's marker.
        track.findViewById(R.id.imgDriverAvatar).performClick();
        assertEquals(driverMarker(map).getPosition(), map.getCameraPosition().target);

        waitFor(() -> text(track, R.id.tvStatusMessage).equals("On the way to your destination"));
        assertFalse(track.findViewById(R.id.btnCancelTrip).isEnabled());
        // The mean of the pickup and drop-off coordinates, e.g. latitude (40.7580 + 40.7678) / 2 =
        // 40.7629.
        LatLng halfway = new LatLng((40.7580 + 40.7678) / 2, (-73.9855 + -73.9718) / 2);
        waitFor(() -> near(halfway, driverMarker(map).getPosition()));
        // One point of the trail must be the pickup, and its last point must lie within 1e-4
        // degrees of latitude of halfway, which is about 11 m.
        List<LatLng> trail = map.getPolylines().get(0).getPoints();
        // The trail keeps points 5 m apart, so its end is within 5 m of the car.
        assertTrue(trail.stream().anyMatch(p -> near(PICKUP, p)) && Math.abs(halfway.latitude - trail.get(trail.size() - 1).latitude) < 1e-4);

        waitFor(track::isFinishing);
        nextStarted(track, CompleteTripActivity.class);
    }

    @Test
    public void withoutSettingsTheEtaTakesTheDefaultSpeedOverStatuteMiles() throws Exception {
        long objectId = bookTrip(false);
        // The details are fetched once and stored by hand as a poll would store them, and the
        // stored settings are cleared so the screen works from none.
        TripDetailsResponseModel assigned = service().tripDetails(detailsRequest(trip(objectId).getId())).execute().body();
        AppDataHelper.saveTripDetailsResponseModel(assigned);
        UserService.getInstance().saveSettings(null);
        try (SilentBackend backend = new SilentBackend()) {
            TrackDriverActivity track = Robolectric.buildActivity(TrackDriverActivity.class,
                    tripIntent(TrackDriverActivity.class, objectId)).setup().get();
            // The setup's retry lays the map out a second later; then a poll brings the same details.
            advance(1000);
            AppDataHelper.saveTripDetailsResponseModel(assigned);

            // The driver waits 0.005° north and east of the pickup: 0.43 miles, 2.6 minutes at 10 mph.
            waitFor(() -> text(track, R.id.tvStatusMessage).endsWith("(ETA 3 min)"));
            assertEquals("Alex Rivera", text(track, R.id.tvDriverName));
        }
    }

    @Test
    public void aPollPastItsTimeoutIsSentAgainAndTheNewOneKeepsItsFullTime() throws Exception {
        long objectId = followedTrip(false, 1);
        try (SilentBackend backend = new SilentBackend()) {
            Robolectric.buildActivity(TrackDriverActivity.class, tripIntent(TrackDriverActivity.class, objectId)).setup();
            waitFor(() -> backend.requests("trip/details") == 1);

            // Once the first poll's 30 s have passed, a second request must go out; the later 25 s
            // stay inside the new poll's 30 s, so a third request would show that it timed out
            // early.
            advance(30000);
            waitFor(() -> backend.requests("trip/details") == 2);
            // The cancelled poll's failure reaches the main thread, then most of the new one's 30 s pass.
            Thread.sleep(500);
            advance(25000);
            Thread.sleep(500);
            assertEquals(2, backend.requests("trip/details"));
        }
    }

    @Test
    public void centringBeforeTheMapIsSetUpStillMovesToTheDriver() throws Exception {
        long objectId = followedTrip(false, 1);
        // Built through start only, so the activity is never resumed before the tap.
        TrackDriverActivity track = Robolectric.buildActivity(TrackDriverActivity.class,
                tripIntent(TrackDriverActivity.class, objectId)).create().start().get();

        Driver driver = trip(objectId).getCurrentDriver();
        track.findViewById(R.id.imgDriverAvatar).performClick();

        assertEquals(new LatLng(driver.getLat(), driver.getLon()), map(track).getCameraPosition().target);
    }

    @Test
    public void callDriverDialsTheMaskedNumberOrElseTheDriversPhone() throws Exception {
        long objectId = followedTrip(false, 1);
        TrackDriverActivity track = Robolectric.buildActivity(TrackDriverActivity.class,
                tripIntent(TrackDriverActivity.class, objectId)).setup().get();

        track.findViewById(R.id.btnCallDriver).performClick();
        AtomicReference<Intent> dial = new AtomicReference<>();
        // getNextStartedActivity removes the intent it returns, so compareAndSet keeps the first
        // non-null one, taken by the same call that ends the wait.
        waitFor(() -> dial.compareAndSet(null, shadowOf(track).getNextStartedActivity()) && dial.get() != null);
        assertEquals(Intent.ACTION_DIAL, dial.get().getAction());
        assertEquals("tel:+12125550150", dial.get().getDataString());

        // With masking switched off in the stored settings, the next click dials the driver's own
        // number at once, with no wait.
        UserService.getInstance().getSettings().is_phone_masking_enabled = false;
        track.findViewById(R.id.btnCallDriver).performClick();
        assertEquals("tel:+12125550111", shadowOf(track).getNextStartedActivity().getDataString());
    }

    private static GoogleMap map(TrackDriverActivity track) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) track.getSupportFragmentManager().findFragmentById(R.id.map_track_driver)).getMapAsync(map::set);
        // Null unless getMapAsync ran its callback before returning.
        return map.get();
    }

    /** The car marker: the pickup and drop-off markers carry snippets. */
    private static Marker driverMarker(GoogleMap map) {
        // If every marker has a snippet, get() throws NoSuchElementException.
        return map.getMarkers().stream().filter(m -> m.getSnippet() == null).findFirst().get();
    }

    private static boolean near(LatLng a, LatLng b) {
        // Each axis must agree within 1e-9 degrees, well under a millimetre, so this tests for the
        // same point rather than a distance.
        return Math.abs(a.latitude - b.latitude) < 1e-9 && Math.abs(a.longitude - b.longitude) < 1e-9;
    }

    private static String text(TrackDriverActivity track, int id) {
        return ((TextView) track.findViewById(id)).getText().toString();
    }
}
