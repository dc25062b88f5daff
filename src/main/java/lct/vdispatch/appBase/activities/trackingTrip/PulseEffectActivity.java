/*
 * Shows a rippling animation screen while a trip waits, with a status line chosen from the trip's
 * departure time. onCreate builds the views only when getTrip() returns a trip, onStart fills in
 * the message, onDestroy stops the ripple, and the back and cancel handlers act on the same trip.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.skyfishjy.library.RippleBackground;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;

import org.joda.time.DateTimeZone;

public class PulseEffectActivity extends BaseTrackingTripActivity {
    private RippleBackground mRippleBackground;
    private TextView mTvStatusMessage;
    private ViewStub mViewStubHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Trip trip = getTrip();
        if (trip == null) {
            return;
        }
        // With no trip the layout is never set, so every view field stays null; onStart and
        // onBackPressed also return early when there is no trip.
        setContentView(R.layout.activity_pulse_effect);
        mRippleBackground = findViewById(R.id.content);
        mRippleBackground.startRippleAnimation();
        mTvStatusMessage = findViewById(R.id.tvStatusMessage);
        mViewStubHeader = findViewById(R.id.viewStubHeader);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Trip trip = getTrip();
        if (trip == null) {
            return;
        }
        if (mTvStatusMessage != null && trip.getDepartureAt() != null) {
            // The UTC millis are moved into the device's zone before being compared with now. A
            // departure ten minutes ahead counts as scheduled, while one now or in the past means
            // a driver is being sought.
            boolean isScheduledTrip = DateTimeHelper.fromMillisUtc(trip.getDepartureAt()).toDateTime(DateTimeZone.getDefault()).isAfterNow();
            if (isScheduledTrip) {
                mTvStatusMessage.setText(R.string.trip_status_scheduling);
            } else {
                mTvStatusMessage.setText(R.string.trip_status_finding_a_driver);
            }
            mViewStubHeader.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRippleBackground != null) {
            mRippleBackground.stopRippleAnimation();
            mRippleBackground = null;
        }
    }

    @Override
    public void onBackPressed() {
        Trip trip = getTrip();
        if (trip == null) {
            return;
        }
        if (trip.getDepartureAt() != null) {
            super.onBackPressed();
        }
        // Ignore back button if the trip has no departure time
    }

    public void btnCancel_Clicked(View view) {
        cancelTrip();
    }
}
