/*
 * Binds finished trips from a Realm collection to rows of item_history_trip and reuses row views
 * through a ViewHolder stored as the view's tag. Each row shows the time and pickup address, then
 * the date, then a third line that appears only for cancelled trips.
 */
package lct.vdispatch.appBase.activities.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

class HistoryAdapter extends RealmBaseAdapter<Trip> {
    private final DateTimeFormatter mDateFormat;
    private final DateTimeFormatter mTimeFormat;

    HistoryAdapter(Context context, OrderedRealmCollection<Trip> trips) {
        super(trips);

        // Both display formatters are fetched once, in the constructor, and shared by every row.
        mDateFormat = DateTimeHelper.getDateFormatterForDisplay();
        mTimeFormat = DateTimeHelper.getTimeFormatterForDisplay();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // convertView is null only for a new row; otherwise the holder saved in its tag is reused,
        // so populate must reset everything it sets.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_history_trip, parent, false);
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

    class ViewHolder {
        private TextView mTvLine1;
        private TextView mTvLine2;
        private TextView mTvLine3;


        ViewHolder(View v) {
            mTvLine1 = v.findViewById(R.id.tvLine1);
            mTvLine2 = v.findViewById(R.id.tvLine2);
            mTvLine3 = v.findViewById(R.id.tvLine3);
        }

        void populate(Trip trip) {

            // Departure time is shown when set, with creation time as the fallback;
            // HistoryFragment's query excludes trips whose createdAt is null.
            Long createdAt = trip.getDepartureAt();
            if (createdAt == null) {
                createdAt = trip.getCreatedAt();
            }

            String line1 = mTvLine1.getContext().getString(R.string.from).toLowerCase();
            DateTime date = DateTimeHelper.fromMillisUtc(createdAt);
            line1 = mTimeFormat.print(date) + " " + line1 + " " + trip.getFromAddress();
            String line2 = mDateFormat.print(date);

            mTvLine1.setText(line1);
            mTvLine2.setText(line2);

            int status = trip.getStatus();
            // Both branches set visibility, so a recycled row does not keep a cancelled marker
            // from its previous trip.
            if (status == TripStatus.Cancelled_By_System || status == TripStatus.Cancelled_By_Passenger) {
                mTvLine3.setVisibility(View.VISIBLE);
            } else {
                mTvLine3.setVisibility(View.GONE);
            }
        }
    }
}
