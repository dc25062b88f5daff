/*
 * Shows a non-cancelable progress dialog while a worker turns card parameters into a Stripe token
 * and sends that token to the backend to create a payment customer. On an OK response it stores a
 * masked CreditCard in Realm and notifies the host activity through Listener. Other response codes
 * and errors are shown as messages. showAndExecute must set up the worker: a fragment resumed
 * without one dismisses itself. The fragment is retained across activity recreation. Results are
 * handled only while it is resumed, and onResume replays a result that finished while it was
 * paused. mIsProcessed and clearing mBackgroundWorker make sure a result is handled once.
 */
package lct.vdispatch.appBase.activities.payments.creditCards.editor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.stripe.android.Stripe;
import com.stripe.android.exception.CardException;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;

import io.realm.Realm;

import java.util.Map;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateCustomerRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateCustomerResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.commonDialogs.BaseDialogFragment;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.utils.BackgroundWorker;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.NumberUtils;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

public class SaveCreditCardDialogFragment extends BaseDialogFragment {
    //#region Public static methods
    public static void createAndShow(FragmentActivity activity, String dialogTag, CardParams card) {
        // Any exception from creating, showing or starting the dialog is printed and dropped, so
        // the caller gets no signal and no dialog appears.
        try {
            new SaveCreditCardDialogFragment().showAndExecute(activity, dialogTag, card);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //#endregion

    //#region Fields
    private CreateCustomerBackgroundWorker mBackgroundWorker;
    //#endregion

    //#region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fragment and its worker alive through activity
        // recreation, so a result that arrives mid-rotation is not lost.
        setRetainInstance(true);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Cancelability is also turned off on the Dialog itself, so back presses and outside taps
        // cannot close it while verification runs.
        getDialog().setCancelable(false);
        setCancelable(false);
        return view;
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        // ProgressDialog.show builds and displays the dialog with the verifying message in one
        // call.
        ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.busy_verifying));
        return progressDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null worker means the result was already handled or this fragment was never started
        // through showAndExecute, so there is nothing to wait for.
        if (mBackgroundWorker == null) {
            dismiss();
            return;
        }

