/*
 * Opens the country picker from the login screen's flag, checks that the unfiltered list holds one
 * row per entry of the country_codes.json asset, filters it to one country, and hands the picker's
 * result back to login by hand, expecting the German flag and +49 there.
 */
package lct.vdispatch.appBase.activities.countryPicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.login.LoginActivity;

public class CountryPickerActivityTest extends AppTestBase {

    @Test
    public void theCountryFoundAndChosenShowsOnTheLoginScreen() throws Exception {
        LoginActivity login = openLogin();
        ImageView flag = login.findViewById(R.id.img_country_flag);
        ((View) flag.getParent()).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(CountryPickerActivity.class.getName(), pick.intent.getComponent().getClassName());

        CountryPickerActivity picker = Robolectric.buildActivity(CountryPickerActivity.class, pick.intent).setup().get();
        ListView list = picker.findViewById(R.id.listView);
        try (InputStream in = picker.getAssets().open("country_codes.json")) {
            assertEquals(new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).length(), list.getAdapter().getCount());
        }
        ((EditText) picker.findViewById(R.id.etSearch)).setText(" GERM ");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);

        // The result is delivered by hand, as the system would on return to login.
        shadowOf(login).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(R.drawable.flag_de, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals("+49", ((TextView) login.findViewById(R.id.et_country)).getText().toString());
    }
}
