/*
 * Drives the rides screen's two tabs, each a fragment with a list view. A trip booked while the
 * screen is open must appear under rides, open its tracking screen and, once cancelled and
 * confirmed, move to history. A cancel with the server stopped must show the error dialog and keep
 * the ride, and rides must still show when the saved settings are null.
 */
package lct.vdispatch.appBase.activities.history;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lct.vdispatch.appBase.TripTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.trackingTrip.PulseEffectActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;

public class HistoryScreenTest extends TripTestBase {

    @Test
    public void ridesTabTracksAndCancelsATripWhichMovesToHistory() throws Exception {
        UserResponse user = signIn("Ann Rider", "2125550123");
        HistoryScreenActivity screen = openFromMenu(R.id.menu_rides, HistoryScreenActivity.class);
        // Fragments are taken in order: tab 0 holds current rides and tab 1 history; both start
        // empty with their empty views shown.
        ListView rides = list(screen, 0), history = list(screen, 1);
        assertEquals(View.VISIBLE, rides.getEmptyView().getVisibility());
        assertEquals(View.VISIBLE, history.getEmptyView().getVisibility());

        // The trip is booked after the screen opened, so the list must pick it up without being
        // reopened.
        long objectId = bookTrip(user, false);
        waitFor(() -> rides.getCount() == 1 && rides.getEmptyView().getVisibility() == View.GONE);
        View row = rides.getAdapter().getView(0, null, rides);
        // The row shows the pickup name from tripRequest in the view with id btnSetFromAddress.
        assertEquals("Times Square", ((TextView) row.findViewById(R.id.btnSetFromAddress)).getText().toString());
        row.findViewById(R.id.btnTrackCar).performClick();
        assertEquals(objectId, nextStarted(screen, PulseEffectActivity.class).getLongExtra("objectId", 0));

        // Cancelling asks for confirmation first; after it the ride leaves the rides tab and
        // appears in history with tvLine3 shown.
        row.findViewById(R.id.btnCancelTrip).performClick();
        confirm();
        waitFor(() -> screen.getString(R.string.the_trip_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> rides.getCount() == 0 && history.getCount() == 1);
        assertEquals(View.VISIBLE, rides.getEmptyView().getVisibility());
        assertEquals(View.GONE, history.getEmptyView().getVisibility());
        assertEquals(View.VISIBLE, history.getAdapter().getView(0, null, history).findViewById(R.id.tvLine3).getVisibility());
    }

    @Test
    public void cancelWithoutTheServerShowsTheError() throws Exception {
        bookTrip(signIn("Ann Rider", "2125550123"), false);
        HistoryScreenActivity screen = openFromMenu(R.id.menu_rides, HistoryScreenActivity.class);
        ListView rides = list(screen, 0);
        // The server is stopped after the screen loaded, so only the cancel request fails.
        server().stop();
        rides.getAdapter().getView(0, null, rides).findViewById(R.id.btnCancelTrip).performClick();
        confirm();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.something_wrong_try_again_later),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // A failed cancel leaves the ride in the list.
        assertEquals(1, rides.getCount());
    }

    @Test
    public void ridesShowBeforeTheSettingsAreLoaded() throws Exception {
        bookTrip(signIn("Ann Rider", "2125550123"), false);
        // With the settings cleared, the rides tab must still build its rows from the stored trip.
        UserService.getInstance().saveSettings(null);
        HistoryScreenActivity screen = Robolectric.buildActivity(HistoryScreenActivity.class).setup().get();
        ListView rides = list(screen, 0);
        View row = rides.getAdapter().getView(0, null, rides);
        assertEquals("Times Square", ((TextView) row.findViewById(R.id.btnSetFromAddress)).getText().toString());
    }

    private static ListView list(HistoryScreenActivity screen, int tab) {
        // getFragments is relied on to list the tab fragments in tab order.
        return screen.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.listView);
    }
}
