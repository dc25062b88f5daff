// Stand-in for Google Maps' PolylineOptions: the points and colour a stand-in Polyline starts with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> mPoints = new ArrayList<>();
    int mColor = 0xFF000000;
    boolean mClickable;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) mPoints.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        mClickable = clickable;
        return this;
    }
}
