/*
 * Checks the trip review-and-book screen from end to end. Each test opens it with a fixed
 * two-place session and waits for the estimate, map and prices to settle. It then drives choices
 * through the screen's own controls and reads the resulting trip back from Realm. Helpers wrap the
 * note dialog, payment picker and date and time pickers so a test can set each in one call,
 * followed by a short advance so the screen has reacted before the next assertion. Every helper
 * uses mScreen, which only open sets, so open must run first in each test.
 */
package lct.vdispatch.appBase.activities.submitTrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import io.realm.Realm;
import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.activities.trackingTrip.PulseEffectActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PaymentMethodInfo;
import lct.vdispatch.appBase.models.PlaceInfo;
import lct.vdispatch.appBase.utils.NumberUtils;

/**
 * The review and book screen, opened as the book screen does with a pickup at Times Square and a
 * drop-off at Central Park Zoo, against the backend stand-in, on a phone-sized screen.
 */
@Config(qualifiers = "w411dp-h891dp")
public class SubmitTripTest extends AppTestBase {

    /**
     * Activity under test; null until open builds it.
     */
    private SubmitTripActivity mScreen;

    @Before
    public void setUp() throws Exception {
        signIn("Ann Lee", "2125550123");
    }

    @Test
    public void booksNowWithChosenTypeCountsNoteAndCash() {
        open();
        GoogleMap map = map();
        List<Marker> route = map.getMarkers();
        // The route shows exactly two markers, pickup then drop-off; the second marker's latitude
        // is the drop-off latitude given in open.
        assertEquals(2, route.size());
        assertTrue(route.get(0).isVisible() && route.get(1).isVisible());
        assertEquals(40.7678, route.get(1).getPosition().latitude, 1e-6);
        // 40.7629 is the midpoint of the two latitudes, (40.7580 + 40.7678) / 2, so the camera is
        // expected to center between pickup and drop-off.
        assertEquals(40.7629, map.getCameraPosition().target.latitude, 0.001);
        // Rows 0, 1 and 2 are read as sedan, SUV and van; each type must cost more than the one
        // before it, and the cheapest must be above 3.
        double sedan = price(0), suv = price(1), van = price(2);
        assertTrue(sedan > 3 && sedan < suv && suv < van);

        // Choosing row 1 selects the SUV, which the button label and the saved vehicle type id of
        // 2 confirm later.
        row(1).performClick();
        // The counters start at 1 passenger and 0 luggage, so two increases give "3" and one gives
        // "1".
        mScreen.increasePassengersCount(null);
        mScreen.increasePassengersCount(null);
        mScreen.increaseLuggageCount(null);
        assertEquals("3", counter(R.id.lyPassengersCount, R.id.tvPassengersCount));
        assertEquals("1", counter(R.id.lyLuggagesCount, R.id.tvLuggageCount));
        writeNote("Gate B");
        // Once a note is saved, the note label switches to its edit wording instead of showing the
        // text.
        assertEquals(mScreen.getString(R.string.submit_trip_btn_note_edit), text(R.id.tvNote));
        choosePayment(PaymentMethodInfo.createCash());
        assertEquals(mScreen.getString(R.string.cash), text(R.id.tvPaymentMethod));
        assertEquals("Book now SUV", text(R.id.btnSubmit));

        mScreen.findViewById(R.id.btnSubmit).performClick();
        waitFor(mScreen::isFinishing);
        // The pulse screen is started with the Realm objectId of the stored trip; -1 is only the
        // fallback if the extra is missing.
        long objectId = nextStarted(mScreen, PulseEffectActivity.class).getLongExtra("objectId", -1);
        Realm realm = Realm.getDefaultInstance();
        Trip trip = realm.where(Trip.class).equalTo("objectId", objectId).findFirst();
        // A server id is present only when booking succeeds; the failing case below leaves it
        // null.
        assertNotNull(trip.getId());
        assertEquals(Integer.valueOf(2), trip.getVehicleTypeId());
        assertEquals("Gate B", trip.getComment());
        assertEquals("cash", trip.getPaymentMethod());
        // For a cash trip, the SUV price shown in the list is stored unchanged as the estimate.
        assertEquals(suv, trip.getEstimatePrice(), 0.001);
        realm.close();
    }

