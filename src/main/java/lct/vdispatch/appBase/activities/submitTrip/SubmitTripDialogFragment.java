/*
 * Submits a booked trip: it builds a create-trip request from the session data, saves an
 * unpublished Trip locally in Realm, optionally places an uncaptured card charge, then asks the
 * server to create the trip and writes the returned id, call number and server time onto the saved
 * Trip. executeAsync starts this chain and returns the task of the shared TaskCompletionSource
 * mTcs; the Retrofit callbacks complete it with true, false or an error, and each later step first
 * checks whether it is already finished, so the first outcome wins. Callbacks find the saved Trip
 * again by mTripObjectId. The finished task is handled in onExecuteFinished, which closes the host
 * activity and either opens tracking or shows a toast.
 */
package lct.vdispatch.appBase.activities.submitTrip;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import bolts.Task;
import bolts.TaskCompletionSource;

import io.realm.Realm;

import java.util.HashMap;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussService;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateChargeRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateChargeResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.DtoUtils;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PaymentMethodInfo;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.TaskUtils;
import lct.vdispatch.appBase.utils.ThrowUtils;
import lct.vdispatch.appBase.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubmitTripDialogFragment extends BaseAsyncDialogFragment {
    private BookCabSessionData mBookCabSessionData;
    private UserResponse mUser;
    private TaskCompletionSource<Boolean> mTcs;
    private Trip mTrip;
    private Long mTripObjectId;
    private TripCreateRequestModel mCreateTripRequestModel;
    private PlexussService mPlexussService;

    /**
     * Sets the fragment's fields directly instead of through arguments, so only fragments built
     * here have mTcs set. A missing payment method is defaulted to cash on the caller's own
     * session object.
     */
    public static SubmitTripDialogFragment create(UserResponse user, final BookCabSessionData bookCabSessionData) {
        if (bookCabSessionData.paymentMethod == null) {
            bookCabSessionData.paymentMethod = PaymentMethodInfo.createCash();
        }
        SubmitTripDialogFragment fragment = new SubmitTripDialogFragment();
        fragment.mUser = user;
        fragment.mBookCabSessionData = bookCabSessionData;
        fragment.mTcs = new TaskCompletionSource<Boolean>();
        return fragment;
    }

    @Override
    protected Dialog createProgressDialog(Bundle savedInstanceState) {
        return ProgressDialog.show(getActivity(), null, getString(R.string.busy_submitting));
    }

    @Override
    protected void onExecuteFinished(Task<Boolean> t) {
        // A cancelled task, including the one returned when mTcs is null, just closes the dialog
        // without any message.
        if (t.isCancelled()) {
            dismiss();
        } else {
            if (BoolUtils.isTrue(t.getResult())) {
                // Trip submitted successfully

                // Finish the host activity
                Activity activity = getActivity();
                // The activity reference is taken before finish() because it is still needed to
                // start the next screen or show the toast.
                activity.finish();

                // Start next activity
                Realm realm = Realm.getDefaultInstance();
                try {
                    // The trip is read back from Realm by objectId because mTrip was inserted as
                    // an unmanaged object and does not see the id and call number written later by
                    // the callbacks.
                    Trip trip = realm.where(Trip.class)
                            .equalTo("objectId", mTripObjectId)
                            .findFirst();
                    // Trips with no departure time go straight to tracking; trips with one only
                    // get a success toast.
                    if (trip.getDepartureAt() == null) {
                        TrackingTripNavigator.getInstance().startNextActivity(activity, trip, true);
                    } else {
                        Toast.makeText(activity, R.string.submit_trip_success, Toast.LENGTH_SHORT).show();
                    }
                } finally {
                    realm.close();
                }
            } else {
                setMessageAndDismiss(getString(R.string.something_wrong_try_again_later));
            }
        }
    }

    @Override
    protected Task<Boolean> executeAsync() {
        // mTcs is only ever assigned in create(), so a fragment created any other way cancels
        // instead of submitting.
        if (mTcs == null) {
            return Task.cancelled();
        }

        // A new service is built on each run, using the principal for mUser.
        mPlexussService = PlexsussServiceFactory.create(UserService.getInstance().getPrincipal(getActivity(), mUser));

        mCreateTripRequestModel = new TripCreateRequestModel();
        // init must run before populate, which fills the request from the booking session.
        mCreateTripRequestModel.init(getActivity());
        mCreateTripRequestModel.populate(mBookCabSessionData);

        // Create non-published trip
        mTrip = DtoUtils.createTrip(mUser, mCreateTripRequestModel);
        if (Utils.isCreditCardPaymentMethod(mBookCabSessionData.paymentMethod)) {
            final HashMap<String, Object> paymentData = mBookCabSessionData.paymentMethod.data;

            // Apply payment to trip
            mTrip.setApp_PrePaymentFeePercent(mCreateTripRequestModel.payment_fee_percent / 100.0);
            // paymentData must hold a Long under object_ID and a String under card_last_4,
            // otherwise these casts throw.
            mTrip.setApp_PrePaymentCC_ObjectID((Long) paymentData.get("object_ID"));
            mTrip.setApp_PrePaymentCC_Last4((String) paymentData.get("card_last_4"));
        }
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.insert(mTrip);
                }
            });
        } catch (Throwable e) {
            // A failed local insert fails the task, and the check below then returns before any
            // network call is made.
            mTcs.trySetError(ThrowUtils.toException(e));
        } finally {
            realm.close();
        }

        if (TaskUtils.isFinished(mTcs.getTask())) {
            return mTcs.getTask();
        }

        // Trip without departure time: store it so it can be resumed
        if (mTrip.getDepartureAt() == null) {
            // Only trips without a departure time are stored for resuming.
            TrackingTripNavigator.getInstance().storeTripForResume(getActivity(), mTrip);
        }

        // Get for later
        mTripObjectId = mTrip.getObjectId();

        // A charge is made only when there is an estimated price and the trip's own payment method
        // is the exact string stripe; anything else publishes the trip directly.
        if (mCreateTripRequestModel.estimate_price != null && TextUtils.equals(mTrip.getPaymentMethod(), "stripe")) {
            // Create stripe charge (on hold)
            createCharge();
        } else {
            // Publish trip
            createTrip();
        }

        return mTcs.getTask();
    }

    private void createCharge() {
        // The amount charged is the final price for the vehicle type currently selected in the
        // session, the same value the vehicle list shows.
        double finalPrice = mBookCabSessionData.calculateFinalPrice(mBookCabSessionData.vehicleType);
        final HashMap<String, Object> paymentData = mBookCabSessionData.paymentMethod.data;

        final PaymentCreateChargeRequestModel createChargeRequestModel = new PaymentCreateChargeRequestModel();
        createChargeRequestModel.init(getActivity());
        createChargeRequestModel.amount = finalPrice;
        createChargeRequestModel.payment_customer_token = (String) paymentData.get("customer_token");
        createChargeRequestModel.payment_method = mTrip.getPaymentMethod();
        createChargeRequestModel.cc_last4 = (String) paymentData.get("card_last_4");
        createChargeRequestModel.cc_exp_month = (Integer) paymentData.get("exp_month");
        createChargeRequestModel.cc_exp_year = (Integer) paymentData.get("exp_year");
        createChargeRequestModel.cc_brand = (String) paymentData.get("brand");
        // With capture false the charge only holds the amount; the payment id returned is then
        // sent with the trip.
        createChargeRequestModel.capture = false;
        mPlexussService.paymentCreateCharge(createChargeRequestModel).enqueue(new Callback<PaymentCreateChargeResponseModel>() {
            @Override
            public void onResponse(Call<PaymentCreateChargeResponseModel> call, final Response<PaymentCreateChargeResponseModel> response) {
                // Success needs a body with a non-empty payment_id; a missing body or empty id
                // fails the task with the payment error text.
                if (response.body() != null && !TextUtils.isEmpty(response.body().payment_id)) {
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Trip trip = realm.where(Trip.class)
                                        .equalTo("objectId", mTripObjectId)
                                        .findFirst();
                                // The payment id and held amount are saved on the local trip
                                // before the trip is published.
                                trip.setApp_PrePaymentID(response.body().payment_id);
                                trip.setApp_PrePaymentAmount(createChargeRequestModel.amount);
                            }
                        });
                    } catch (Throwable e) {
                        mTcs.trySetError(ThrowUtils.toException(e));
                    } finally {
                        realm.close();
                    }

                    // If saving the payment failed, the task is already faulted and the trip is
                    // not published.
                    if (TaskUtils.isFinished(mTcs.getTask())) {
                        return;
                    }

                    // The payment id goes into the create-trip request so the server can link the
                    // trip to the held charge.
                    mCreateTripRequestModel.payment_id = response.body().payment_id;
                    createTrip();
                } else {
                    mTcs.trySetError(new Exception(getString(R.string.submit_trip_payment_error)));
                }
            }

            @Override
            public void onFailure(Call<PaymentCreateChargeResponseModel> call, Throwable t) {
                mTcs.trySetError(ThrowUtils.toException(t));
            }
        });
    }

    private void createTrip() {
        mPlexussService.tripCreate(mCreateTripRequestModel).enqueue(new Callback<TripCreateResponseModel>() {
            @Override
            public void onResponse(Call<TripCreateResponseModel> call, final Response<TripCreateResponseModel> response) {
                Realm realm = Realm.getDefaultInstance();
                try {
                    // A response counts as success only when the body, its trip and the trip id
                    // are all present; otherwise the task ends with false.
                    if (response.body() != null && response.body().trip != null && response.body().trip.id != null) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Trip trip = realm.where(Trip.class)
                                        .equalTo("objectId", mTripObjectId)
                                        .findFirst();
                                TripCreateResponseModel.TripResponse tripResponse = response.body().trip;
                                trip.setId(tripResponse.id);
                                trip.setCallNo(tripResponse.call_no);
                                // The server's time string is stored as UTC milliseconds.
                                trip.setServerTime(DateTimeHelper.toMillisUtc(response.body().server_time));

                                // Persist selected credit card
                                if (Utils.isCreditCardPaymentMethod(mCreateTripRequestModel.payment_method)) {
                                    // The card is matched by the same object_ID used for the
                                    // pre-payment; if no stored card has that id, the trip simply
                                    // gets no card link.
                                    CreditCard paymentCreditCard = realm.where(CreditCard.class)
                                            .equalTo("objectId", (Long) mBookCabSessionData.paymentMethod.data.get("object_ID"))
                                            .findFirst();
                                    if (paymentCreditCard != null) {
                                        trip.setApp_PrePaymentCreditCard(paymentCreditCard);
                                    }
                                }
                            }
                        });
                        // Set only after the transaction commits; if it throws, the catch below
                        // sets an error instead.
                        mTcs.trySetResult(true);

                    } else {
                        mTcs.trySetResult(false);
                    }
                } catch (Throwable e) {
                    mTcs.trySetError(ThrowUtils.toException(e));
                } finally {
                    realm.close();
                    // trySetResult ignores a task that is already complete, so this only ensures
                    // the task never stays pending.
                    mTcs.trySetResult(false);
                }
            }

            @Override
            public void onFailure(Call<TripCreateResponseModel> call, Throwable t) {
                // A network failure fails the task; the local unpublished trip stays in Realm.
                mTcs.trySetError(ThrowUtils.toException(t));
            }
        });
    }

}
