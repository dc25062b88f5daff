/*
 * Shows a progress dialog that the user cannot cancel while a background worker does two things:
 * it captures a credit-card payment when one is due, then marks the trip complete on the server
 * and writes the server's answer into Realm. The result goes back to the host activity through
 * Listener. create() gives the worker its principal and arguments, and createDialog() starts that
 * worker only once. Progress strings reach the dialog through setStatusMessage(). The worker's
 * onPostExecute() runs both when the work finishes and on every onResume(). It hands off the
 * result once, and only after the work is done and the fragment is resumed.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import io.realm.Realm;

import java.util.HashMap;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussService;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCaptureChargeRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCaptureChargeResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateChargeRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateChargeResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteResponseModel;
import lct.vdispatch.appBase.commonDialogs.BaseDialogFragment;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.models.PaymentMethodInfo;
import lct.vdispatch.appBase.utils.BackgroundWorker;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.Utils;

import retrofit2.Response;

public class CompleteTripDialogFragment extends BaseDialogFragment {

    /**
     * Holds the principal and arguments. It stays null if the fragment was built without create();
     * then createDialog() falls back to the base dialog and onResume() does nothing.
     */
    private BackgroundWorkerCompleteTrip mBackgroundWorkerCompleteTrip;

    /**
     * Callers must use this factory so that the worker exists. The network work starts later, when
     * the dialog is first created.
     */
    public static CompleteTripDialogFragment create(Principal principal, CompleteTripArguments completeTripArguments) {
        CompleteTripDialogFragment frag = new CompleteTripDialogFragment();
        frag.init(principal, completeTripArguments);
        return frag;
    }

    private void init(Principal principal, CompleteTripArguments completeTripArguments) {
        mBackgroundWorkerCompleteTrip = new BackgroundWorkerCompleteTrip();
        mBackgroundWorkerCompleteTrip.mPrincipal = principal;
        mBackgroundWorkerCompleteTrip.mCompleteTripArgument = completeTripArguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its worker across activity recreation, so the running request is
        // not started again and its result can reach the new activity on resume.
        setRetainInstance(true);
        // The user cannot back out while payment or completion is in progress.
        setCancelable(false);
    }

    @Override
    protected Dialog createDialog(Bundle arg) {
        if (mBackgroundWorkerCompleteTrip == null) {
            return super.createDialog(arg);
        }
        // createDialog runs again after each recreation. This guard keeps the payment and
        // completion requests from being sent a second time.
        if (!mBackgroundWorkerCompleteTrip.isExecuted()) {
            mBackgroundWorkerCompleteTrip.execute();
        }
        // Reuses the last published step, so a recreated dialog shows the current stage instead of
        // the generic busy text.
        String message = mStatusMessage;
        if (message == null) {
            message = getString(R.string.busy_processing);
        }
        Dialog dialog = ProgressDialog.show(getActivity(), null, message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delivers a result that finished while the fragment was paused. onPostExecute checks
        // completion and resumed state itself.
        if (mBackgroundWorkerCompleteTrip != null) {
            mBackgroundWorkerCompleteTrip.onPostExecute();
        }
    }

    /**
     * Last progress text. It is kept so that it survives dialog recreation.
     */
    private String mStatusMessage;

    private void setStatusMessage(String message) {
        mStatusMessage = message;
        // getDialog may not be a ProgressDialog yet. The message is still stored and is picked up
        // when the next dialog is created.
        Dialog dialog = getDialog();
        if (dialog instanceof ProgressDialog) {
            ((ProgressDialog) dialog).setMessage(message);
        }
    }

    /**
     * Takes no input, publishes String progress messages and produces a ResponseModel. A null
     * result stands for a missing server response.
     */
    class BackgroundWorkerCompleteTrip extends BackgroundWorker<Void, String, ResponseModel> {
        private Principal mPrincipal;
        private CompleteTripArguments mCompleteTripArgument;
        /**
         * Set once the result has been handed off, so that the repeated onPostExecute calls from
         * the worker and from onResume act only once.
         */
        private boolean mIsProcessed = false;

        @Override
        protected ResponseModel doInBackground(Void... params) throws Throwable {
            // The activity may be gone during background work, so the application context supplies
            // strings and request initialisation.
            Context context = getActivity();
            if (context == null) {
                context = App.getAppContext();
            }

            PlexussService plexussService = PlexsussServiceFactory.create(mPrincipal);
            // The Realm instance is opened on this worker thread and closed in finally. Every
            // managed object used below belongs to it.
            Realm realm = Realm.getDefaultInstance();
            try {
                PaymentMethodInfo paymentMethod = mCompleteTripArgument.paymentMethod;

                Trip trip = realm.where(Trip.class)
                        .equalTo("objectId", mCompleteTripArgument.tripObjectId)
                        .findFirst();

                // Payment runs only when it is not yet marked done, the amount is above zero and
                // the method is a credit card. For example, a retry after an earlier successful
                // capture goes straight to completion.
                if (!trip.isApp_PayDone()
                        && mCompleteTripArgument.toPayAmountWithFee > 0
                        && Utils.isCreditCardPaymentMethod(paymentMethod)) {
                    publishProgress(context.getString(R.string.complete_trip_processing_payment));

                    ResponseModel responseModel = processPayment(context, plexussService, realm, trip);
                    if (responseModel == null) {
                        return null;
                    }
                    if (responseModel.code == ResponseCodes.OK) {
                        publishProgress(context.getString(R.string.complete_trip_finalizing));
                    } else {
                        // A non-OK payment code, such as PAYMENT_ERROR_UNACCEPTED, stops here
                        // before the trip is completed, so onPostExecute can ask for another
                        // payment method.
                        return responseModel;
                    }
                }

                final TripCompleteRequestModel requestModel = new TripCompleteRequestModel();
                requestModel.init(context);
                requestModel.id = trip.getId();
                requestModel.rate = mCompleteTripArgument.rate;
                requestModel.comment = mCompleteTripArgument.comment;

                Response<TripCompleteResponseModel> response = plexussService.tripComplete(requestModel).execute();
                final TripCompleteResponseModel tcResponseModel = response != null ? response.body() : null;
                if (tcResponseModel == null) {
                    Thread.sleep(200);
                    return null;
                }

                // The local trip changes only on OK. Other codes are returned without touching
                // Realm.
                if (tcResponseModel.code == ResponseCodes.OK) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Looks the trip up again through the realm passed to the transaction,
                            // by the same objectId.
                            Trip trip = realm.where(Trip.class)
                                    .equalTo("objectId", mCompleteTripArgument.tripObjectId)
                                    .findFirst();
                            trip.setStatus(tcResponseModel.trip.status);
                            trip.setRate(mCompleteTripArgument.rate);
                            trip.setComment(mCompleteTripArgument.comment);
                            trip.setServerTime(DateTimeHelper.toMillisUtc(tcResponseModel.server_time));
                        }
                    });
                }

                // Returns the body whatever its code is; onPostExecute decides what each code
                // means.
                return response.body();
            } finally {
                realm.close();
            }
        }

        /**
         * Authorizes a charge without capturing it if no payment id is stored yet, then captures
         * it. Returns null when a response is missing, the server's response when a step fails, or
         * the capture response on success.
         */
        private ResponseModel processPayment(Context context, PlexussService plexussService, Realm realm, Trip trip) throws Exception {
            final double toPayAmountWithFee = mCompleteTripArgument.toPayAmountWithFee;
            final double toPayFee = mCompleteTripArgument.toPayFee;
            final double toPayFeePercent = mCompleteTripArgument.toPayFeePercent;

            // For zero or negative amounts it returns a made-up OK response, so the caller goes on
            // to completion.
            if (mCompleteTripArgument.toPayAmountWithFee <= 0) {
                ResponseModel responseModel = new ResponseModel();
                responseModel.code = ResponseCodes.OK;
                return responseModel;
            }

            // Kept as a final local so that the transactions below can find the trip again.
            final long tripObjectId = trip.getObjectId();

            Response<PaymentCaptureChargeResponseModel> captureChargeResponseModelResponse;
            boolean chargeCreated;
            // On code 2001 the stored payment id is dropped; a new charge is created once, unless one was just created
            do {
                // Settings are fetched on each pass; their currency symbol is stored with a new
                // charge.
                final SettingsResponse settings = UserService.getInstance().getSettings();
                chargeCreated = false;

                // An empty id means no charge has been authorized yet, either on the first attempt
                // or after a rejected id was cleared below.
                if (TextUtils.isEmpty(trip.getApp_PaymentID())) {
                    PaymentMethodInfo paymentMethod = mCompleteTripArgument.paymentMethod;
                    final PaymentCreateChargeRequestModel createChargeRequestModel = new PaymentCreateChargeRequestModel();
                    createChargeRequestModel.init(context);
                    createChargeRequestModel.capture = false;
                    createChargeRequestModel.trip_id = trip.getId();
                    createChargeRequestModel.amount = toPayAmountWithFee;
                    createChargeRequestModel.fee = toPayFee;
                    // Card details come from the payment method's data map under fixed keys and
                    // are sent with the charge request.
                    final HashMap<String, Object> data = paymentMethod.data;
                    createChargeRequestModel.payment_method = (String) data.get("payment_method");
                    createChargeRequestModel.payment_customer_token = (String) data.get("customer_token");
                    createChargeRequestModel.cc_last4 = (String) data.get("card_last_4");
                    createChargeRequestModel.cc_exp_month = (Integer) data.get("exp_month");
                    createChargeRequestModel.cc_exp_year = (Integer) data.get("exp_year");
                    createChargeRequestModel.cc_brand = (String) data.get("brand");

                    // Driver id and name are sent only when the trip has a current or previous
                    // driver.
                    Driver driver = trip.getCurrentOrPreviousDriver();
                    if (driver != null) {
                        createChargeRequestModel.drv_id = driver.getId();
                        createChargeRequestModel.drv_name = driver.getName();
                    }

                    final Response<PaymentCreateChargeResponseModel> chargeResponseModelResponse = plexussService.paymentCreateCharge(createChargeRequestModel).execute();
                    if (chargeResponseModelResponse == null || chargeResponseModelResponse.body() == null) {
                        return null;
                    }
                    // A failed create is returned as it is, and no capture is attempted.
                    if (chargeResponseModelResponse.body().code != ResponseCodes.OK) {
                        return chargeResponseModelResponse.body();
                    }
                    // The payment id is saved before capture, so a later attempt finds a non-empty
                    // id and captures the same charge instead of creating a new one.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Writes through the trip object from the caller's realm, since this
                            // transaction runs on the same thread.
                            trip.setApp_PayByCC_ObjectID((Long) data.get("object_ID"));
                            trip.setApp_PayByCC_Last4(createChargeRequestModel.cc_last4);
                            trip.setApp_PayByCC_Brand(createChargeRequestModel.cc_brand);
                            trip.setApp_PayCurrencySymbol(settings.currency_symbol);
                            trip.setApp_PaymentID(chargeResponseModelResponse.body().payment_id);
                        }
                    });
                    chargeCreated = true;
                }

                final PaymentCaptureChargeRequestModel captureChargeRequestModel = new PaymentCaptureChargeRequestModel();
                captureChargeRequestModel.init(context);
                // Either the id that was just created or one stored by an earlier attempt.
                captureChargeRequestModel.payment_id = trip.getApp_PaymentID();
                captureChargeRequestModel.amount = toPayAmountWithFee;
                captureChargeRequestModel.fee = toPayFee;
                captureChargeResponseModelResponse = plexussService.paymentCaptureCharge(captureChargeRequestModel).execute();
                if (captureChargeResponseModelResponse == null) {
                    return null;
                }
                int code = captureChargeResponseModelResponse.body().code;
                // Marking the payment done makes later completion attempts skip payment, because
                // doInBackground checks isApp_PayDone first.
                if (code == ResponseCodes.OK) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            Trip trip = realm.where(Trip.class)
                                    .equalTo("objectId", tripObjectId)
                                    .findFirst();
                            trip.setApp_PayAmountWithFee(toPayAmountWithFee);
                            trip.setApp_PayFee(toPayFee);
                            trip.setApp_PayFeePercent(toPayFeePercent);
                            trip.setApp_PayDone(true);
                        }
                    });

                    return captureChargeResponseModelResponse.body();
                }
                // Any other error is returned with the stored payment id left in place.
                if (code != ResponseCodes.PAYMENT_ERROR_UNACCEPTED) {
                    return captureChargeResponseModelResponse.body();
                }

                // Clearing the id makes the next pass create a fresh charge.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Trip trip = realm.where(Trip.class)
                                .equalTo("objectId", tripObjectId)
                                .findFirst();
                        trip.setApp_PaymentID(null);
                    }
                });
            } while (!chargeCreated);
            // Reached only when a freshly created charge was rejected too. The unaccepted response
            // is returned so the user can pick another method.
            return captureChargeResponseModelResponse.body();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (values == null || values.length < 1) {
                return;
            }
            setStatusMessage(values[0]);
        }

        @Override
        protected void onPostExecute() {
            super.onPostExecute();
            if (mIsProcessed) {
                return;
            }
            // If the work is not done or the fragment is not resumed, it returns, and the next
            // onResume tries again.
            if (!isCompleted() || !isResumed()) {
                return;
            }

            try {
                // The progress dialog is dismissed before the error dialogs or listener callbacks.
                dismiss();

                ResponseModel result;
                // Any exception from getResult is treated like a missing result and shown as an
                // internet error.
                try {
                    result = getResult();
                } catch (Throwable e) {
                    e.printStackTrace();
                    result = null;
                }
                if (result == null) {
                    DialogUtils.showErrorInternet(getActivity());
                    return;
                }

                // OK means success, PAYMENT_ERROR_UNACCEPTED asks for a different payment method,
                // and any other code shows a generic error. The host activity is cast to Listener,
                // so it has to implement it.
                switch (result.code) {
                    case ResponseCodes.OK:
                        ((Listener) getActivity()).onCompleteTripDialogSuccess(CompleteTripDialogFragment.this);
                        break;

                    case ResponseCodes.PAYMENT_ERROR_UNACCEPTED:
                        ((Listener) getActivity()).onCompleteTripDialogAskChangePaymentMethod(CompleteTripDialogFragment.this);
                        break;

                    default:
                        DialogUtils.showErrorUnknown(getActivity());
                        break;
                }

                // Set only when a callback or error dialog was reached without an exception.
                mIsProcessed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * toPayAmountWithFee and toPayFee are sent with the charge requests. toPayFeePercent is only
     * written to the local trip after a successful capture.
     */
    public static class CompleteTripArguments {
        public long tripObjectId;
        public String comment;
        public double rate;
        public PaymentMethodInfo paymentMethod;
        public double toPayAmountWithFee;
        public double toPayFee;
        public double toPayFeePercent;
    }

    /**
     * Implemented by the activity that hosts the dialog.
     */
    public interface Listener {
        void onCompleteTripDialogSuccess(CompleteTripDialogFragment dialog);

        void onCompleteTripDialogAskChangePaymentMethod(CompleteTripDialogFragment dialog);
    }
}
