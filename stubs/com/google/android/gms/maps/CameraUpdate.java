// Stand-in for Google Maps' CameraUpdate: a camera move (target, zoom or bounds) that GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng mTarget;
    final Float mZoom;
    final LatLngBounds mBounds;
    final int mPadding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }
}
