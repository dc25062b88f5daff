/*
 * Shows the country list with a search box wired directly to the adapter, which does the
 * filtering. Tapping a row returns the chosen Country as the activity result under the key
 * "country" and closes the screen; callers read it back with getCountry.
 */
package lct.vdispatch.appBase.activities.countryPicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.utils.Country;
import lct.vdispatch.appBase.utils.KeyboardUtils;

/**
 * Searchable Country Picker Activity to select a country
 * <p>
 * Class contains searchable listview with flag,country name,dialcode
 * <p>
 * <br><strong>Activity</strong> that shows list of country.
 */

public class CountryPickerActivity extends Activity implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private EditText mEtSearch;
    private CountryListAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_picker);

        //Initialise views
        mEtSearch = (EditText) findViewById(R.id.etSearch);
        mListView = (ListView) findViewById(R.id.listView);

        mAdapter = new CountryListAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // The adapter is the text watcher, so each edit in the search box re-filters the list
        // without any code here.
        mEtSearch.addTextChangedListener(mAdapter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the click listener so the list no longer refers to this activity once it is
        // destroyed.
        if (mListView != null)
            mListView.setOnItemClickListener(null);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        KeyboardUtils.hideKeyboard(this);

        // Read from the adapter's filtered list, so the position matches the row actually shown.
        Country country = (Country) parent.getAdapter().getItem(position);

        if (country != null) {
            Intent dataIntent = new Intent();
            // Stored as a serializable extra under the same key that getCountry reads.
            dataIntent.putExtra("country", country);
            setResult(Activity.RESULT_OK, dataIntent);
            finish();
        }
    }


    public static Country getCountry(Intent data) {
        // Returns null when the intent carries no "country" extra.
        return (Country) data.getSerializableExtra("country");
    }
}
