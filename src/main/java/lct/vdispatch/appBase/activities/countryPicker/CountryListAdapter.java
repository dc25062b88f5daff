/*
 * Backs a searchable country list: it loads all countries once through CountryPickerHelper, keeps
 * that full list beside a filtered list, and renders rows with a view holder. It also acts as the
 * search box's text watcher. After each edit it rebuilds the filtered list by case-insensitive
 * substring match on the country name, then tells the list to redraw.
 */
package lct.vdispatch.appBase.activities.countryPicker;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.utils.Country;

class CountryListAdapter extends BaseAdapter implements TextWatcher {
    /**
     * The list the ListView sees; getCount, getItem and getView all read it, so positions always
     * refer to the current filtered results.
     */
    private List<Country> mCountries;
    /**
     * Full list, never changed after construction; every filter pass starts from it.
     */
    private ArrayList<Country> mAllCountries;
    private LayoutInflater inflater;

    //Constructor
    CountryListAdapter(Context context) {

        mAllCountries = CountryPickerHelper.getAllCountries(context);
        // A separate copy, so clearing mCountries while filtering never empties mAllCountries.
        mCountries = new ArrayList<>(mAllCountries);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mCountries.size();
    }

    @Override
    public Object getItem(int position) {
        return mCountries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position in the current filtered list, so it changes whenever the
        // filter does.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PlaceHolder holder;
        // Recycled rows carry their holder in the view tag, so findViewById runs only once per
        // inflated row.
        if (view == null) {
            view = inflater.inflate(R.layout.item_country, parent, false);
            holder = new PlaceHolder(view);
            view.setTag(holder);
        } else {
            holder = (PlaceHolder) view.getTag();
        }

        holder.populate(mCountries.get(position));


        return view;
    }

    /**
     * Holder Object
     */
    private static class PlaceHolder {
        TextView mTextView;
        TextView mTextViewDialCode;
        ImageView mIcon;

        PlaceHolder(View view) {
            mTextView = (TextView) view.findViewById(R.id.row_title);
            mTextViewDialCode = (TextView) view.findViewById(R.id.row_dialCode);
            mIcon = (ImageView) view.findViewById(R.id.row_icon);
        }

        void populate(Country country) {
            mTextView.setText(country.getName());
            mTextViewDialCode.setText(country.getDialCode());
            mIcon.setImageResource(country.getDrawableId());
        }


    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Filter listview on text entered
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // The cleared list is refilled by the loop, or replaced by a fresh full copy when the
        // query is empty.
        mCountries.clear();
        // Surrounding spaces are dropped and case is ignored: "  Ger " becomes "ger", which
        // matches both "Germany" and "Nigeria".
        String textToSearch = editable.toString().trim().toLowerCase(Locale.ENGLISH);
        if (TextUtils.isEmpty(textToSearch)) {
            mCountries = new ArrayList<>(mAllCountries);
        } else {
            for (Country country : mAllCountries) {
                if (country.getName().toLowerCase(Locale.ENGLISH).contains(textToSearch)) {
                    mCountries.add(country);
                }
            }
        }
        // Redraws only after the list is fully rebuilt, so the view never reads a half-filled
        // list.
        notifyDataSetChanged();

    }
}
