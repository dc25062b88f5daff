// Stand-in for the Places SDK's Place: a picked place's id, name, address and position.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    public enum Field { ID, NAME, ADDRESS, ADDRESS_COMPONENTS, LAT_LNG }

    private final String mId, mName, mAddress;
    private final LatLng mLatLng;

    public Place(String id, String name, String address, LatLng latLng) {
        mId = id;
        mName = name;
        mAddress = address;
        mLatLng = latLng;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }
}
