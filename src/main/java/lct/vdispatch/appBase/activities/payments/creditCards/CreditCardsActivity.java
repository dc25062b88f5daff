/*
 * Lists the current user's saved credit cards behind a PIN check. In selection mode it also
 * returns a chosen or newly added card to the caller as a payment method. Each resume either
 * closes the screen when cards are disabled in settings or asks for the PIN until a successful
 * PinActivity result sets mIsPinVerified. Every card action goes through checkPin first. Picking a
 * row, or getting RESULT_OK back from the card editor, leads to confirmSelectCreditCard, which
 * enforces the zip rule, shows any card fee for acceptance and then finishes with the payment data
 * as the result.
 */
package lct.vdispatch.appBase.activities.payments.creditCards;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.text.DecimalFormat;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.activities.payments.creditCards.editor.CreditCardEditorActivity;
import lct.vdispatch.appBase.activities.pin.PinActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.models.PaymentMethodInfo;
import lct.vdispatch.appBase.utils.DialogUtils;

public class CreditCardsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Static, so it keeps its value across activity recreation in the same process but starts
	 * false again in a new process; it becomes true after the first onCreate.
	 */
	private static boolean sIsAppRestoringNotFromDisk = false;
	private static final int REQUEST_PIN = 1002;
	private static final int REQUEST_CREATE_CREDIT_CARD = 1001;
	
	private CreditCardsAdapter mAdapter;
	private ListView mListView;

	/**
	 * Fixed in onCreate from the launching intent; decides whether rows react to taps and whether
	 * the card editor is started for a result.
	 */
	private boolean mIsSelectionMode;
	/**
	 * Kept in the saved state under "verified" and set to true only by a RESULT_OK from the PIN
	 * screen.
	 */
	private boolean mIsPinVerified;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		mIsSelectionMode = SelectPaymentMethodActivity.isActivityStartedForSelection(this);
        setContentView(R.layout.activity_credit_card);

        mAdapter = CreditCardsAdapter.createAdapter(this, getRealmForView());
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(findViewById(R.id.empty));

		if (mIsSelectionMode) {
			mListView.setOnItemClickListener(this);
		}

		// Trust the saved PIN state only while the process is still alive
		if (savedInstanceState != null && !sIsAppRestoringNotFromDisk) {
			mIsPinVerified = savedInstanceState.getBoolean("verified", false);
		}
		sIsAppRestoringNotFromDisk = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

		// Checked on every resume, so turning cards off in settings closes the screen the next
		// time it comes to the front. Android delivers onActivityResult before onResume, so after
		// a successful PIN the flag is already true here and checkPin passes.
		if (UserService.getInstance().getSettings().cc_disabled) {
			finish();
		}
		else {
			checkPin();
		}
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("verified", mIsPinVerified);
	}

	@Override
	protected void onDestroy() {
		if(mListView!=null)
			mListView.setOnItemClickListener(null);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// A cancelled or failed PIN closes the list instead of showing the cards.
			case REQUEST_PIN: {
				if (resultCode == Activity.RESULT_OK) {
					mIsPinVerified = true;
				}
				else {
					finish();
				}
				break;
			}
			// Only requested in selection mode; the new card arrives as the editor's result intent
			// and is passed on without a card object, so the zip check is skipped for it.
			case REQUEST_CREATE_CREDIT_CARD: {
				if (resultCode == Activity.RESULT_OK) {
					confirmSelectCreditCard(data, null);
				}
				break;
			}
		}
	}

    public void btnAdd_Clicked(View v) {
		if (!checkPin()) {
			return;
		}

		Intent intent = new Intent(this, CreditCardEditorActivity.class);
		// In selection mode the editor is asked to return the new card so it can be selected at
		// once; otherwise it just opens the editor.
		if (mIsSelectionMode) {
			SelectPaymentMethodActivity.configIntentForSelection(intent, true);
			startActivityForResult(intent, REQUEST_CREATE_CREDIT_CARD);
		}
		else {
			startActivity(intent);
		}
    }

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		if (!checkPin()) {
			return;
		}

		CreditCard curCC = (CreditCard) l.getItemAtPosition(position);
		if (curCC == null) {
			return;
		}

		Intent result = SelectPaymentMethodActivity.buildData(PaymentMethodInfo.createCreditCard(curCC));
		confirmSelectCreditCard(result, curCC);
	}

	/**
	 * Finishes with RESULT_OK and the given result unless the card lacks a zip that settings
	 * require or the user declines the fee; in those cases the list stays open. Any exception is
	 * printed and the screen stays as it is.
	 */
	private void confirmSelectCreditCard(final Intent result, CreditCard creditCard) {
		try {
			SettingsResponse settings = UserService.getInstance().getSettings();

			if (creditCard != null && settings.cc_zip_enabled && !settings.cc_zip_allow_empty) {	//Making zip mandatory if required by company
				if (TextUtils.isEmpty(creditCard.getZip())){
					DialogUtils.showMessage(this, R.string.card_selection_missing_zip);
					return;
				}
			}

			if (settings.cc_fee_percent != null) {
				// "0.#" keeps at most one decimal and drops a zero fraction, so a fee of 3.0 shows
				// as "3" and 3.5 as "3.5".
				DecimalFormat feePercentFormat = new DecimalFormat("0.#");
				String feePercentStr = feePercentFormat.format(settings.cc_fee_percent);
				final String message = String.format(getString(R.string.alert_additional_fee_message), feePercentStr);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setResult(Activity.RESULT_OK, result);
								finish();
							}
						})
						.setNegativeButton(R.string.decline, null);
				alertDialog.show();
			}
			else {
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only once verified. Otherwise it starts the PIN screen and returns false, so
	 * the caller drops the current tap and the user must repeat it after the PIN succeeds.
	 */
	private boolean checkPin() {
		if (!mIsPinVerified) {
			Intent pinIntent = new Intent(this, PinActivity.class);
			startActivityForResult(pinIntent, REQUEST_PIN);
			return false;
		}
		else {
			return true;
		}
	}
}
