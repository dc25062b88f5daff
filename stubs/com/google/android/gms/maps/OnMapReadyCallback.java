// Stand-in for Google Maps' OnMapReadyCallback: told when a SupportMapFragment's map exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
