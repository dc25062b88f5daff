package lct.vdispatch.appBase.activities.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.trackingTrip.PulseEffectActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.AddressDetails;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.DtoUtils;
import lct.vdispatch.appBase.dtos.Trip;

/**
 * Rides and History tabs, opened from the main screen's menu.
 */
public class HistoryScreenTest extends AppTestBase {

    @Test
    public void ridesTabTracksAndCancelsATripWhichMovesToHistory() throws Exception {
        UserResponse user = signIn("Ann Rider", "2125550123");
        HistoryScreenActivity screen = openFromMenu();
        ListView rides = list(screen, 0), history = list(screen, 1);
        assertEquals(View.VISIBLE, rides.getEmptyView().getVisibility());
        assertEquals(View.VISIBLE, history.getEmptyView().getVisibility());

        Trip trip = book(user);
        waitFor(() -> rides.getCount() == 1 && rides.getEmptyView().getVisibility() == View.GONE);
        View row = rides.getAdapter().getView(0, null, rides);
        assertEquals("Times Square", ((TextView) row.findViewById(R.id.btnSetFromAddress)).getText().toString());

        row.findViewById(R.id.btnTrackCar).performClick();
        assertEquals(trip.getObjectId(), nextStarted(screen, PulseEffectActivity.class).getLongExtra("objectId", 0));

        row.findViewById(R.id.btnCancelTrip).performClick();
        confirm();
        waitFor(() -> App.getAppContext().getString(R.string.the_trip_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> rides.getCount() == 0 && history.getCount() == 1);
        assertEquals(View.VISIBLE, rides.getEmptyView().getVisibility());
        assertEquals(View.GONE, history.getEmptyView().getVisibility());
        View done = history.getAdapter().getView(0, null, history);
        assertEquals(View.VISIBLE, done.findViewById(R.id.tvLine3).getVisibility());
    }

    @Test
    public void cancelWithoutTheServerShowsTheError() throws Exception {
        book(signIn("Ann Rider", "2125550123"));
        HistoryScreenActivity screen = openFromMenu();
        ListView rides = list(screen, 0);
        server().stop();
        rides.getAdapter().getView(0, null, rides).findViewById(R.id.btnCancelTrip).performClick();
        confirm();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.something_wrong_try_again_later),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, rides.getCount());
    }

    private HistoryScreenActivity openFromMenu() {
        Activity book = Robolectric.buildActivity(BookCabActivity.class).setup().get();
        shadowOf(book).clickMenuItem(R.id.menu_rides);
        Intent next;
        do {
            next = shadowOf(book).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(HistoryScreenActivity.class.getName()));
        return Robolectric.buildActivity(HistoryScreenActivity.class, next).setup().get();
    }

    private static ListView list(HistoryScreenActivity screen, int tab) {
        return screen.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.listView);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Books a cash ride now, stored as the submit screen stores it. */
    private static Trip book(UserResponse user) throws Exception {
        TripCreateRequestModel request = new TripCreateRequestModel();
        request.init(App.getAppContext());
        request.from = address("Times Square", 40.7580, -73.9855);
        request.to = address("Central Park Zoo", 40.7678, -73.9718);
        request.vehicle_type_id = 1;
        request.payment_method = "cash";
        TripCreateResponseModel.TripResponse created = PlexsussServiceFactory
                .create(UserService.getInstance().getPrincipal(App.getAppContext(), user)).tripCreate(request).execute().body().trip;
        Trip trip = DtoUtils.createTrip(user, request);
        trip.setId(created.id);
        trip.setCallNo(created.call_no);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(db -> db.insert(trip));
        realm.close();
        return trip;
    }

    private static AddressDetails address(String location, double lat, double lon) {
        AddressDetails a = new AddressDetails();
        a.location = location;
        a.lat = lat;
        a.lon = lon;
        return a;
    }
}
