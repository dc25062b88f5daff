package lct.vdispatch.appBase.activities.bookCab;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.activities.history.HistoryScreenActivity;
import lct.vdispatch.appBase.activities.locationNotFound.LocationNotFoundActivity;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.activities.profile.ProfileScreenActivity;
import lct.vdispatch.appBase.activities.vnsSchedule.VnsScheduleActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.utils.Utils;

/**
 * The main screen, opened after sign-in, verification and from notifications. Its layout holds
 * BookCabFragment (map, addresses and submit), which gets its own activity results through the
 * fragment manager. The other screens are reached from the action bar menu.
 */
public class BookCabActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_cab);
    }

    /**
     * The screen needs the location, so while the permission or the location service is off the
     * screen that resolves them is put on top. It makes the same checks and finishes once both
     * hold, and this one resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Being signed out while paused ends the screen.
        if (UserService.getInstance().getCurrentUser() == null) {
            finish();
            return;
        }
        boolean granted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Checked on every resume, not only in onCreate, because the user can revoke the
        // permission or turn the location service off while this screen is in the background. Only
        // fine location counts, so a grant of coarse location alone is treated as not granted.
        if (!granted || !Utils.isLocationServiceEnabled(this)) {
            // This screen is not finished; it stays below and checks again when it resumes.
            startActivity(new Intent(this, LocationNotFoundActivity.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_book_cab, menu);
        // Returning true makes the menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_profile) {
            startActivity(new Intent(this, ProfileScreenActivity.class));
        } else if (id == R.id.menu_rides) {
            startActivity(new Intent(this, HistoryScreenActivity.class));
        } else if (id == R.id.menu_payment) {
            // Not for a selection: the payment screens only show and edit the methods.
            startActivity(SelectPaymentMethodActivity.createIntent(this, false));
        } else if (id == R.id.menu_scheduled_rides) {
            startActivity(new Intent(this, VnsScheduleActivity.class));
        } else if (id == R.id.menu_support) {
            // Without a trip the feedback screen sends general support feedback.
            startActivity(FeedbackActivity.createIntent(this, null));
        } else {
            // Items not handled here, such as Home, go to the base class.
            return super.onOptionsItemSelected(item);
        }
        // Handled items return true so the event is consumed.
        return true;
    }
}
