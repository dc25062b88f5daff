/*
 * Keeps the driver's trail as a capped list of points and mirrors it into a red map polyline.
 * addPoint drops points within 5 m of the last one and keeps at most 1000 points by dropping the
 * oldest. The polyline is created once the list has three points and is replaced in full after
 * that.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import lct.vdispatch.appBase.utils.GeoMath;

public class DriverPolylineHelper {

    private final ArrayList<LatLng> mPoints;
    private Polyline mPolyline;
    private GoogleMap mGoogleMap;

    public DriverPolylineHelper(GoogleMap googleMap, LatLng newPoint) {
        mGoogleMap = googleMap;
        mPoints = new ArrayList<LatLng>();
        mPoints.add(newPoint);
    }

    public void addPoint(LatLng point) {
        if (point == null) {
            return;
        }
        int pointsSize = mPoints.size();

        if (pointsSize > 0) {
            LatLng lastPoint = mPoints.get(pointsSize - 1);
            if (lastPoint.equals(point)) {
                return;
            }

            double distance = GeoMath.distanceInKm(lastPoint.latitude, lastPoint.longitude, point.latitude, point.longitude);
            // GeoMath returns kilometres, so the value is scaled to metres; a move of 0.004 km (4
            // m) is dropped.
            if (distance * 1000 < 5) {
                return;
            }
        }

        mPoints.add(point);

        // pointsSize is the count before adding. With 1000 before, the list reaches 1001 and the
        // oldest point is removed, leaving 1000.
        if (pointsSize + 1 > 1000) {
            mPoints.remove(0);
        }

        // The constructor stores one point. The first accepted addPoint makes two points, which
        // are not drawn. The second makes three, and the polyline is created.
        if (pointsSize > 1) {
            try {
                if (mPolyline == null) {
                    mPolyline = mGoogleMap.addPolyline(new PolylineOptions()
                            .clickable(true)
                            .addAll(mPoints)
                            .color(Color.RED));
                } else {
                    // The whole list is passed each time, so the dropped oldest points leave the
                    // drawn line too.
                    mPolyline.setPoints(mPoints);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void dispose() {
        // Errors are printed so that cleanup in the move helper goes on.
        try {
            mPolyline.remove();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