    @Test
    public void booksLaterByCardAfterAHeldCharge() throws Exception {
        open();
        Calendar now = Calendar.getInstance();
        // The current hour and minute today still count as now, so the label stays "Book now";
        // only tomorrow at 10:00 flips it to "Book later".
        pickTime(now, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        assertEquals("Book now Sedan", text(R.id.btnSubmit));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickTime(tomorrow, 10, 0);
        assertEquals("Book later Sedan", text(R.id.btnSubmit));
        choosePayment(card(createCustomer()));
        assertEquals("visa **** 4242", text(R.id.tvPaymentMethod));
        // This price is read after the card is chosen, so it is the fee-inclusive sedan price.
        double withFee = price(0);

        mScreen.findViewById(R.id.btnSubmit).performClick();
        waitFor(mScreen::isFinishing);
        assertEquals(mScreen.getString(R.string.submit_trip_success), ShadowToast.getTextOfLatestToast());
        Realm realm = Realm.getDefaultInstance();
        Trip trip = realm.where(Trip.class).findFirst();
        assertNotNull(trip.getId());
        assertNotNull(trip.getDepartureAt());
        // A charge is held before booking, and its stored amount equals the fee-inclusive price
        // shown.
        assertTrue(trip.getApp_PrePaymentID().startsWith("ch_"));
        assertEquals(withFee, trip.getApp_PrePaymentAmount(), 0.001);
        // Worked example: an estimate of 20.00 gives 20.00 × 1.03 = 20.60; the 0.011 tolerance
        // allows one cent of rounding difference.
        assertEquals(NumberUtils.round(trip.getEstimatePrice() * 1.03, 2), withFee, 0.011);
        realm.close();
    }

    @Test
    public void bookChecksCountsNoteAndPayment() throws Exception {
        open();
        // Four increases from 1 passenger try to reach 5, past the 4 passed to the message, so
        // Book only shows the toast; one decrease then brings the count back to 4.
        for (int i = 0; i < 4; i++) mScreen.increasePassengersCount(null);
        assertBookToast(mScreen.getString(R.string.submit_trip_max_passengers_out, 4));
        mScreen.decreasePassengersCount(null);
        // Luggage starts at 0, so four increases reach 4, one past the 3 passed to the message.
        for (int i = 0; i < 4; i++) mScreen.increaseLuggageCount(null);
        assertBookToast(mScreen.getString(R.string.submit_trip_max_luggages_out, 3));
        mScreen.decreaseLuggageCount(null);
        // A note of 201 characters is rejected as too long.
        writeNote(new String(new char[201]).replace('\0', 'x'));
        assertBookToast(mScreen.getString(R.string.submit_trip_notes_so_long));
        // Clearing the note lets the next presses get past the count and note checks to the
        // payment checks.
        writeNote("");

        // With cards turned off, tapping the payment method does not open the picker; a cash-only
        // toast shows instead.
        UserService.getInstance().getSettings().cc_disabled = true;
        mScreen.findViewById(R.id.tvPaymentMethod).performClick();
        assertEquals(mScreen.getString(R.string.only_accept_cash), ShadowToast.getTextOfLatestToast());
        UserService.getInstance().getSettings().cc_disabled = false;
        // With cash turned off while cash is still chosen, Book asks for a change; confirming
        // opens the payment picker for a result.
        UserService.getInstance().getSettings().cash_disabled = true;
        mScreen.findViewById(R.id.btnSubmit).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(50);
        assertEquals(SelectPaymentMethodActivity.class.getName(),
                shadowOf(mScreen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The server does not know this customer token, so booking fails: the submit dialog goes
        // away and the screen stays open.
        choosePayment(card("cus_unknown"));
        mScreen.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> mScreen.getSupportFragmentManager().findFragmentByTag("submit-dialog") == null);
        assertFalse(mScreen.isFinishing());
        Realm realm = Realm.getDefaultInstance();
        // A trip is stored locally, but it never gets a server id.
        assertNull(realm.where(Trip.class).findFirst().getId());
        realm.close();
    }

    /**
     * Builds the session from the two places and opens the screen. It then waits for each async
     * step in turn: the estimation dialog closing, both markers, a camera zoom and the first row's
     * price.
     */
    private void open() {
        BookCabSessionData data = new BookCabSessionData();
        data.fromPlace = place("1560 Broadway, New York", 40.7580, -73.9855);
        data.toPlace = place("East 64th Street, New York", 40.7678, -73.9718);
        data.refresh();
        mScreen = Robolectric.buildActivity(SubmitTripActivity.class,
                SubmitTripActivity.createIntent(App.getAppContext(), data)).setup().get();
        waitFor(() -> mScreen.getSupportFragmentManager().findFragmentByTag("estimation") == null);
        waitFor(() -> map().getMarkers().size() == 2);
        waitFor(() -> map().getCameraPosition().zoom > 0);
        waitFor(() -> ((TextView) row(0).findViewById(R.id.tvPrice)).length() > 0);
    }

    private static PlaceInfo place(String address, double lat, double lon) {
        PlaceInfo place = new PlaceInfo();
        place.address = address;
        place.lat = lat;
        place.lon = lon;
        return place;
    }

    private static PaymentMethodInfo card(String customerToken) {
        PaymentMethodInfo card = new PaymentMethodInfo();
        card.name = "stripe";
        card.description = "visa **** 4242";
        card.data.put("object_ID", 7L);
        card.data.put("card_last_4", "4242");
        card.data.put("customer_token", customerToken);
        card.data.put("brand", "visa");
        card.data.put("exp_month", 12);
        card.data.put("exp_year", 2030);
        return card;
    }

    /**
     * The one-element array lets the lambda hand the map out; the result is null if the callback
     * has not run by the time getMapAsync returns.
     */
    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mScreen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /**
     * getChildAt counts laid-out children, so positions 0 to 2 match the rows only while all three
     * are on screen.
     */
    private android.view.View row(int position) {
        return ((RecyclerView) mScreen.findViewById(R.id.vehicleTypesRecyclerView)).getChildAt(position);
    }

    private String counter(int row, int id) {
        return ((TextView) mScreen.findViewById(row).findViewById(id)).getText().toString();
    }

    /**
     * substring(1) drops the first character, the currency sign, so a label such as "$12.50"
     * parses as 12.5.
     */
    private double price(int position) {
        return Double.parseDouble(((TextView) row(position).findViewById(R.id.tvPrice)).getText().toString().substring(1));
    }

    private String text(int id) {
        return ((TextView) mScreen.findViewById(id)).getText().toString();
    }

    /**
     * Opens the note dialog, types the text, confirms it, then allows 600 ms for the screen to
     * apply the note.
     */
    private void writeNote(String note) {
        mScreen.findViewById(R.id.tvNote).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_text)).setText(note);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(600);
    }

