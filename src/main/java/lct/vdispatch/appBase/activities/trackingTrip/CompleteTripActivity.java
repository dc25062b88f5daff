/*
 * Shows the end-of-trip screen where the passenger rates the driver, leaves a comment and sees the
 * total fare and how it is or will be paid. updatePaymentMethodInfoToViews works out the fee and
 * the amount to charge from the trip and the app settings. It stores them in the mToPay fields and
 * mIsPaid, then refreshes the price and payment lines, and it runs on every trip-details change
 * and after a payment method is picked. btnSubmit_Clicked saves the rating and comment to the trip
 * in a Realm transaction and passes those stored amounts to CompleteTripDialogFragment, which
 * answers through the Listener callbacks. A method picked in SelectPaymentMethodActivity overrides
 * the trip's default and is kept across recreation in the saved instance state.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.Realm;

import java.text.NumberFormat;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.models.PaymentMethodInfo;
import lct.vdispatch.appBase.utils.AppNumberFormats;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.NumberUtils;
import lct.vdispatch.appBase.utils.Utils;

public class CompleteTripActivity extends BaseTrackingTripActivity implements CompleteTripDialogFragment.Listener {

    private static final String SELECTED_PAYMENT_METHOD_KEY = "selected-payment";

    /**
     * Both ways of opening the payment picker use this request code, and onActivityResult matches
     * on it.
     */
    private static final int REQUEST_CHOOSE_PAYMENT_METHOD = 1001;


    private RatingBar mRatingBar;
    /**
     * Set by a submit and cleared 2 seconds later by a posted Runnable, so repeated taps inside
     * that window are dropped.
     */
    private boolean mIgnoreSubmit;
    private TextView mTvComment;
    private CircleImageView mImgDriverAvatar;
    private TextView mTvPriceTitle;
    private TextView mTvPaymentMethodInfo;
    /**
     * True only when the trip is unpaid and was booked by credit card; it gates
     * tvPaymentMethodInfo_Clicked and the drop-down arrow.
     */
    private boolean mCanSelectPaymentMethod;
    /**
     * The passenger's own pick; null means getPaymentMethod falls back to the trip's card or to
     * cash.
     */
    private PaymentMethodInfo mSelectedPaymentMethod;
    /**
     * Filled by updatePaymentMethodInfoToViews and passed to the dialog on submit; all three are
     * zero once the trip is paid, and the percent is a fraction, so a setting of 3 is stored as
     * 0.03.
     */
    private double mToPayAmountWithFee;
    private double mToPayFee;
    private double mToPayFeePercent;
    private boolean mIsPaid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Trip trip = getTrip();

        // Returning before setContentView leaves every view field null, which is why
        // updatePaymentMethodInfoToViews checks mTvPaymentMethodInfo first.
        if (trip == null) {
            return;
        }

        setContentView(R.layout.activity_complete_trip);

        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
        mTvComment = (EditText) findViewById(R.id.comment_text);
        mImgDriverAvatar = (CircleImageView) findViewById(R.id.img_profile);
        mTvPriceTitle = (TextView) findViewById(R.id.tvPriceTitle);
        mTvPaymentMethodInfo = (TextView) findViewById(R.id.tvPaymentMethodInfo);

        // Restores the method picked before the activity was recreated, so the choice isn't lost
        // on rotation.
        if (savedInstanceState != null) {
            mSelectedPaymentMethod = (PaymentMethodInfo) savedInstanceState.getSerializable(SELECTED_PAYMENT_METHOD_KEY);
        }

        Driver driver = trip.getCurrentOrPreviousDriver();

        if (driver != null) {
            String url = PlexussUtils.getDriverAvatarUrl(driver.getAvatar(), UserService.getInstance().getSettings());

            // The avatar is only loaded when a non-empty URL comes back; otherwise the layout's
            // default image stays.
            if (!TextUtils.isEmpty(url)) {
                Glide.
                        with(this).
                        load(url).into(mImgDriverAvatar);
            }
        }
    }

    @Override
    protected void onTripDetailsChanged(Trip trip) {
        super.onTripDetailsChanged(trip);

        updatePaymentMethodInfoToViews();
    }

    private void updatePaymentMethodInfoToViews() {
        if (mTvPaymentMethodInfo == null) {
            return;
        }

        Trip trip = getTrip();

        if (trip == null) {
            return;
        }

        SettingsResponse settings = UserService.getInstance().getSettings();
        PaymentMethodInfo paymentMethod = getPaymentMethod(trip);

        // Uses the final price, then the estimate, then 0; a zero total later shows as "?".
        double price;
        if (trip.getPrice() != null) {
            price = trip.getPrice();
        } else if (trip.getEstimatePrice() != null) {
            price = trip.getEstimatePrice();
        } else {
            price = 0.0;
        }

        double fee;
        double amountWithFee;
        String brand;
        String last4;
        // Counts as paid when the app payment flag is set or a positive paid amount is recorded.
        boolean isPaid = trip.isApp_PayDone() || (trip.getPaidAmount() != null && trip.getPaidAmount() > 0.0);
        mIsPaid = isPaid;
        if (isPaid) {
            // The recorded paid fields win only when fee, percent and amount are all present;
            // otherwise the in-app payment fields are used, and failing both the values are
            // zeroed.
            if (trip.getPaidFee() != null && trip.getPaidFeePercent() != null && trip.getPaidAmount() != null) {
                fee = trip.getPaidFee();
                amountWithFee = trip.getPaidAmount();
                last4 = trip.getPaidCC_Last4();
                brand = trip.getPaidCC_Brand();
            } else if (trip.isApp_PayDone()) {
                fee = trip.getApp_PayFee();
                amountWithFee = trip.getApp_PayAmountWithFee();
                last4 = trip.getApp_PayByCC_Last4();
                brand = trip.getApp_PayByCC_Brand();
            }
            else {
                fee = 0.0;
                amountWithFee = 0.0;
                brand = null;
                last4 = null;
            }

            // Nothing is left to charge, so the amounts handed to the dialog are zeroed.
            mToPayFee = 0.0;
            mToPayFeePercent = 0.0;
            mToPayAmountWithFee = 0.0;
        }
        else {
            double feePercent;

            if (Utils.isCreditCardPaymentMethod(paymentMethod)) {
                // With a setting of 3 and a price of 20.00, feePercent is 0.03, fee is 20.00 ×
                // 0.03 = 0.60 and amountWithFee is 20.60.
                feePercent = settings.cc_fee_percent / 100.0;
                brand = (String) paymentMethod.data.get("brand");
                last4 = (String) paymentMethod.data.get("card_last_4");
            } else {
                feePercent = 0.0;
                brand = null;
                last4 = null;
            }

            fee = NumberUtils.round(price * feePercent, 2);
            amountWithFee = NumberUtils.round(price + fee, 2);

            mToPayFee = fee;
            mToPayFeePercent = feePercent;
            mToPayAmountWithFee = amountWithFee;
        }

        NumberFormat nf = AppNumberFormats.getCurrencyFormat();

        // A zero or missing total shows "?" instead of a currency amount.
        String priceStr = amountWithFee > 0.0 ? nf.format(amountWithFee) : "?";
        String priceTitle = getString(R.string.complete_trip_total_fare) + ": " + priceStr;


        mTvPriceTitle.setText(priceTitle);

        String paymentMethodText = null;

        // Depends on the method the trip was booked with, not on the resolved paymentMethod.
        mCanSelectPaymentMethod = !mIsPaid && Utils.isCreditCardPaymentMethod(trip.getPaymentMethod());

        // The payment line is built only for trips booked by credit card; for any other booked
        // method paymentMethodText stays null and the line is hidden.
        if (Utils.isCreditCardPaymentMethod(trip.getPaymentMethod())) {
            // Paid, or a resolved card, shows the card line; a resolved non-card method shows the
            // cash text; a null method, which getPaymentMethod returns only when no card is found,
            // asks the user to select one.
            if (mIsPaid || paymentMethod != null) {
                if (mIsPaid || Utils.isCreditCardPaymentMethod(paymentMethod)) {
                    // With no brand the text reads "*" directly before the last four digits;
                    // otherwise the brand is followed by a space.
                    String brandString = TextUtils.isEmpty(brand) ? "*" : brand + " ";
                    String paid = mIsPaid ? getString(R.string.complete_trip_paid_by) : getString(R.string.complete_trip_pay_by);

                    if (fee > 0.0) {
                        paymentMethodText = paid + " " + brandString + last4 + ", " + getString(R.string.complete_trip_added_fees) + " " + nf.format(fee) + " ";
                    }
                    else {
                        paymentMethodText = paid + " " + brandString + last4 + " ";
                    }
                } else {
                    paymentMethodText = getString(R.string.complete_trip_pay_by_cash);
                }
            } else {
                paymentMethodText = getString(R.string.complete_trip_select_payment_method);
            }
        }

        if (paymentMethodText != null) {
            mTvPaymentMethodInfo.setText(paymentMethodText);
            mTvPaymentMethodInfo.setVisibility(View.VISIBLE);


            // The drop-down arrow on the right appears only when tapping the line opens the
            // picker.
            if (mCanSelectPaymentMethod) {
                mTvPaymentMethodInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.black_mini_drop_down, 0);
            } else {
                mTvPaymentMethodInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            mTvPaymentMethodInfo.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-null pick is stored, so a missing key restores as null and the trip default
        // applies.
        if (mSelectedPaymentMethod != null) {
            outState.putSerializable(SELECTED_PAYMENT_METHOD_KEY, mSelectedPaymentMethod);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker keeps the previous choice unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CHOOSE_PAYMENT_METHOD: {
                mSelectedPaymentMethod = SelectPaymentMethodActivity.getPaymentMethod(data);
                updatePaymentMethodInfoToViews();

                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    public void btnSubmit_Clicked(View view) {
        if (mIgnoreSubmit) return;

        if (DialogUtils.showErrorIfInternetNotAvailable(this)) return;

        UserResponse loginDetails = UserService.getInstance().getCurrentUser();

        if (loginDetails == null) {
            finish();
            return;
        }

        // Rounds to the nearest whole star and clamps to 0..5, so 3.5 becomes 4.
        double rate = Math.max(0, Math.min(5, Math.round(mRatingBar.getRating())));
        String comment = mTvComment.getText().toString();

        // The 200-character limit is checked before mIgnoreSubmit is set, so the user can shorten
        // the comment and resubmit at once.
        if (comment.length() > 200) {
            Toast.makeText(this, R.string.complete_trip_comment_so_long, Toast.LENGTH_SHORT).show();
            return;
        }

        mIgnoreSubmit = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mIgnoreSubmit = false;
            }
        }, 2000);


        Trip trip = getTrip();

        // A trip already Completed goes straight to success without saving the rating; a passenger
        // not found or a system cancel simply closes the screen.
        switch (trip.getStatus()) {
            case TripStatus.Completed: {
                onTripCompleteSuccess();
                return;
            }

            case TripStatus.Not_Found_Passenger:
            case TripStatus.Cancelled_By_System:
                finish();
                return;
        }

        // Rating and comment are written locally before the payment check, so they stay saved even
        // if the check below stops the submit.
        getRealmForView().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                trip.setRate(rate);
                trip.setComment(comment);
            }
        });

        Principal principal = UserService.getInstance().getPrincipal(this, loginDetails);
        PaymentMethodInfo paymentMethod = getPaymentMethod(trip);

        // An unpaid trip with no usable method can't be charged, so the submit stops with a
        // message.
        if (paymentMethod == null && !mIsPaid) {
            Toast.makeText(this, getString(R.string.complete_trip_error_get_card_details), Toast.LENGTH_LONG).show();
            return;
        }

        CompleteTripDialogFragment.CompleteTripArguments completeTripArguments = new CompleteTripDialogFragment.CompleteTripArguments();

        completeTripArguments.tripObjectId = trip.getObjectId();
        completeTripArguments.rate = rate;
        completeTripArguments.comment = comment;
        completeTripArguments.paymentMethod = paymentMethod;
        // These are the values from the last updatePaymentMethodInfoToViews run, the same figures
        // shown in the price title.
        completeTripArguments.toPayAmountWithFee = mToPayAmountWithFee;
        completeTripArguments.toPayFee = mToPayFee;
        completeTripArguments.toPayFeePercent = mToPayFeePercent;

        CompleteTripDialogFragment.create(principal, completeTripArguments)
                .show(getSupportFragmentManager(), "complete-dialog");
    }


    @Override
    public void onCompleteTripDialogAskChangePaymentMethod(CompleteTripDialogFragment dialog) {
        // OK opens the picker with the same request code, so the new choice flows through
        // onActivityResult and refreshes the views.
        new AlertDialog.Builder(this).
                setMessage(getString(R.string.complete_trip_error_payment_ask_to_change_method)).
                setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startActivityForResult(SelectPaymentMethodActivity.createIntent(CompleteTripActivity.this, true), REQUEST_CHOOSE_PAYMENT_METHOD);
            }
        }).show();
    }

    @Override
    public void onCompleteTripDialogSuccess(CompleteTripDialogFragment dialog) {
        onTripCompleteSuccess();
    }

    public void tvPaymentMethodInfo_Clicked(View view) {
        // Ignored when the trip is paid or wasn't booked by credit card.
        if (!mCanSelectPaymentMethod) return;

        Intent intent = SelectPaymentMethodActivity.createIntent(this, true);
        startActivityForResult(intent, REQUEST_CHOOSE_PAYMENT_METHOD);
    }

    /**
     * Resolves the method in this order: the user's pick; else, for trips whose booked method
     * equals the literal below, the trip's card and then its prepayment card, or null if neither
     * exists; any other booked method without a pick resolves to cash.
     */
    private PaymentMethodInfo getPaymentMethod(Trip trip) {
        PaymentMethodInfo paymentMethod = mSelectedPaymentMethod;

        if (mSelectedPaymentMethod == null && TextUtils.equals(trip.getPaymentMethod(), "stripe")) {
            // default credit card
            CreditCard creditCard = trip.getCreditCard();

            if (creditCard == null) {
                creditCard = trip.getApp_PrePaymentCreditCard();
            }

            if (creditCard != null) {
                paymentMethod = PaymentMethodInfo.createCreditCard(creditCard);
            }

            if (paymentMethod == null) {
                // no credit card available
                return null;
            }
        }

        // Reached with null only for booked methods other than the compared literal, which then
        // count as cash.
        return paymentMethod != null ? paymentMethod : PaymentMethodInfo.createCash();
    }
}
