/*
 * Loads the country table from the asset country_codes.json and parses each entry's name,
 * dial_code and code into Country objects. getCurrentCountry looks for the country whose code
 * equals the region code from user settings, using a fixed company region code when that is empty.
 * It returns the company default country when nothing matches or anything throws.
 */
package lct.vdispatch.appBase.activities.countryPicker;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.utils.Country;
import lct.vdispatch.appBase.utils.IOUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryPickerHelper {

    /**
     * Each call re-reads and re-parses the asset. Any failure, such as a missing file, malformed
     * JSON or a missing key, gives an empty list, and entries already parsed are discarded.
     */
    public static ArrayList<Country> getAllCountries(Context context) {

        try {
            ArrayList<Country> countryList = new ArrayList<>();
            String dataBaseJson = readEncodedJsonString(context);

            // Expects the file to hold a top-level JSON array of objects.
            JSONArray jsonArray = new JSONArray(dataBaseJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // getString throws when a key is missing, which abandons the whole load.
                String name = jsonObject.getString("name");
                String dialCode = jsonObject.getString("dial_code");
                String code = jsonObject.getString("code");

                Country country = new Country();
                country.setCode(code);
                country.setName(name);
                country.setDialCode(dialCode);

                countryList.add(country);
            }

            return countryList;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }


    public static Country getCurrentCountry(Context context) {
        try {
            String regionCodeByIp = UserService.getInstance().getSettings().region_code_by_ip;
            // Covers both a null and an empty region code.
            if (TextUtils.isEmpty(regionCodeByIp))
                regionCodeByIp = CompanyConfig.FIXED_REGION_CODE;

            ArrayList<Country> allCountries = CountryPickerHelper.getAllCountries(context);

            for(Country country: allCountries) {
                // Exact, case-sensitive match: a region code "US" finds code "US" but not "us".
                if(TextUtils.equals(country.getCode(), regionCodeByIp))
                    return country;
            }

            return CompanyConfig.getDefaultCountry();
        } catch (Exception e) {
            // Any exception, for example while reading settings, also gives the default country.
            return CompanyConfig.getDefaultCountry();
        }
    }

    private static String readEncodedJsonString(Context context) throws IOException {
        String dataBaseJson = null;

        // An I/O error opening the asset propagates to getAllCountries, which catches it.
        InputStream is = context.getAssets().open("country_codes.json");
        if (is == null) {
            return dataBaseJson;
        }

        try {
            dataBaseJson = IOUtils.toString(is);
        } finally {
            // Closes the stream even when reading fails.
            IOUtils.closeQuietly(is);
        }
        return dataBaseJson;
    }

}
