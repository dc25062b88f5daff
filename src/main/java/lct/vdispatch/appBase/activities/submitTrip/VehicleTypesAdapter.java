/*
 * RecyclerView adapter that lists the vehicle types from the user's settings, filtered once in the
 * constructor, showing each one's thumbnail, name, passenger and luggage limits and final price.
 * It shares the BookCabSessionData object with its caller: rows read its vehicleType to highlight
 * the selection, and the adapter writes vehicleType when a position is selected or when it picks
 * the first entry as a default. The list itself never changes after construction, so reload only
 * redraws rows, for example after changes in the session alter prices.
 */
package lct.vdispatch.appBase.activities.submitTrip;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Locale;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;
import lct.vdispatch.appBase.models.BookCabSessionData;

class VehicleTypesAdapter extends RecyclerView.Adapter<VehicleTypesAdapter.ViewHolder> {
    private final SettingsResponse mSettings;
    private final ArrayList<VehicleTypeResponse> mVehicleTypes;
    private final BookCabSessionData mBookCabSessionData;

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTvName;
        ImageView mImgIcon;
        TextView mTvPrice;
        TextView mTvPassengersCount;
        TextView mTvLuggageCount;

        ViewHolder(View itemView) {
            super(itemView);

            mTvName = itemView.findViewById(R.id.tvVehicleName);
            mImgIcon = itemView.findViewById(R.id.imgVehicleThumbnail);
            mTvPrice = itemView.findViewById(R.id.tvPrice);
            mTvPassengersCount = itemView.findViewById(R.id.tvPassengersCount);
            mTvLuggageCount = itemView.findViewById(R.id.tvLuggageCount);
        }

        void populate(VehicleTypeResponse vehicleType) {
            // When there is no thumbnail URL, any pending Glide load into the recycled view is
            // cleared first so an older image cannot land on this row, then the default car icon
            // is shown.
            String thumbnailUrl = PlexussUtils.getVehicleThumbnailUrl(vehicleType.thumbnail, mSettings);
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                Glide.with(itemView.getContext())
                        .load(thumbnailUrl)
                        .placeholder(R.drawable.ic_vehicle_default)
                        .into(mImgIcon);
            } else {
                Glide.with(mImgIcon.getContext())
                        .clear(mImgIcon);
                mImgIcon.setImageResource(R.drawable.car_icon);
            }
            mTvName.setText(vehicleType.name);

            // Selected background
            if (mBookCabSessionData.vehicleType != null && vehicleType.id == mBookCabSessionData.vehicleType.id) {
                // Selection is matched by id, not by object identity.
                itemView.setBackgroundResource(R.drawable.bg_item_vehicle_type_info_selected);
            } else {
                itemView.setBackgroundResource(R.drawable.bg_item_vehicle_type_info);
            }

            // Passengers count
            if (vehicleType.max_passengers != null) {
                // A missing limit leaves the text empty so a recycled row does not show an old
                // value.
                mTvPassengersCount.setText(itemView.getContext().getString(R.string.submit_trip_vehicle_cell_passengers_count, vehicleType.max_passengers));
            } else {
                mTvPassengersCount.setText("");
            }

            // Luggage count
            if (vehicleType.max_luggages != null) {
                mTvLuggageCount.setText(itemView.getContext().getString(R.string.submit_trip_vehicle_cell_luggage_count, vehicleType.max_luggages));
            } else {
                mTvLuggageCount.setText("");
            }

            // A price of exactly zero is treated as unknown and shown blank; otherwise it is the
            // currency symbol plus two decimals, e.g. $ and 12.5 give $12.50, with Locale.US
            // keeping a dot separator.
            double finalPrice = mBookCabSessionData.calculateFinalPrice(vehicleType);
            if (finalPrice != 0) {
                String strPrice = String.format(Locale.US, "%s%.2f", mSettings.currency_symbol, finalPrice);
                mTvPrice.setText(strPrice);
            } else {
                mTvPrice.setText("");
            }
        }
    }

    VehicleTypesAdapter(Context context, BookCabSessionData bookCabSessionData) {
        mSettings = UserService.getInstance().getSettings();
        mBookCabSessionData = bookCabSessionData;
        // With no vehicle types in settings the list is empty and nothing is preselected.
        if (mSettings.vehicle_types != null) {
            mVehicleTypes = new ArrayList<>(mSettings.vehicle_types.size());

            // Only use enabled vehicle types, skipping ID 500
            for (VehicleTypeResponse vt : mSettings.vehicle_types) {
                // A type whose disabled flag is null is left out as well; only an explicit false
                // is kept.
                if (vt.id != 500 && vt.disabled != null && !vt.disabled) {
                    mVehicleTypes.add(vt);
                }
            }
        } else {
            mVehicleTypes = new ArrayList<>();
        }
        // Defaults the session's selection to the first listed type, which changes the caller's
        // session object.
        if (mBookCabSessionData.vehicleType == null && !mVehicleTypes.isEmpty()) {
            mBookCabSessionData.vehicleType = mVehicleTypes.get(0);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_vehicle_type_info, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VehicleTypeResponse vt = mVehicleTypes.get(position);
        holder.populate(vt);
    }

    @Override
    public int getItemCount() {
        return mVehicleTypes.size();
    }

    /**
     * Returns null for any position outside the list instead of throwing.
     */
    public VehicleTypeResponse getVehicleType(int position) {
        if (position >= 0 && position < mVehicleTypes.size()) {
            return mVehicleTypes.get(position);
        }
        return null;
    }

    /**
     * Out-of-range positions are ignored; a valid one updates the session and redraws every row so
     * the old highlight is cleared.
     */
    public void setSelectedPosition(int position) {
        if (position >= 0 && position < mVehicleTypes.size()) {
            mBookCabSessionData.vehicleType = mVehicleTypes.get(position);
            notifyDataSetChanged();
        }
    }

    public void reload() {
        notifyDataSetChanged();
    }
}
