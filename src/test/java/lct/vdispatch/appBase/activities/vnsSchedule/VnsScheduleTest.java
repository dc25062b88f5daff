/*
 * Tests the scheduled-rides screen opened from the menu after sign-in. The screen lists two jobs,
 * and Go on a row asks for a note in a dialog and sends the job. The result shows as a progress
 * dialog's message, and refreshing drops a sent job. Refreshing with the server stopped keeps the
 * rows and toasts an error. The server's private state is read back by reflection.
 */
package lct.vdispatch.appBase.activities.vnsSchedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;

public class VnsScheduleTest extends AppTestBase {

    @Test
    public void listsTheJobsAndGoSendsTheOneWithItsNote() throws Exception {
        signIn("Ann Rider", "2125550123");
        VnsScheduleActivity screen = openFromMenu(R.id.menu_scheduled_rides, VnsScheduleActivity.class);
        RecyclerView jobs = screen.findViewById(R.id.recyclerView);
        waitFor(() -> jobs.getChildCount() == 2);
        View row = jobs.getChildAt(0);
        assertEquals("Times Square, 1560 Broadway, New York, NY, 10036", text(row, R.id.tvFromAddress));
        assertEquals("Central Park Zoo, East 64th Street, New York, NY, 10065", text(row, R.id.tvToAddress));
        // The time is shown only to the minute, so it is parsed back and must fall within two
        // minutes of an hour from now; a job due at 10:30:59 and shown as 10:30 is 59 s off.
        DateTime shown = DateTimeFormat.forPattern("dd MMM yyyy, HH:mm").parseDateTime(text(row, R.id.tvTime));
        assertTrue(Math.abs(shown.getMillis() - DateTime.now().plusMinutes(60).getMillis()) < 120000);

        go(row, "Gate 4");
        waitFor(() -> screen.getString(R.string.success).equals(message()));
        // The server's first stored trip must carry the note from the dialog and the row's pickup
        // address.
        Object trip = ((List<?>) field(server(), "mTrips")).get(0);
        assertEquals("Gate 4", field(trip, "notes"));
        assertEquals("Times Square, 1560 Broadway, New York, NY, 10036", field(trip, "f_address"));

        // Refreshing must drop the job just sent and leave the other.
        screen.onRefresh();
        waitFor(() -> jobs.getChildCount() == 1);
        assertEquals("Grand Central Terminal, 89 East 42nd Street, New York, NY, 10017", text(jobs.getChildAt(0), R.id.tvFromAddress));
    }

    @Test
    public void goOnAJobAlreadyGoneOrALoadWithoutTheServerShowsFailure() throws Exception {
        signIn("Ann Rider", "2125550123");
        VnsScheduleActivity screen = openFromMenu(R.id.menu_scheduled_rides, VnsScheduleActivity.class);
        RecyclerView jobs = screen.findViewById(R.id.recyclerView);
        waitFor(() -> jobs.getChildCount() == 2);
        // The second row is sent twice: the first Go succeeds, and the second, for a job already
        // taken, must report failure.
        go(jobs.getChildAt(1), "");
        waitFor(() -> screen.getString(R.string.success).equals(message()));
        go(jobs.getChildAt(1), "");
        waitFor(() -> screen.getString(R.string.failed).equals(message()));

        server().stop();
        screen.onRefresh();
        waitFor(() -> screen.getString(R.string.something_wrong_try_again_later).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed load, both rows are still shown.
        assertEquals(2, jobs.getChildCount());
    }

    private static void go(View row, String note) {
        row.findViewById(R.id.btnGo).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) confirm.findViewById(R.id.textInputEditText)).setText(note);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String message() {
        // Null unless the latest dialog is a progress dialog, so a wait on a message keeps
        // waiting.
        return ShadowDialog.getLatestDialog() instanceof ProgressDialog
                ? String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()) : null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones; setAccessible opens private ones.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
