// Stand-in for the Places SDK's Autocomplete: the intent to the stand-in AutocompleteActivity and
// the Place read back from its result.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    static final String EXTRA_ID = "place.id";
    static final String EXTRA_NAME = "place.name";
    static final String EXTRA_ADDRESS = "place.address";
    static final String EXTRA_LAT = "place.lat";
    static final String EXTRA_LNG = "place.lng";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent data) {
        return new Place(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_ADDRESS),
                new LatLng(data.getDoubleExtra(EXTRA_LAT, 0), data.getDoubleExtra(EXTRA_LNG, 0)));
    }

    public static final class IntentBuilder {
        /** The stand-in always shows full screen and returns every field. */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
