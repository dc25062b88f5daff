package lct.vdispatch.appBase.activities.tripDetails;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.TimeZone;

import io.realm.Realm;
import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.activities.history.HistoryScreenActivity;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.AddressDetails;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCaptureChargeRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateChargeRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateCustomerRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.DtoUtils;
import lct.vdispatch.appBase.dtos.Trip;

/**
 * The details of a finished, card-paid and rated ride, opened from its History row, in a zone
 * other than UTC.
 */
public class TripDetailsTest extends AppTestBase {

    @Test
    public void historyRowShowsTheFinishedTripAndReportsIt() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        try {
            UserResponse user = signIn("Ann Rider", "2125550123");
            PlexussService service = PlexsussServiceFactory.create(UserService.getInstance().getPrincipal(App.getAppContext(), user));
            String tripId = finishedPaidTrip(user, service);

            Activity book = Robolectric.buildActivity(BookCabActivity.class).setup().get();
            shadowOf(book).clickMenuItem(R.id.menu_rides);
            Intent next;
            do {
                next = shadowOf(book).getNextStartedActivity();
            } while (!next.getComponent().getClassName().equals(HistoryScreenActivity.class.getName()));
            HistoryScreenActivity history = Robolectric.buildActivity(HistoryScreenActivity.class, next).setup().get();
            ListView list = history.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.listView);
            waitFor(() -> list.getCount() == 1);
            TextView line1 = list.getAdapter().getView(0, null, list).findViewById(R.id.tvLine1);
            TextView line2 = list.getAdapter().getView(0, null, list).findViewById(R.id.tvLine2);
            list.performItemClick(null, 0, 0);
            TripDetailsActivity details = Robolectric.buildActivity(TripDetailsActivity.class,
                    nextStarted(history, TripDetailsActivity.class)).setup().get();

            assertEquals((line2.getText().toString().replace(",", "") + ", " + line1.getText().subSequence(0, 8)).toUpperCase(),
                    text(details, R.id.tvScreenTitle));
            TextView booking = details.findViewById(R.id.tvBookingIdValue);
            assertEquals("CN-10001", booking.getText().toString());
            booking.performLongClick();
            assertEquals(tripId, booking.getText().toString());
            assertEquals("Times Square", text(details, R.id.tvFromAddress));
            assertEquals("Central Park Zoo", text(details, R.id.tvToAddress));
            Trip trip = Realm.getDefaultInstance().where(Trip.class).equalTo("id", tripId).findFirst();
            assertEquals("Fare: $" + String.format("%.2f", trip.getPrice()), text(details, R.id.tvFare));
            assertEquals("Paid $10.30 (includes a 3% card fee of $0.30) by card ending in 4242", text(details, R.id.tvPaid));
            assertEquals("D1", text(details, R.id.tvDriverNo));
            assertEquals("Alex Rivera", text(details, R.id.tvDriverName));
            assertEquals(4f, ((RatingBar) details.findViewById(R.id.ratingBar)).getRating(), 0);
            assertEquals("Smooth ride", text(details, R.id.tvNotes));

            details.btnReport_Clicked(null);
            assertEquals(trip.getObjectId(), nextStarted(details, FeedbackActivity.class).getLongExtra("trip_id", 0));
        } finally {
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Books a ride as the submit screen stores it, follows it as the tracking screens do until the
     * driver ends it, pays $10.30 by card, rates it and stores its details again.
     */
    private static String finishedPaidTrip(UserResponse user, PlexussService service) throws Exception {
        TripCreateRequestModel request = new TripCreateRequestModel();
        request.init(App.getAppContext());
        request.from = address("Times Square", 40.7580, -73.9855);
        request.to = address("Central Park Zoo", 40.7678, -73.9718);
        request.vehicle_type_id = 1;
        request.payment_method = "stripe";
        TripCreateResponseModel.TripResponse created = service.tripCreate(request).execute().body().trip;
        Trip trip = DtoUtils.createTrip(user, request);
        trip.setId(created.id);
        trip.setCallNo(created.call_no);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(db -> db.insert(trip));
        realm.close();

        TripDetailsRequestModel details = new TripDetailsRequestModel();
        details.id = created.id;
        TripDetailsResponseModel response;
        do {
            response = service.tripDetails(details).execute().body();
            AppDataHelper.saveTripDetailsRequestModel(response);
        } while (response.trip.status != 8);

        PaymentCreateCustomerRequestModel customer = new PaymentCreateCustomerRequestModel();
        customer.card_token = "tok_visa";
        PaymentCreateChargeRequestModel charge = new PaymentCreateChargeRequestModel();
        charge.payment_customer_token = service.paymentCreateCustomer(customer).execute().body().customer_token;
        charge.trip_id = created.id;
        charge.amount = 10.30;
        charge.cc_brand = "Visa";
        charge.cc_last4 = "4242";
        PaymentCaptureChargeRequestModel capture = new PaymentCaptureChargeRequestModel();
        capture.payment_id = service.paymentCreateCharge(charge).execute().body().payment_id;
        capture.amount = 10.30;
        capture.fee = 0.30;
        service.paymentCaptureCharge(capture).execute();
        TripCompleteRequestModel complete = new TripCompleteRequestModel();
        complete.id = created.id;
        complete.rate = 4.0;
        complete.comment = "Smooth ride";
        service.tripComplete(complete).execute();
        AppDataHelper.saveTripDetailsRequestModel(service.tripDetails(details).execute().body());
        return created.id;
    }

    private static AddressDetails address(String location, double lat, double lon) {
        AddressDetails a = new AddressDetails();
        a.location = location;
        a.lat = lat;
        a.lon = lon;
        return a;
    }
}
