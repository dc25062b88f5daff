/*
 * Drives the book screen under Robolectric with the device placed at Times Square and a shadowed
 * Geocoder whose answers each test sets. Before each test a user is signed in, the cached last
 * location is cleared, fine location is granted and the GPS provider is given a fix; tests then
 * open the screen through open(), which waits until the pickup text is filled. Helpers count
 * markers on the nested map fragment, tap the map centre, and walk the place picker and
 * autocomplete screens by hand, passing each result back with receiveResult. The tests check the
 * session data handed to the submit screen, the toasts for missing addresses, the poll that opens
 * a tracking screen, and poll spacing across pause and resume.
 */
package lct.vdispatch.appBase.activities.bookCab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;
import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.TripTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.placePicker.PlacePickerActivity;
import lct.vdispatch.appBase.activities.submitTrip.SubmitTripActivity;
import lct.vdispatch.appBase.activities.trackingTrip.PulseEffectActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.utils.LocationManagerUtils;

/**
 * The book screen against the backend stand-in, the device at Times Square.
 */
@Config(shadows = BookCabTest.GeocoderShadow.class)
public class BookCabTest extends TripTestBase {

    /** Android's Geocoder answering every look-up with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Static, so every Geocoder the screen creates reads the list geocodeTo installed last; an
         * empty list makes every look-up find nothing.
         */
        static List<Address> sAddresses = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports the geocoder as available, so code that checks isPresent goes on to geocode.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Returns a copy whatever the coordinates and max are, so a caller that changes the
            // result cannot change later answers.
            return new ArrayList<>(sAddresses);
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            // The listener form answers at once on the calling thread, again with a copy of the
            // installed addresses.
            listener.onGeocode(new ArrayList<>(sAddresses));
        }
    }

    private BookCabActivity mBook;

    @Before
    public void setUp() throws Exception {
        signIn("Ann Lee", "2125550123");
        // Clears the location LocationManagerUtils holds, so a value left by an earlier test does
        // not stand in for the GPS fix set below.
        LocationManagerUtils.getInstance().setLastLocation(null);
        App app = App.getAppContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7580);
        here.setLongitude(-73.9855);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The address every look-up returns until a helper installs another; open() waits for it
        // to appear as the pickup.
        geocodeTo("1560 Broadway, New York", 40.7580, -73.9855);
    }

    @Test
    public void booksFromCurrentLocationPickedDropOffAndTappedPickup() {
        open();
        assertTrue(text(R.id.tvHello).contains("Ann Lee"));
        assertEquals("1560 Broadway, New York", text(R.id.tvFromText));
        // Markers are counted by icon resource and visibility only; most tests wait for this same
        // count before acting.
        waitFor(() -> markers(R.drawable.location_icon).size() == 5);

        pick(R.id.tvToText, "Central Park Zoo, New York", 40.7678, -73.9718);
        assertEquals("Central Park Zoo, New York", text(R.id.tvToText));

        // tapMapAndSet geocodes the tap to the point 40.7527, -73.9772, so the pickup becomes that
        // address and one location_icon3 marker is shown.
        tapMapAndSet(R.id.btnSetFromAddress, "Grand Central Terminal, New York");
        assertEquals("Grand Central Terminal, New York", text(R.id.tvFromText));
        assertEquals(1, markers(R.drawable.location_icon3).size());

        mBook.findViewById(R.id.btnSubmit).performClick();
        // Submit starts SubmitTripActivity with a BookCabSessionData under "data", carrying the
        // tapped pickup, the picked drop-off and the estimations.
        BookCabSessionData data = (BookCabSessionData) nextStarted(mBook, SubmitTripActivity.class).getSerializableExtra("data");
        assertEquals("Grand Central Terminal, New York", data.fromPlace.address);
        assertEquals(40.7678, data.toPlace.lat, 1e-6);
        assertEquals(3, data.estimations.size());
        assertTrue(data.estimations.get(0).price > 3);
    }

    @Test
    public void continueWithoutAddressShowsItsMessageAndANotFoundTapTellsSo() {
        open();
        waitFor(() -> markers(R.drawable.location_icon).size() == 5);
        tapMapAndSet(R.id.btnSetToAddress, "Central Park Zoo, New York");
        // Clearing the drop-off empties tvToText; while is_dropoff_address_required holds, submit
        // shows the drop-off toast instead of starting anything.
        mBook.findViewById(R.id.imgClearTo).performClick();
        assertEquals("", text(R.id.tvToText));
        mBook.findViewById(R.id.btnSubmit).performClick();
        assertEquals(mBook.getString(R.string.book_cab_please_select_dropoff), ShadowToast.getTextOfLatestToast());

        // Turning the setting off in the held settings lets the same submit go on, with a null
        // toPlace.
        UserService.getInstance().getSettings().is_dropoff_address_required = false;
        mBook.findViewById(R.id.btnSubmit).performClick();
        assertNull(((BookCabSessionData) nextStarted(mBook, SubmitTripActivity.class).getSerializableExtra("data")).toPlace);

        mBook.findViewById(R.id.imgClearFrom).performClick();
        mBook.findViewById(R.id.btnSubmit).performClick();
        assertEquals(mBook.getString(R.string.book_cab_please_select_pickup), ShadowToast.getTextOfLatestToast());

        // A null line leaves the address list empty, so the next tap finds no address: the screen
        // toasts and the set-address box stays invisible.
        geocodeTo(null, 0, 0);
        tapMap();
        waitFor(() -> mBook.getString(R.string.cannot_found_address).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, mBook.findViewById(R.id.lySetAddressBox).getVisibility());
    }

    @Test
    public void openTripOnTheServerOpensItsTrackingScreenAtTheNextPoll() throws Exception {
        open();
        waitFor(() -> markers(R.drawable.location_icon).size() == 5);
        // The trip is created on the server directly, not through the screen, so only the screen's
        // own polling can find it.
        String tripId = PlexsussServiceFactory.create(UserService.getInstance().getCurrentPrincipal(App.getAppContext()))
                .tripCreate(tripRequest("cash")).execute().body().trip.id;

        // With the 30 s update interval, nothing has started 25 s in and a start is expected once
        // 31 s have passed.
        advance(25000);
        assertNull(shadowOf(mBook).peekNextStartedActivity());
        advance(6000);
        waitFor(() -> shadowOf(mBook).peekNextStartedActivity() != null);
        long objectId = nextStarted(mBook, PulseEffectActivity.class).getLongExtra("objectId", -1);
        Realm realm = Realm.getDefaultInstance();
        // The objectId in the intent names a local Trip row whose id is the server's, so the poll
        // stored the trip before opening the screen.
        assertEquals(tripId, realm.where(Trip.class).equalTo("objectId", objectId).findFirst().getId());
        realm.close();
    }

    @Test
    public void aPauseAndResumeLeaveOnePollEveryInterval() throws Exception {
        ActivityController<BookCabActivity> screen = open();
        waitFor(() -> markers(R.drawable.location_icon).size() == 5);
        runFor(5000);
        // The pause and resume fall between polls; polls are counted only from 15 s in.
        screen.pause().resume();
        runFor(10000);
        int polls = server().calls("app/update");
        // app_update_timer_millis is 30 s.
        runFor(65000);
        // Over the next 65 s the count may grow by exactly 2; a second timer left running after
        // resume would push it higher.
        assertEquals(2, server().calls("app/update") - polls);
    }

    @Test
    public void recreatedScreenKeepsItsSession() {
        ActivityController<BookCabActivity> screen = open();
        pick(R.id.tvToText, "Central Park Zoo, New York", 40.7678, -73.9718);
        // recreate destroys the old instance, so mBook must be replaced before the helpers read
        // views again.
        mBook = screen.recreate().get();
        waitFor(() -> text(R.id.tvFromText).length() > 0);
        // The drop-off picked before recreation must survive it and still reach the submit screen.
        assertEquals("Central Park Zoo, New York", text(R.id.tvToText));
        mBook.findViewById(R.id.btnSubmit).performClick();
        assertEquals(40.7678, ((BookCabSessionData) nextStarted(mBook, SubmitTripActivity.class).getSerializableExtra("data")).toPlace.lat, 1e-6);
    }

    private ActivityController<BookCabActivity> open() {
        // setup takes the screen through create, start and resume; mBook is set here so every
        // helper reads the current screen.
        ActivityController<BookCabActivity> screen = Robolectric.buildActivity(BookCabActivity.class,
                new Intent(App.getAppContext(), BookCabActivity.class)).setup();
        mBook = screen.get();
        waitFor(() -> text(R.id.tvFromText).length() > 0);
        return screen;
    }

    /** Moves the clock on in half seconds, giving the background updates real time to answer. */
    private static void runFor(long millis) throws InterruptedException {
        // Steps of 500 ms with 20 ms of real sleep each let background requests answer while the
        // clock moves; runFor(65000) takes 130 steps, about 2.6 s of real time, and a length that
        // is not a multiple of 500 rounds up to the next step.
        for (long t = 0; t < millis; t += 500) {
            advance(500);
            Thread.sleep(20);
        }
    }

    private static void geocodeTo(String line, double lat, double lon) {
        // A new list replaces the old one; with a null line it stays empty and lat and lon are
        // ignored.
        GeocoderShadow.sAddresses = new ArrayList<>();
        if (line == null) return;
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(lat);
        address.setLongitude(lon);
        GeocoderShadow.sAddresses.add(address);
    }

    private String text(int id) {
        return ((TextView) mBook.findViewById(id)).getText().toString();
    }

    private SupportMapFragment mapFragment() {
        // The map sits inside bookCabFragment's child fragment manager, so the activity's own
        // manager cannot find R.id.map.
        return (SupportMapFragment) mBook.getSupportFragmentManager().findFragmentById(R.id.bookCabFragment)
                .getChildFragmentManager().findFragmentById(R.id.map);
    }

    private List<Marker> markers(int icon) {
        // A one-slot array lets the callback store the map; the loop reads map[0] straight after
        // getMapAsync, so the callback must already have run or map[0] is null.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment().getMapAsync(m -> map[0] = m);
        List<Marker> found = new ArrayList<>();
        for (Marker m : map[0].getMarkers()) {
            if (m.getIcon().getResourceId() == icon && m.isVisible()) found.add(m);
        }
        return found;
    }

    private void tapMap() {
        View view = mapFragment().getView();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN then UP at the view centre with one timestamp form a single tap.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
    }

    /** Taps the map where the geocoder finds the address, then confirms it with the given button. */
    private void tapMapAndSet(int button, String address) {
        // Whatever the address text, the tap geocodes to the same point.
        geocodeTo(address, 40.7527, -73.9772);
        tapMap();
        // The confirm button shows once the geocode answers, and the box must show the address
        // that was set.
        waitFor(() -> mBook.findViewById(button).getVisibility() == View.VISIBLE);
        assertEquals(address, text(R.id.tvSetAddressValue));
        mBook.findViewById(button).performClick();
        waitForEstimate();
    }

    /** Picks a place through the place picker and the Places autocomplete screen. */
    private void pick(int field, String address, double lat, double lon) {
        // The field opens PlacePickerActivity for a result, which in turn opens the autocomplete
        // screen for a result.
        mBook.findViewById(field).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(mBook).getNextStartedActivityForResult();
        assertEquals(PlacePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        PlacePickerActivity pickerScreen = Robolectric.buildActivity(PlacePickerActivity.class, picker.intent).setup().get();
        ShadowActivity.IntentForResult search = shadowOf(pickerScreen).getNextStartedActivityForResult();
        AutocompleteActivity searchScreen = Robolectric.buildActivity(AutocompleteActivity.class, search.intent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) searchScreen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(address.split(",")[0]);
        // The geocoder must hold the full address before the search is confirmed, since the chosen
        // place is looked up through it.
        geocodeTo(address, lat, lon);
        form.getChildAt(1).performClick();
        // Results go back innermost first: the picker needs the search result before it can return
        // its own to the book screen.
        shadowOf(pickerScreen).receiveResult(search.intent, shadowOf(searchScreen).getResultCode(), shadowOf(searchScreen).getResultIntent());
        shadowOf(mBook).receiveResult(picker.intent, shadowOf(pickerScreen).getResultCode(), shadowOf(pickerScreen).getResultIntent());
        waitForEstimate();
    }

    private void waitForEstimate() {
        // The fragment tagged "estimation" is gone once the price estimate is over, so its removal
        // is what the helpers wait on.
        waitFor(() -> mBook.getSupportFragmentManager().findFragmentByTag("estimation") == null);
    }
}
