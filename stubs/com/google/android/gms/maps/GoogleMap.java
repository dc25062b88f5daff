// Stand-in for Google Maps' GoogleMap: keeps the camera, markers and polylines (Web Mercator maths
// for bounds and taps) without drawing them; getMarkers()/getPolylines() let tests read them.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records camera moves, markers and polylines without drawing them, fitting bounds and turning
 * taps into coordinates with Web Mercator maths; its camera keeps only target and zoom, with none
 * of the tilt or bearing of Google Maps.
 */
public class GoogleMap {
    /** Width of the whole world at zoom 0, in dp. */
    private static final double WORLD_DP = 256;
    private static final float MAX_ZOOM = 21;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private boolean mMyLocationEnabled;
    private OnMapClickListener mOnMapClickListener;

    GoogleMap(View view) {
        mView = view;
    }

    public final void moveCamera(CameraUpdate update) {
        LatLng target = update.mTarget != null ? update.mTarget : mCameraPosition.target;
        float zoom = update.mZoom != null ? update.mZoom : mCameraPosition.zoom;
        if (update.mBounds != null) {
            if (mView.getWidth() == 0 || mView.getHeight() == 0) {
                throw new IllegalStateException("The map view has not been laid out yet");
            }
            LatLngBounds bounds = update.mBounds;
            double x0 = x(bounds.southwest.longitude), x1 = x(bounds.northeast.longitude);
            double y0 = y(bounds.northeast.latitude), y1 = y(bounds.southwest.latitude);
            double widthDp = Math.max(1, mView.getWidth() - 2 * update.mPadding) / density();
            double heightDp = Math.max(1, mView.getHeight() - 2 * update.mPadding) / density();
            double zoomX = log2(widthDp / WORLD_DP / Math.max(x1 - x0, 1e-12));
            double zoomY = log2(heightDp / WORLD_DP / Math.max(y1 - y0, 1e-12));
            // The zoom is capped at 21 here, whereas Google Maps' maximum depends on map type and
            // place.
            zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
            target = new LatLng(latitude((y0 + y1) / 2), longitude((x0 + x1) / 2));
        }
        mCameraPosition = new CameraPosition(target, zoom);
    }

    /** Moves at once: the stand-in has nothing to animate. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    /**
     * Only records the flag, whereas Google Maps throws SecurityException without a location
     * permission.
     */
    public final void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public final boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public final UiSettings getUiSettings() {
        return mUiSettings;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    /** The markers on the map now (removed ones are gone). */
    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    /** The polylines on the map now (removed ones are gone). */
    public final List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(mPolylines));
    }

    /** A tap at view pixel (px, py): the camera target is at the view's centre. */
    void tap(float px, float py) {
        if (mOnMapClickListener == null) return;
        double worldPx = WORLD_DP * density() * Math.pow(2, mCameraPosition.zoom);
        double x = x(mCameraPosition.target.longitude) + (px - mView.getWidth() / 2.0) / worldPx;
        double y = y(mCameraPosition.target.latitude) + (py - mView.getHeight() / 2.0) / worldPx;
        mOnMapClickListener.onMapClick(new LatLng(latitude(y), longitude(x)));
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    // Web Mercator, as fractions of the world: x from 0 (180 W) to 1, y from 0 (north) to 1.
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(double x) {
        return x * 360 - 180;
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
