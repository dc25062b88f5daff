/*
 * Exercises the feedback screen opened for a tracked trip, from the support menu and with no trip.
 * A sent report is read back from the server's mFeedbacks map by reflection and checked for its
 * trimmed text and its trip and driver. Blank and overlong text are checked for their toasts, a
 * stopped server for its error dialog, and a screen restored from saved state for closing its
 * sending dialog.
 */
package lct.vdispatch.appBase.activities.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import backend.DispatchServer;
import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.TripTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.dtos.Trip;

public class FeedbackTest extends TripTestBase {

    @Test
    public void reportForATripSendsTextTripAndDriver() throws Exception {
        // One trip/details poll stores the trip's driver locally, so the report can name driver D1
        // from the server's answer.
        Trip trip = trip(followedTrip(false, 1));
        var screen = Robolectric.buildActivity(FeedbackActivity.class, FeedbackActivity.createIntent(App.getAppContext(), trip)).setup().get();
        assertEquals(screen.getString(R.string.feedback_title_issue_report), title(screen));

        // The spaces around the text are trimmed before sending, as the assertion on "text" shows.
        submit(screen, "  The driver took a long detour.  ");
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());
        // Only the first stored feedback is read, so each test expects the server to hold just the
        // one it sent.
        JsonObject sent = feedbacks().values().iterator().next();
        assertEquals("The driver took a long detour.", sent.get("text").getAsString());
        assertEquals(trip.getId(), sent.getAsJsonObject("trip").get("id").getAsString());
        JsonObject driver = sent.getAsJsonObject("driver");
        assertEquals("D1", driver.get("id").getAsString());
        assertEquals("Alex Rivera", driver.get("name").getAsString());
        assertEquals("Stand-in Cabs", driver.get("cp_name").getAsString());
    }

    @Test
    public void supportFromTheMenuCallsSupportAndSendsWithoutATrip() throws Exception {
        signIn("Ann Rider", "2125550123");
        var screen = openFromMenu(R.id.menu_support, FeedbackActivity.class);
        assertEquals(screen.getString(R.string.feedback_title_support), title(screen));

        // Index 3 among the text field's siblings is the call button, which dials the support
        // number.
        button(screen, 3).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+12125550100", dial.getDataString());

        submit(screen, "How do I change my pickup?");
        waitFor(screen::isFinishing);
        JsonObject sent = feedbacks().values().iterator().next();
        assertEquals("How do I change my pickup?", sent.get("text").getAsString());
        // Without a trip the feedback carries neither a trip nor a driver object.
        assertNull(sent.get("trip"));
        assertNull(sent.get("driver"));
    }

    @Test
    public void emptyLongOrUnsentTextShowsItsMessage() throws Exception {
        signIn("Ann Rider", "2125550123");
        var screen = Robolectric.buildActivity(FeedbackActivity.class, FeedbackActivity.createIntent(App.getAppContext(), null)).setup().get();
        // Text of spaces only counts as empty.
        submit(screen, "   ");
        assertEquals(screen.getString(R.string.feedback_content_empty), ShadowToast.getTextOfLatestToast());
        // 301 characters is over the length limit and is refused before anything is sent.
        submit(screen, "a".repeat(301));
        assertEquals(screen.getString(R.string.feedback_content_so_long), ShadowToast.getTextOfLatestToast());

        // With the server stopped the send fails: an error dialog shows, the screen stays open and
        // the server records nothing.
        server().stop();
        submit(screen, "Hello");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals(screen.getString(R.string.something_wrong_try_again_later),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(screen.isFinishing());
        assertEquals(0, feedbacks().size());
    }

    @Test
    public void aSendingDialogRestoredWithoutItsRequestCloses() throws Exception {
        signIn("Ann Rider", "2125550123");
        var controller = Robolectric.buildActivity(FeedbackActivity.class, FeedbackActivity.createIntent(App.getAppContext(), null)).setup();
        submit(controller.get(), "Hello");
        // The system saves the screen with its dialog and builds both anew, as after the process ended.
        Bundle state = new Bundle();
        // Saving right after submit captures the sending dialog fragment while its request is
        // still running.
        controller.saveInstanceState(state);
        FeedbackActivity restored = Robolectric.buildActivity(FeedbackActivity.class, controller.getIntent()).setup(state).get();
        // The rebuilt dialog has no request behind it, so it must remove itself, leaving no
        // "support-feedback" fragment.
        waitFor(() -> restored.getSupportFragmentManager().findFragmentByTag("support-feedback") == null);
    }

    private static String title(FeedbackActivity screen) {
        return ((TextView) screen.findViewById(R.id.tvScreenTitle)).getText().toString();
    }

    /** The layout's buttons have no ids: 2 is Submit, 3 is Call support. */
    private static View button(FeedbackActivity screen, int index) {
        // Buttons are found by position among the parent's children of edFeedback, so a reordered
        // layout changes what 2 and 3 pick.
        return ((ViewGroup) screen.findViewById(R.id.edFeedback).getParent()).getChildAt(index);
    }

    private static void submit(FeedbackActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.edFeedback)).setText(text);
        button(screen, 2).performClick();
    }

    @SuppressWarnings("unchecked")
    private Map<String, JsonObject> feedbacks() throws ReflectiveOperationException {
        // The feedbacks the server received, read from its mFeedbacks field by reflection.
        Field field = DispatchServer.class.getDeclaredField("mFeedbacks");
        field.setAccessible(true);
        return (Map<String, JsonObject>) field.get(server());
    }
}
