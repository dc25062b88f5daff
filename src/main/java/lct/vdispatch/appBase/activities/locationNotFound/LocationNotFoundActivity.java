/*
 * Keeps the user on a full-screen page until the app holds fine-location permission and the
 * device's location service is on. The retry button runs resolveLocationNotFound, which first asks
 * for the permission, then opens the system location settings, then closes the page. A permission
 * answer re-enters that same method. onResume closes the page as soon as both conditions hold,
 * which covers the return from the settings screen.
 */
package lct.vdispatch.appBase.activities.locationNotFound;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.utils.Utils;

public class LocationNotFoundActivity extends BaseActivity {
    /**
     * Request code sent with the permission prompt. The result handler below matches on the
     * permission name, not on this value.
     */
    private static final int REQUEST_PERMISSION_FIND_LOCATION = 1001;

    public void btnTryResolve_Clicked(View sender) {
        resolveLocationNotFound();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_location_not_found);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean granted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean enabled = Utils.isLocationServiceEnabled(this);
        // Coming back from the settings screen lands here, so the page closes itself without
        // another tap once both checks pass.
        if (granted & enabled) {
            finish();
        }
    }

    /**
     * Back does nothing, so the page can only be left through finish once location is usable.
     */
    @Override
    public void onBackPressed() {
    }


    private void resolveLocationNotFound() {
        boolean granted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // Returns right after asking; the flow continues in onRequestPermissionsResult when
            // the user answers, and that handler calls this method again.
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_PERMISSION_FIND_LOCATION);
            return;
        }

        boolean enabled = Utils.isLocationServiceEnabled(this);
        if (!enabled) {
            // Opening settings leaves this page running underneath; onResume checks again when the
            // user comes back.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
            return;
        }

        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                             @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Walks the parallel permissions and grantResults arrays, where entry i of one belongs to
        // entry i of the other. A denial only shows a toast and leaves the page open for another
        // try.
        for (int i = 0; i < permissions.length; i++) {
            switch (permissions[i]) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        resolveLocationNotFound();
                    } else {
                        Toast.makeText(LocationNotFoundActivity.this, R.string.location_access_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;

            }
        }
    }

}
