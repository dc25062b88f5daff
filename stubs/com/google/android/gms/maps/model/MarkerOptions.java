// Stand-in for Google Maps' MarkerOptions: the settings a stand-in Marker starts with.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng mPosition;
    BitmapDescriptor mIcon;
    boolean mDraggable;
    boolean mFlat;
    boolean mVisible = true;
    float mAnchorU = 0.5f, mAnchorV = 1f;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        mFlat = flat;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }
}
