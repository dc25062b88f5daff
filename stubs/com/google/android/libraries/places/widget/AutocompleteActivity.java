// Stand-in for the Places SDK's AutocompleteActivity: an address box and a search button; the
// text is looked up with Android's Geocoder and the first address found is returned as a Place
// (RESULT_OK), or the screen ends with RESULT_CANCELED when nothing is found.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.List;

public class AutocompleteActivity extends Activity {
    private EditText mEtAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mEtAddress = new EditText(this);
        mEtAddress.setHint("Address");
        mEtAddress.setSingleLine();
        Button btnSearch = new Button(this);
        btnSearch.setText("Search");
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(mEtAddress.getText().toString().trim());
            }
        });
        layout.addView(mEtAddress);
        layout.addView(btnSearch);
        setContentView(layout);
    }

    /** The lookup runs off the main thread; the result comes back on it. */
    private void search(final String text) {
        if (TextUtils.isEmpty(text)) return;
        final Geocoder geocoder = new Geocoder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(text, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    finishOnUiThread(text, addresses);
                }

                @Override
                public void onError(String errorMessage) {
                    finishOnUiThread(text, null);
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> addresses = null;
                try {
                    addresses = geocoder.getFromLocationName(text, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finishOnUiThread(text, addresses);
            }
        }).start();
    }

    private void finishOnUiThread(final String text, final List<Address> addresses) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Address address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
                if (address == null || !address.hasLatitude() || !address.hasLongitude()) {
                    // A Geocoder error also ends as RESULT_CANCELED here, while the Places SDK's
                    // screen reports errors with its own RESULT_ERROR code.
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                StringBuilder lines = new StringBuilder();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (i > 0) lines.append(", ");
                    lines.append(address.getAddressLine(i));
                }
                String addressText = lines.length() > 0 ? lines.toString() : text;
                String name = address.getFeatureName() != null ? address.getFeatureName() : addressText;
                // The id is the coordinates joined by a comma, not a Places place ID as the SDK
                // returns, so it cannot be looked up with the Places SDK.
                Intent data = new Intent()
                        .putExtra(Autocomplete.EXTRA_ID, address.getLatitude() + "," + address.getLongitude())
                        .putExtra(Autocomplete.EXTRA_NAME, name)
                        .putExtra(Autocomplete.EXTRA_ADDRESS, addressText)
                        .putExtra(Autocomplete.EXTRA_LAT, address.getLatitude())
                        .putExtra(Autocomplete.EXTRA_LNG, address.getLongitude());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