    /** Hands a method back from the payment picker, as its screen does when one is chosen. */
    private void choosePayment(PaymentMethodInfo method) {
        mScreen.findViewById(R.id.tvPaymentMethod).performClick();
        // Takes the picker launch that the click made and feeds it a result built by the picker's
        // own buildData, without running the picker screen.
        ShadowActivity.IntentForResult picker = shadowOf(mScreen).getNextStartedActivityForResult();
        shadowOf(mScreen).receiveResult(picker.intent, android.app.Activity.RESULT_OK, SelectPaymentMethodActivity.buildData(method));
        advance(50);
    }

    /** Picks a day in the date picker and a time in the time picker that follows it. */
    private void pickTime(Calendar day, int hour, int minute) {
        // The date picker must be answered first; the time picker is looked up by tag only after
        // that.
        mScreen.openDateTimePicker(null);
        advance(50);
        DatePickerDialog date = (DatePickerDialog) mScreen.getSupportFragmentManager().findFragmentByTag("DatePickerDialog");
        date.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // onDayOfMonthSelected only sets the day on the dialog; notifyOnDateListener passes it on
        // to the screen.
        date.notifyOnDateListener();
        date.dismiss();
        advance(50);
        TimePickerDialog time = (TimePickerDialog) mScreen.getSupportFragmentManager().findFragmentByTag("TimePickerDialog");
        // Calls the screen's listener directly with seconds set to 0, as confirming the dialog
        // would.
        time.getOnTimeSetListener().onTimeSet(time, hour, minute, 0);
        time.dismiss();
        advance(50);
    }

    /**
     * Presses Book and checks only the latest toast, so each call expects a validation message,
     * not a booking.
     */
    private void assertBookToast(String message) {
        mScreen.findViewById(R.id.btnSubmit).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }
}
