/*
 * Shows one past trip, looked up in Realm by the local objectId passed in its intent. onCreate
 * fills every view in one pass: a date title, the booking id, the addresses, the rating and notes,
 * the fare, a paid line with any fee and card suffix, and either driver details or a cancellation
 * notice. The trip is kept in a field so the report button can open feedback for it.
 */
package lct.vdispatch.appBase.activities.tripDetails;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.joda.time.DateTimeZone;

import java.text.NumberFormat;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.AppNumberFormats;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.NumberUtils;

public class TripDetailsActivity extends BaseActivity {

    /**
     * The objectId goes under "trip_id", the key onCreate reads back.
     */
    public static Intent createIntent(Context context, Trip trip) {
        Intent intent = new Intent(context, TripDetailsActivity.class);
        intent.putExtra("trip_id", trip.getObjectId());
        return intent;
    }

    private TextView mTvScreenTitle;
    private TextView mTvBookingIdValue;
    private ImageView mImgDriverAvatar;
    private TextView mTvDriverNo;
    private TextView mTvDriverName;
    private TextView mTvFromAddress;
    private TextView mTvToAddress;
    private TextView mTvFare;
    private TextView mTvPaid;
    private TextView mTvRateTitle;
    private RatingBar mRatingBar;
    private TextView mTvNotes;
    private Trip mTrip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_details);

        mTvScreenTitle = (TextView) findViewById(R.id.tvScreenTitle);
        mTvBookingIdValue = (TextView) findViewById(R.id.tvBookingIdValue);
        mImgDriverAvatar = (ImageView) findViewById(R.id.imgDriverAvatar);
        mTvDriverNo = (TextView) findViewById(R.id.tvDriverNo);
        mTvDriverName = (TextView) findViewById(R.id.tvDriverName);
        mTvFromAddress = (TextView) findViewById(R.id.tvFromAddress);
        mTvToAddress = (TextView) findViewById(R.id.tvToAddress);
        mTvFare = (TextView) findViewById(R.id.tvFare);
        mTvPaid = (TextView) findViewById(R.id.tvPaid);
        mTvRateTitle = (TextView) findViewById(R.id.tvRateTitle);
        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
        mTvNotes = (TextView) findViewById(R.id.tvNotes);

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // A missing extra gives 0, which leaves the inflated views unfilled without closing the
        // screen.
        long objectId = intent.getLongExtra("trip_id", 0);
        if (objectId == 0)
            return;

        mTrip = getRealmForView()
            .where(Trip.class)
            .equalTo("objectId", objectId)
            .findFirst();
        // An id with no matching trip closes the screen.
        if (mTrip == null) {
            finish();
            return;
        }

        // Departure time is preferred over creation time. Either one is taken as UTC millis and
        // shown in the device's time zone, uppercased; with neither, the title is left unchanged.
        Long showDateTime = mTrip.getDepartureAt();
        if (showDateTime==null)
            showDateTime = mTrip.getCreatedAt();
        if (showDateTime != null)
            mTvScreenTitle.setText(DateTimeHelper.fromMillisUtc(showDateTime).toDateTime(DateTimeZone.getDefault()).toString("MMM dd yyyy, hh:mm a").toUpperCase());

        SettingsResponse settings = UserService.getInstance().getSettings();


        Long callNo = mTrip.getCallNo();
        if (callNo != null) {
            // Example: callNo 1234 shows "CN-1234", and the trip's server id is kept in the tag.
            mTvBookingIdValue.setText("CN-" + callNo);
            mTvBookingIdValue.setTag(mTrip.getId());
            mTvBookingIdValue.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Swaps the text and the tag, so each long press toggles between the call
                    // number and the trip id.
                    TextView textView = (TextView) v;
                    String text = textView.getText().toString();
                    String tag = (String) textView.getTag();
                    textView.setText(tag);
                    textView.setTag(text);
                    textView.requestLayout();
                    return true;
                }
            });
        } else {
            mTvBookingIdValue.setText(mTrip.getId());
        }

        String fromAddress = mTrip.getFromAddress();
        String toAddress = mTrip.getToAddress();
        // Only the destination gets a fallback text; an empty origin is shown as it is.
        if (TextUtils.isEmpty(toAddress)) {
            toAddress = getString(R.string.trip_details_address_not_provided);
        }
        String notes = mTrip.getComment();
        mTvFromAddress.setText(fromAddress);
        mTvToAddress.setText(toAddress);

        if (mTrip.getRate() != null) {
            mRatingBar.setRating(mTrip.getRate().floatValue());
        } else {
            // Trips without a rating show five stars.
            mRatingBar.setRating(5);
        }
        if (!TextUtils.isEmpty(notes)) {
            mTvNotes.setText(notes);
        } else {
            mTvNotes.setVisibility(View.GONE);
        }

        NumberFormat formatCurrency = AppNumberFormats.getCurrencyFormat();
        NumberFormat formatDouble = AppNumberFormats.getDecimalFormat();

        // The final price wins over the estimate; with neither, only the label is shown.
        Double fare = mTrip.getPrice();
        if (fare == null) {
            fare = mTrip.getEstimatePrice();
        }
        if (fare != null) {
            mTvFare.setText(getString(R.string.trip_details_fare) + " " + formatCurrency.format(fare));
        } else {
            mTvFare.setText(R.string.trip_details_fare);
        }

        double paidAmount;
        double fee;
        double feePercent;
        String CC_Last4;
        // Payment figures come from one of three sources, in priority order: recorded payment when
        // amount, fee and percent are all present; then a completed in-app payment; otherwise the
        // prepayment fields.
        if (mTrip.getPaidAmount() != null && mTrip.getPaidFee() != null && mTrip.getPaidFeePercent() != null) {
            paidAmount = mTrip.getPaidAmount();
            // Turns the recorded whole percent into a fraction, matching the multiply by 100 at
            // display time. Example: 3 becomes 0.03 and is shown as "3%".
            feePercent = mTrip.getPaidFeePercent() / 100;
            fee = mTrip.getPaidFee();
            CC_Last4 = mTrip.getPaidCC_Last4();
        }
        else if (mTrip.isApp_PayDone()) {
            paidAmount = mTrip.getApp_PayAmountWithFee();
            fee = mTrip.getApp_PayFee();
            feePercent = mTrip.getApp_PayFeePercent();
            CC_Last4 = mTrip.getApp_PayByCC_Last4();
        } else {
            paidAmount = NumberUtils.valueOf(mTrip.getPaidAmount(), 0);
            feePercent = mTrip.getApp_PrePaymentFeePercent();
            // Works the fee back out of an amount that already includes it. Example: paid 105 at
            // 0.05 gives 105 / 1.05 = 100, then 100 × 0.05 = 5.
            fee = paidAmount / (1 + feePercent) * feePercent;
            CC_Last4 = mTrip.getApp_PrePaymentCC_Last4();
        }

        // A paid amount of zero or less hides the paid line entirely. The fee and card text are
        // appended only when present.
        if (paidAmount > 0) {
            String paid = getString(R.string.trip_details_paid, formatCurrency.format(paidAmount));
            StringBuilder builder = new StringBuilder(paid);
            if (fee > 0) {
                String feePercentStr = formatDouble.format(feePercent * 100) + "%";
                String feeStr = formatCurrency.format(fee);
                builder.append(getString(R.string.trip_details_added_fees, feePercentStr, feeStr));
            }

            if (!TextUtils.isEmpty(CC_Last4)) {
                String byCC = getString(R.string.trip_details_paid_by_cc, CC_Last4);
                builder.append(" ").append(byCC);
            }
            mTvPaid.setText(builder.toString());
        }
        else {
            mTvPaid.setVisibility(View.GONE);
        }
        // Cleared first so that non-assigned trips show no driver text.
        mTvDriverNo.setText(null);
        mTvDriverName.setText(null);
        // Assigned trips show the current or previous driver, with the avatar loaded only for a
        // non-empty URL. Cancelled trips swap the rating area for a cancellation notice and hide
        // the notes.
        if (TripStatus.isAssigned(mTrip.getStatus())) {
            Driver driver = mTrip.getCurrentOrPreviousDriver();
            if (driver != null) {
                String avatarUrl = PlexussUtils.getDriverAvatarUrl(driver.getAvatar(), settings);
                if (!TextUtils.isEmpty(avatarUrl)) {
                    Glide.with(this).load(avatarUrl).into(mImgDriverAvatar);
                }
                mTvDriverNo.setText(driver.getId());
                mTvDriverName.setText(driver.getName());
            }
        } else if (TripStatus.isCancelled(mTrip.getStatus())) {
            mRatingBar.setVisibility(View.GONE);
            mTvRateTitle.setText(R.string.the_trip_cancelled);
            mTvRateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mTvRateTitle.setTextColor(Color.DKGRAY);
            mTvNotes.setVisibility(View.GONE);
        }
    }

    public void btnReport_Clicked(View view) {
        // Does nothing when no trip was loaded in onCreate.
        if (mTrip == null) return;

        startActivity(FeedbackActivity.createIntent(this, mTrip));
    }
}
