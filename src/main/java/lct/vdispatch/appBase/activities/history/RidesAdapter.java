/*
 * Binds the user's active trips to rows showing pickup and destination, local date and time, a
 * vehicle thumbnail and two buttons. populate sets the current trip as the tag of both buttons.
 * The listeners are created once per ViewHolder, so on a recycled row they act on whichever trip
 * the row now shows. Cancel asks for confirmation and then shows CancelTripDialogFragment; track
 * passes the trip to TrackingTripNavigator.
 */
package lct.vdispatch.appBase.activities.history;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class RidesAdapter extends RealmBaseAdapter<Trip> {
    /**
     * The activity is needed for the confirm dialog, for the support fragment manager and for the
     * tracking navigator.
     */
    private final FragmentActivity mActivity;
    private final DateTimeFormatter mDateFormat;
    private final DateTimeFormatter mTimeFormat;
    private final SettingsResponse mSettings;

    RidesAdapter(FragmentActivity activity, OrderedRealmCollection<Trip> trips) {
        super(trips);

        mActivity = activity;

        // The date prints month, day and year separated by spaces; the time prints a 12-hour clock
        // with an AM/PM marker.
        mDateFormat = DateTimeFormat.forPattern("MM dd yyyy");
        mTimeFormat = DateTimeFormat.forPattern("hh:mm a");

        // Settings are read once here, so every row's thumbnail URL uses this value.
        mSettings = UserService.getInstance().getSettings();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and gets its holder as its tag; a recycled row reuses the holder
        // already stored there.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_active_history_trip, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        Trip trip = getItem(position);
        holder.populate(trip);
        return convertView;
    }

    private class ViewHolder {
        private TextView mTvFrom;
        private TextView mTvDest;
        private TextView mTvDate;
        private TextView mTvTime;
        private ImageView mImgVehicleIcon;
        private Button mBtnCancelTrip;
        private Button mBtnTrackCar;

        ViewHolder(View v) {
            mTvFrom = v.findViewById(R.id.btnSetFromAddress);
            mTvDest = v.findViewById(R.id.tvDest);
            mTvDate = v.findViewById(R.id.tvDate);
            mTvTime = v.findViewById(R.id.tvTime);
            mImgVehicleIcon = v.findViewById(R.id.imgVehicleThumbnail);
            mBtnCancelTrip = v.findViewById(R.id.btnCancelTrip);
            mBtnTrackCar = v.findViewById(R.id.btnTrackCar);

            mBtnCancelTrip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the cancel button itself, whose tag populate set to the row's current
                    // trip.
                    Trip trip = (Trip)v.getTag();
                    new AlertDialog.Builder(mActivity)
                            .setMessage(R.string.trip_confirm_cancel)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog gets the trip that was in the tag when the button
                                    // was clicked, even if the row is rebound before Yes is
                                    // pressed.
                                    CancelTripDialogFragment fragment = CancelTripDialogFragment.create(trip);
                                    fragment.show(mActivity.getSupportFragmentManager(), "cancel-trip");
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
            });

            mBtnTrackCar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Trip trip = (Trip)view.getTag();
                    TrackingTripNavigator.getInstance().startNextActivity(mActivity, trip, true);
                }
            });
        }

        void populate(Trip trip) {

            mTvFrom.setText(trip.getFromAddress());
            mTvDest.setText(trip.getToAddress());

            // Departure time is shown when set, and creation time otherwise; RidesFragment's query
            // excludes trips whose createdAt is null.
            Long createdAt = trip.getDepartureAt();
            if (createdAt == null) {
                createdAt = trip.getCreatedAt();
            }

            // The UTC instant is converted to the device's default zone, so date and time show
            // local values.
            DateTime date = DateTimeHelper.fromMillisUtc(createdAt).toDateTime(DateTimeZone.getDefault());
            mTvDate.setText(mDateFormat.print(date));
            mTvTime.setText(mTimeFormat.print(date));

            String imageUrl = PlexussUtils.getVehicleThumbnailUrlById(trip.getVehicleTypeId(), mSettings);
            // A null or empty URL goes to the else branch.
            if (!TextUtils.isEmpty(imageUrl)) {
                Glide.with(mTvFrom.getContext())
                        .load(imageUrl)
                        .into(mImgVehicleIcon);
            }
            else {
                // A load still pending for the row's previous trip is dropped too.
                Glide.with(mTvFrom.getContext()).clear(mImgVehicleIcon);
                // The image is also blanked, so a recycled row does not show the previous trip's
                // thumbnail.
                mImgVehicleIcon.setImageBitmap(null);
            }

            // Tags are set again on every bind, which keeps the shared listeners pointed at this
            // row's trip.
            mBtnTrackCar.setTag(trip);
            mBtnCancelTrip.setTag(trip);
        }
    }
}