        // A worker that finished while the fragment was not resumed had its onPostExecute return
        // early; calling it here delivers that result.
        if (mBackgroundWorker.isCompleted()) {
            mBackgroundWorker.onPostExecute();
        }
    }
    //#endregion

    //#region Private methods
    private void showAndExecute(FragmentActivity activity, String dialogTag, CardParams card) {
        UserResponse currentUser = UserService.getInstance().getCurrentUser();
        Principal principal = UserService.getInstance().getPrincipal(activity, currentUser);

        // The worker is assigned before show so that onResume finds it and does not dismiss the
        // dialog at once.
        mBackgroundWorker = new CreateCustomerBackgroundWorker();
        mBackgroundWorker.mCard = card;
        mBackgroundWorker.mPrincipal = principal;
        mBackgroundWorker.mCurrentUser = currentUser;

        show(activity.getSupportFragmentManager(), dialogTag);
        mBackgroundWorker.execute(principal, card);
    }
    //#endregion

    //#region CreateCustomerBackgroundWorker
    private class CreateCustomerBackgroundWorker extends BackgroundWorker<Object, Void, PaymentCreateCustomerResponseModel> {
        //#region Fields
        private CardParams mCard;
        private Principal mPrincipal;
        private UserResponse mCurrentUser;

        /**
         * Set once a result is handled, so a second onPostExecute call (from the worker and again
         * from onResume) does nothing.
         */
        private boolean mIsProcessed = false;
        /**
         * Set after a successful Realm insert, so another pass through the OK case skips inserting
         * a duplicate row.
         */
        private boolean mSavedToDb;
        //#endregion

        //#region BackgroundWorker Overrides
        @Override
        protected PaymentCreateCustomerResponseModel doInBackground(Object[] params) throws Throwable {
            ContextWrapper activity = SaveCreditCardDialogFragment.this.getActivity();
            // getActivity is null while the fragment is detached, for example during recreation,
            // so the application context is used for requestData.init instead.
            if (activity == null) {
                activity = App.getAppContext();
            }

            Stripe stripe = new Stripe(App.getAppContext(), UserService.getInstance().getSettings().stripe_publishable_key);
            // The synchronous call blocks until Stripe answers and throws if the card is rejected;
            // onPostExecute has a CardException handler that shows this as wrong card details.
            Token tokenModel = stripe.createCardTokenSynchronous(mCard);

            PaymentCreateCustomerRequestModel requestData = new PaymentCreateCustomerRequestModel();
            requestData.init(activity);
            // Only the token id goes to the backend, not the card number.
            requestData.card_token = tokenModel.getId();
            requestData.payment_method = "stripe";

            return PlexsussServiceFactory.create(mPrincipal).
                    paymentCreateCustomer(requestData).
                    execute().
                    body();
        }

        @Override
        protected void onPostExecute() {
            final FragmentActivity activity = SaveCreditCardDialogFragment.this.getActivity();
            // Returning without setting mIsProcessed leaves the result pending, so onResume can
            // handle it later.
            if (mIsProcessed ||
                    !SaveCreditCardDialogFragment.this.isResumed() ||
                    activity == null ||
                    !isCompleted()) {
                return;
            }

            // The Realm instance opened here is closed in the finally block, whichever path is
            // taken.
            Realm realm = Realm.getDefaultInstance();
            try {
                // The progress dialog is closed first so the messages and toasts below are not
                // hidden behind it.
                dismiss();

                try {
                    // A null result makes reading code throw; that falls into the Throwable
                    // handler and shows the internet error.
                    final PaymentCreateCustomerResponseModel responseModel = getResult();
                    // Server response codes
                    switch (responseModel.code) {
                        case ResponseCodes.PAYMENT_ERROR_WRONG_CVC:
                            DialogUtils.showMessage(getContext(), R.string.card_cvc_wrong);
                            break;
                        case ResponseCodes.PAYMENT_ERROR_WRONG_ZIP:
                            DialogUtils.showMessage(getContext(), R.string.card_zip_wrong);
                            break;
                        case PaymentCreateCustomerResponseModel.RESPOND_CODE_INVALID_CARD:
                            DialogUtils.showMessage(getContext(), R.string.card_details_wrong);
                            break;
                        case ResponseCodes.OK:
                            final long utcNow = DateTimeHelper.millisUtcNow();
                            final CreditCard card = new CreditCard();
                            // The card is created outside the transaction so the already-saved
                            // branch below can still pass an object to the listener.
                            card.setCreatedAt(utcNow);

                            if (!mSavedToDb) {
                                try {
                                    // Only the last four digits are kept, and the stored CVC is a
                                    // fixed mask.
                                    final String number4c = mCard.getLast4();
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            final Map<String, Object> extraMap =
                                                    mCard.getTypeDataParams();

                                            card.setObjectId(PrimaryKeyFactory.getInstance().nextKey(CreditCard.class));
                                            card.setLast4(number4c);
                                            card.setCvc("***");
                                            // Expiry month and year and the zip are read by key
                                            // from the card's type-data map; the casts assume
                                            // Integer and String values, with 0 passed as the
                                            // fallback for expiry.
                                            card.setExpYear(NumberUtils.valueOf((Integer) extraMap.get("exp_year"), 0));
                                            card.setExpMonth(NumberUtils.valueOf((Integer) extraMap.get("exp_month"), 0));
                                            card.setCustomerToken(responseModel.customer_token);
                                            card.setPaymentMethod("stripe");
                                            card.setBrand(mCard.getBrand().getCode());
                                            card.setZip((String) extraMap.get("address_zip"));
                                            card.setUpdatedAt(utcNow);
                                            card.setUserId(mCurrentUser.id);

                                            realm.insert(card);
                                        }
                                    });

                                    // Set only after the transaction has committed, so a failed
                                    // insert can be tried again on a later pass.
                                    mSavedToDb = true;

                                    Toast.makeText(activity, R.string.card_editor_edit_success, Toast.LENGTH_SHORT).show();
                                    ((Listener) activity).onSaveCreditCardSuccess(SaveCreditCardDialogFragment.this, card);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A failure in the transaction or the listener call is
                                    // reported as a connection error.
                                    DialogUtils.showErrorInternet(activity);
                                }
                            } else {
                                Toast.makeText(activity, R.string.card_editor_edit_success, Toast.LENGTH_SHORT).show();
                                ((Listener) activity).onSaveCreditCardSuccess(SaveCreditCardDialogFragment.this, card);
                            }
                            break;
                        default:
                            // Any code not handled above, including unknown server codes, is shown
                            // as a connection error.
                            DialogUtils.showErrorInternet(activity);
                            break;
                    }
                } catch (CardException e) {
                    DialogUtils.showMessage(activity, R.string.card_details_wrong);
                } catch (Throwable e) {
                    DialogUtils.showErrorInternet(activity);
                }

                // The result is marked handled and the worker dropped even after an error, so a
                // later onResume dismisses the dialog instead of handling the result again.
                mIsProcessed = true;
                SaveCreditCardDialogFragment.this.mBackgroundWorker = null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }
        //#endregion
    }
    //#endregion

    //#region Listener
    interface Listener {
        void onSaveCreditCardSuccess(SaveCreditCardDialogFragment context, CreditCard creditCard);
    }
    //#endregion
}
