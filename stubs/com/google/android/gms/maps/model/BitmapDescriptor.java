// Stand-in for Google Maps' BitmapDescriptor: names the drawable resource of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    public int getResourceId() {
        return mResourceId;
    }
}
