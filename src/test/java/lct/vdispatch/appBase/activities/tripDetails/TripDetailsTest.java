/*
 * Checks the trip details screen reached from History. A trip is booked, polled to its end, paid
 * by card and rated through the service, with its replies stored locally. Then History is opened
 * from the menu, and its single row is read and clicked. The details screen built from the started
 * intent is checked field by field, down to the report button starting FeedbackActivity for the
 * trip.
 */
package lct.vdispatch.appBase.activities.tripDetails;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.TimeZone;

import lct.vdispatch.appBase.TripTestBase;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussService;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.activities.history.HistoryScreenActivity;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCaptureChargeRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateChargeRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.dtos.Trip;

public class TripDetailsTest extends TripTestBase {

    /** In New York time: the title shows the same local time as the History row. */
    @Test
    public void historyRowShowsTheFinishedPaidTripAndReportsIt() throws Exception {
        // Java and Joda keep separate default zones, so both are saved, set, and restored in
        // finally even if an assertion fails.
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        try {
            Trip trip = finishedPaidTrip();
            var history = openFromMenu(R.id.menu_rides, HistoryScreenActivity.class);
            // The list sits in the History screen's second fragment.
            ListView list = history.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.listView);
            waitFor(() -> list.getCount() == 1);
            // The first row is built from the adapter as the list would show it, so its two text
            // lines can be read.
            var row = list.getAdapter().getView(0, null, list);
            String line1 = ((TextView) row.findViewById(R.id.tvLine1)).getText().toString();
            String line2 = ((TextView) row.findViewById(R.id.tvLine2)).getText().toString();
            list.performItemClick(null, 0, 0);
            var details = Robolectric.buildActivity(TripDetailsActivity.class, nextStarted(history, TripDetailsActivity.class)).setup().get();

            // The title is line2 with its commas removed, then a comma, then line1's first eight
            // characters, all in upper case.
            assertEquals((line2.replace(",", "") + ", " + line1.substring(0, 8)).toUpperCase(), text(details, R.id.tvScreenTitle));
            TextView booking = details.findViewById(R.id.tvBookingIdValue);
            assertEquals("CN-10001", booking.getText().toString());
            // A long click replaces the call number with the trip's backend id.
            booking.performLongClick();
            assertEquals(trip.getId(), booking.getText().toString());
            assertEquals("Times Square", text(details, R.id.tvFromAddress));
            assertEquals("Central Park Zoo", text(details, R.id.tvToAddress));
            assertEquals(String.format("Fare: $%.2f", trip.getPrice()), text(details, R.id.tvFare));
            // 3% is the 0.30 fee over the 10.00 charged before it: 0.30 * 100 / 10.00 = 3.
            assertEquals("Paid $10.30 (includes a 3% card fee of $0.30) by card ending in 4242", text(details, R.id.tvPaid));
            assertEquals("D1", text(details, R.id.tvDriverNo));
            assertEquals("Alex Rivera", text(details, R.id.tvDriverName));
            assertEquals(4f, ((RatingBar) details.findViewById(R.id.ratingBar)).getRating(), 0);
            assertEquals("Smooth ride", text(details, R.id.tvNotes));

            // Called with a null view; the feedback screen must get the local objectId as trip_id.
            details.btnReport_Clicked(null);
            assertEquals(trip.getObjectId(), nextStarted(details, FeedbackActivity.class).getLongExtra("trip_id", 0));
        } finally {
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }

    private static String text(TripDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /**
     * A ride booked and stored as the submit screen does, followed as the tracking screens do until
     * the driver ends it, paid $10.30 by card, rated and stored again.
     */
    private Trip finishedPaidTrip() throws Exception {
        long objectId = bookTrip(true);
        String id = trip(objectId).getId();
        PlexussService service = service();
        TripDetailsRequestModel details = detailsRequest(id);
        TripDetailsResponseModel response;
        // Each reply is stored as the tracking screens would store it, and polling repeats until
        // the backend reports Completed_By_Driver.
        do {
            AppDataHelper.saveTripDetailsResponseModel(response = service.tripDetails(details).execute().body());
        } while (response.trip.status != TripStatus.Completed_By_Driver);

        PaymentCreateChargeRequestModel charge = new PaymentCreateChargeRequestModel();
        // The charge uses the customer token of the prepaid card held on the locally stored trip.
        charge.payment_customer_token = trip(objectId).getApp_PrePaymentCreditCard().getCustomerToken();
        charge.trip_id = id;
        charge.cc_last4 = "4242";
        PaymentCaptureChargeRequestModel capture = new PaymentCaptureChargeRequestModel();
        capture.payment_id = service.paymentCreateCharge(charge).execute().body().payment_id;
        // Captured for 10.30 with a 0.30 fee, the figures the Paid line must show.
        capture.amount = 10.30;
        capture.fee = 0.30;
        service.paymentCaptureCharge(capture).execute();
        TripCompleteRequestModel complete = new TripCompleteRequestModel();
        complete.id = id;
        complete.rate = 4.0;
        complete.comment = "Smooth ride";
        service.tripComplete(complete).execute();
        // Fetched and stored once more so the local trip carries the payment, rating and comment.
        AppDataHelper.saveTripDetailsResponseModel(service.tripDetails(details).execute().body());
        return trip(objectId);
    }
}
