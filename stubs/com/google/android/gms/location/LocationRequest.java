// Stand-in for Play services' LocationRequest: the intervals and priority of location updates.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval;
    long mFastestInterval;
    int mPriority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /** Updates never come faster than this. */
    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
