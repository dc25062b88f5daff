// Stand-in for Google Maps' Polyline: a line's points on a stand-in GoogleMap; remove() takes it
// off the map's list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> mOwner;
    private final int mColor;
    private List<LatLng> mPoints;

    public Polyline(PolylineOptions options, List<Polyline> owner) {
        mOwner = owner;
        // Drops clickable, which the real Polyline keeps.
        mColor = options.mColor;
        mPoints = new ArrayList<>(options.mPoints);
    }

    public void remove() {
        mOwner.remove(this);
    }

    /** Copies the points, so later changes to the caller's list do not move the line. */
    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public int getColor() {
        return mColor;
    }
}
