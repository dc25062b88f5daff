// Stand-in for Google Maps' Marker: a marker's state on a stand-in GoogleMap; remove() takes it
// off the map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mOwner;
    private final BitmapDescriptor mIcon;
    private LatLng mPosition;
    private boolean mVisible;
    private String mTitle;
    private String mSnippet;
    private float mRotation;
    private boolean mInfoWindowShown;

    /**
     * Copies only position, icon and visibility; the options' draggable, flat and anchor are
     * dropped, unlike Google Maps, whose Marker keeps them.
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        mOwner = owner;
        mIcon = options.mIcon;
        mPosition = options.mPosition;
        mVisible = options.mVisible;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) mInfoWindowShown = false;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public void showInfoWindow() {
        mInfoWindowShown = mVisible;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
