/*
 * Deletes a saved card's customer record on the payment server while a non-cancelable progress
 * dialog is shown, then removes the card from Realm if the server reports success. createAndShow
 * copies the card's id and customer token, shows the dialog and starts a
 * DeleteCustomerBackgroundWorker that sends the request with the current principal. The fragment
 * is retained across configuration changes, so the worker and the copied fields survive. Results
 * are handled only while the fragment is resumed, and onResume replays a result that finished
 * while it was paused. Any failure ends in an error message after the progress dialog is closed.
 */
package lct.vdispatch.appBase.activities.payments.creditCards;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.stripe.android.exception.CardException;

import io.realm.Realm;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentDeleteCustomerRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentDeleteCustomerResponseModel;
import lct.vdispatch.appBase.commonDialogs.BaseDialogFragment;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.utils.BackgroundWorker;
import lct.vdispatch.appBase.utils.DialogUtils;

public class DeleteCreditCardDialogFragment extends BaseDialogFragment {

	/**
	 * Plain values copied from the card, because the worker reads them on a background thread
	 * where the Realm object itself can't be used.
	 */
	private Long mCreditCardId;
	private String mCreditCardCustomerToken;

	private DeleteCustomerBackgroundWorker mBackgroundWorker;

	interface Listener
	{
		void onDeleteCreditCardSuccess(DeleteCreditCardDialogFragment dialog, CreditCard creditCard);
	}

	/**
	 * Exceptions while creating or showing the fragment are printed and swallowed, so the
	 * confirmed delete then does nothing visible.
	 */
	public static void createAndShow(FragmentActivity activity, String tag, CreditCard creditCard) {
		try {
			new DeleteCreditCardDialogFragment().showAndExecute(activity, tag, creditCard);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the worker and its result outlive activity recreation; not cancelable so the
        // progress can't be closed while the request is running.
        setRetainInstance(true);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Set on the dialog as well as on the fragment, so neither the back key nor an outside
        // touch closes the progress.
        getDialog().setCancelable(false);
        setCancelable(false);
        return view;
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        return ProgressDialog.show(getActivity(), null, getString(R.string.busy_processing));
    }

    @Override
    public void onResume() {
        super.onResume();

        // No worker means either the result was already handled or the fragment came back without
        // one, so the leftover progress dialog is closed.
        if (mBackgroundWorker == null) {
			dismiss();
			return;
        }

		// Covers a request that finished while the fragment was paused: onPostExecute returned
		// early then and is run now.
		if (mBackgroundWorker.isCompleted()) {
			mBackgroundWorker.onPostExecute();
		}
    }

    private void showAndExecute(FragmentActivity activity, String tag, CreditCard creditCard) {
		mCreditCardId = creditCard.getObjectId();
		mCreditCardCustomerToken = creditCard.getCustomerToken();

        Principal principal = UserService.getInstance().getCurrentPrincipal(activity);

		mBackgroundWorker = new DeleteCustomerBackgroundWorker();
		mBackgroundWorker.mPrincipal = principal;
		show(activity.getSupportFragmentManager(), tag);
		// The dialog is shown before the request starts, so the progress is visible for the whole
		// call.
		mBackgroundWorker.execute(principal);
    }

    private class DeleteCustomerBackgroundWorker extends BackgroundWorker<Object, Void, PaymentDeleteCustomerResponseModel> {
        private Principal mPrincipal;

		private boolean mIsProcessed = false;

        @Override
        protected PaymentDeleteCustomerResponseModel doInBackground(Object... params) throws Throwable {
            // The fragment may be detached by now; the app context is enough to initialise the
            // request.
            Context context = getActivity();
            if (context == null) {
                context = App.getAppContext();
            }

            PaymentDeleteCustomerRequestModel request = new PaymentDeleteCustomerRequestModel();
            request.init(context);
            request.customer_token = mCreditCardCustomerToken;

			// Runs on the worker thread; the parsed response body becomes the worker's result.
			return PlexsussServiceFactory.create(mPrincipal).paymentDeleteCustomer(request).execute().body();
        }

        @Override
        protected void onPostExecute() {
            final FragmentActivity activity = getActivity();
            // Returns early if the result was already handled, or if the fragment is not in the
            // foreground, is detached or the worker is unfinished. onResume calls it again later,
            // and mIsProcessed stops it from running twice.
            if (mIsProcessed || !isResumed() || activity == null || !isCompleted()) {
                return;
            }

            Realm realm = Realm.getDefaultInstance();
            try {
                dismiss();

                try {
                    // getResult can throw. A CardException shows the card-details message, and any
                    // other error shows the internet error, including a null body making
                    // response.code fail.
                    PaymentDeleteCustomerResponseModel response = getResult();
                    switch (response.code) {
                        case ResponseCodes.OK:
                            try {
								realm.executeTransaction(new Realm.Transaction() {
									@Override
									public void execute(Realm realm) {
										// Looked up again by id inside the transaction; if the
										// card is already gone, nothing happens.
										CreditCard creditCard = realm.where(CreditCard.class).equalTo("objectId", mCreditCardId).findFirst();
										if (creditCard != null) {
											creditCard.deleteFromRealm();
										}
									}
								});
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                                DialogUtils.showErrorInternet(activity);
                            }
                            break;
                        case ResponseCodes.PAYMENT_ERROR_UNACCEPTED:
                            DialogUtils.showMessage(getContext(), R.string.card_details_wrong);
                            break;
                        default:
                            DialogUtils.showErrorInternet(activity);
                            break;
                    }
                }
                catch (CardException e) {
                    DialogUtils.showMessage(activity, R.string.card_details_wrong);
                }
                catch (Throwable ex) {
                    DialogUtils.showErrorInternet(activity);
                }
                // Marks the result as handled and drops the worker, so a later onResume only
                // dismisses.
                mIsProcessed = true;
                mBackgroundWorker = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (realm != null) {
                    // The Realm instance opened above is closed even when handling fails.
                    realm.close();
                }
            }
        }
    }

}
