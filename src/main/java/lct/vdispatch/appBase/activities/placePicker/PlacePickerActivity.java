/*
 * Wraps the Google Places autocomplete widget in a title-less, full-screen activity that starts it
 * straight away and turns its result into a serializable PlaceInfo. The activity lives only to
 * relay results: onCreate launches the autocomplete, and onActivityResult converts the chosen
 * Place, stores it under the "place" extra and finishes. The static getPlace method reads that
 * extra back. Transitions are set to zero on every hop so the wrapper itself is never seen.
 */
package lct.vdispatch.appBase.activities.placePicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.Arrays;
import java.util.List;

import lct.vdispatch.appBase.models.PlaceInfo;

public class PlacePickerActivity extends FragmentActivity {

    private static final int REQUEST_AUTOCOMPLETE_PICKER = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On recreation the autocomplete screen started earlier is still on the back stack, so
        // launching it again would stack a second picker.
        if (savedInstanceState == null) {
            showAutoComplete();
        }
    }

    private void showAutoComplete() {
        // Only these place fields are requested, so other Place getters on the result have no
        // data.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG);
        Intent autoCompleteIntent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, fields)
                .build(this);
        startActivityForResult(autoCompleteIntent, REQUEST_AUTOCOMPLETE_PICKER);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AUTOCOMPLETE_PICKER) {
            try {
                // RESULT_OK needs both an OK result from the widget and a true return from
                // updateFromNewGmsPlace; every other path ends as RESULT_CANCELED with no data.
                if (resultCode == RESULT_OK) {
                    Place place = Autocomplete.getPlaceFromIntent(data);
                    PlaceInfo placeInfo = new PlaceInfo();
                    if (placeInfo.updateFromNewGmsPlace(place)) {
                        Intent resultData = new Intent();
                        resultData.putExtra("place", placeInfo);
                        setResult(RESULT_OK, resultData);
                        finish();
                        return;
                    }
                }
                setResult(RESULT_CANCELED);
                finish();
            } catch (Throwable ex) {
                ex.printStackTrace();
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        // This also runs for unrelated request codes, which leave the activity open.
        overridePendingTransition(0, 0);
    }

    /**
     * The key must match the one written in onActivityResult; a cancelled result has no extras, so
     * this returns null.
     */
    public static PlaceInfo getPlace(Intent intent) {
        if (intent == null) {
            return null;
        }
        return (PlaceInfo) intent.getSerializableExtra("place");
    }
}
