/*
 * Turns periodic driver position updates into smooth marker motion with a trail. The first valid
 * position creates the marker and polyline helpers in place. Each later distinct position is
 * queued and animated in a straight lat/lon line. Every frame moves the marker, rotates it along
 * the segment's bearing and adds the point to the trail. A segment takes the time measured between
 * updates, at least 500 ms, or 250 ms while more points wait in the queue. A different driver or a
 * null driver tears everything down.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.utils.MapUtils;
import lct.vdispatch.appBase.utils.StopWatch;

public class DriverMoveHelper {

    /**
     * Targets that have not started animating yet; the head is taken first.
     */
    private final ArrayList<LatLng> mAnimationNextPoints = new ArrayList<>();
    private ValueAnimator mLastValueAnimator;
    private LatLng mLastLatLon;
    private String mLastDriverId;
    private DriverMarkerHelper mMarkerHelper;
    private DriverPolylineHelper mPolylineHelper;
    private GoogleMap mGoogleMap;
    private long mAnimationDuration;
    private StopWatch mStopWatch;
    /**
     * Target of the animation now running, so that a restarted animation keeps heading to the same
     * point instead of skipping it.
     */
    private LatLng mAnimationResumableRunningPoint = null;

    public DriverMoveHelper(GoogleMap map) {
        mGoogleMap = map;
    }

    /**
     * Only the queue head is compared, so a duplicate of the next target is ignored.
     */
    private void animationToPoint(LatLng point) {
        if (!mAnimationNextPoints.isEmpty() && mAnimationNextPoints.get(0).equals(point)) {
            return;
        }
        mAnimationNextPoints.add(point);
        animationToNextPoint();
    }

    private void animationToNextPoint() {
        try {
            if (mMarkerHelper == null || mAnimationNextPoints.isEmpty()) {
                return;
            }

            final LatLng start = mMarkerHelper.getPosition();

            LatLng runningPoint = null;
            // If a segment is still running when a new point comes in, its target is reused: the
            // new animator starts from the marker's mid-way position and heads to the same point.
            if (mLastValueAnimator != null) {
                if (mLastValueAnimator.isRunning()) {
                    runningPoint = mAnimationResumableRunningPoint;
                }

                mLastValueAnimator.cancel();
                mLastValueAnimator = null;
                mAnimationResumableRunningPoint = null;
            }

            if (runningPoint == null) {
                runningPoint = mAnimationNextPoints.remove(0);
            }
            mAnimationResumableRunningPoint = runningPoint;
            // A zero-length segment is skipped, and the next queued target is processed at once.
            if (start.equals(runningPoint)) {
                mAnimationResumableRunningPoint = null;
                animationToNextPoint();
                return;
            }

            long duration;
            // A backlog plays at 250 ms per segment to catch up. The last segment lasts the full
            // update interval, so with updates 3 s apart the car moves for 3000 ms.
            if (mAnimationNextPoints.size() > 0) {
                duration = 250;
            } else {
                duration = mAnimationDuration;
            }

            final double dLat = runningPoint.latitude - start.latitude;
            final double dLon = runningPoint.longitude - start.longitude;
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(duration); // in ms
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        // Linear interpolation from the segment start; for example, at fraction
                        // 0.5 the marker sits half-way in both latitude and longitude.
                        double latitude = start.latitude + dLat * v;
                        double longitude = start.longitude + dLon * v;
                        LatLng newPoint = new LatLng(latitude, longitude);
                        mPolylineHelper.addPoint(newPoint);
                        mMarkerHelper.setPosition(newPoint);
                        // Bearing is measured from the segment start to the current point. A NaN
                        // keeps the previous rotation.
                        float bearing = MapUtils.getBearing(start, newPoint);
                        if (!Float.isNaN(bearing)) {
                            mMarkerHelper.setRotation(bearing);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                private boolean cancelled = false;

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Cancelled or replaced animators do not chain, so only the current animator
                    // moves on through the queue.
                    if (cancelled || mLastValueAnimator != animation) {
                        return;
                    }

                    mAnimationResumableRunningPoint = null;
                    animationToNextPoint();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mLastValueAnimator = valueAnimator;
            mLastValueAnimator.start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * dataAge is used only on the first call; after that the time between calls is measured. Calls
     * 300 ms apart give 500 ms, and calls 2000 ms apart give 2000 ms.
     */
    public void update(Driver driver, long dataAge) {
        if (mStopWatch == null) {
            mStopWatch = StopWatch.startNew();
        } else {
            dataAge = mStopWatch.getTotalMillis();
            mStopWatch.restart();
        }
        mAnimationDuration = Math.max(dataAge, 500);

        // A null driver or a driver switch removes the marker, the trail and the pending points.
        if (driver == null || !TextUtils.equals(mLastDriverId, driver.getId())) {
            cleanHelpers();
            mLastDriverId = null;
            mLastLatLon = null;
            mAnimationNextPoints.clear();
            if (driver == null) {
                return;
            }
        }

        if (driver.getLat() != null && driver.getLon() != null) {
            // Coordinates of 0,0 are treated as no fix and ignored.
            if (driver.getLat() != 0 || driver.getLon() != 0) {
                mLastDriverId = driver.getId();
                LatLng newPoint = new LatLng(driver.getLat(), driver.getLon());

                if (newPoint.equals(mLastLatLon)) {
                    return;
                }
                // The first valid point is placed directly, without animation.
                if (mLastLatLon == null) {
                    mLastLatLon = newPoint;
                    if (mMarkerHelper == null) {
                        mMarkerHelper = new DriverMarkerHelper(mGoogleMap, newPoint);
                    }
                    if (mPolylineHelper == null) {
                        mPolylineHelper = new DriverPolylineHelper(mGoogleMap, newPoint);
                    }
                } else {
                    mLastLatLon = newPoint;
                    animationToPoint(newPoint);
                }
            }
        }
    }

    private void cleanHelpers() {
        if (mMarkerHelper != null) {
            mMarkerHelper.dispose();
            mMarkerHelper = null;
        }
        if (mPolylineHelper != null) {
            mPolylineHelper.dispose();
            mPolylineHelper = null;
        }
        if (mLastValueAnimator != null) {
            mLastValueAnimator.cancel();
            mLastValueAnimator = null;
        }
    }

    /**
     * Needs a marker, so it is called only after a valid position has been received.
     */
    public void updateEta(String title) {
        mMarkerHelper.updateEta(title);
    }

    /**
     * Null before the first valid position, and after a reset or disposal.
     */
    public LatLng getPosition() {
        if (mMarkerHelper != null) {
            return mMarkerHelper.getPosition();
        }
        return null;
    }

    public void dispose() {
        cleanHelpers();
    }
}
