/*
 * Lets the user pick cash or a credit card as the payment method. In selection mode the choice
 * goes back to the caller as a PaymentMethodInfo extra in the result intent. Otherwise the screen
 * only opens credit card management. The static helpers build and read these intents with the same
 * keys, and the mode survives recreation through the saved state.
 */
package lct.vdispatch.appBase.activities.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.payments.creditCards.CreditCardsActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.models.PaymentMethodInfo;

public class SelectPaymentMethodActivity extends BaseActivity {
	/**
	 * Used for the launch intent extra and also for the saved instance state.
	 */
	private static final String IS_SELECTION_MODE_KEY = "is_selection_mode";
	private static final String PAYMENT_METHOD_KEY = "payment_method_data";

	//constants
	private static final int REQUEST_CREDIT_CARDS = 1001;

	//controls
	private TextView mTvScreenTitle;

	private boolean mIsSelectionMode;


	////////////////////////////////////////////////////////////////////
	//region STATIC ACCESSORS AND CONFIG FUNCTIONS
	////////////////////////////////////////////////////////////////////
	public static PaymentMethodInfo getPaymentMethod(Intent intent) {
		// Returns null for a null intent or an absent extra; a present extra must be a serialized
		// PaymentMethodInfo.
		if (intent == null) {
			return null;
		}
		PaymentMethodInfo paymentMethod = (PaymentMethodInfo) intent.getSerializableExtra(PAYMENT_METHOD_KEY);
		return paymentMethod;
	}

	public static void configIntentForSelection(Intent intent, boolean value) {
		intent.putExtra(IS_SELECTION_MODE_KEY, value);
	}

	/**
	 * Defaults to false when the activity, intent or extra is missing, unlike onCreate, which
	 * defaults to true.
	 */
	public static boolean isActivityStartedForSelection(Activity activity) {
		if (activity == null) {
			return false;
		}
		Intent intent = activity.getIntent();
		if (intent == null) {
			return false;
		}
		return intent.getBooleanExtra(IS_SELECTION_MODE_KEY, false);
	}

	/**
	 * A null payment method gives a null result intent, so the caller gets no data.
	 */
	public static Intent buildData(PaymentMethodInfo paymentMethod) {
		if (paymentMethod == null) {
			return null;
		}

		Intent resultData = new Intent();
		resultData.putExtra(PAYMENT_METHOD_KEY, paymentMethod);

		return resultData;
	}

	/**
	 * Same extra as configIntentForSelection, set on a new explicit intent for this activity.
	 */
	public static Intent createIntent(Context context, boolean isSelection) {
		Intent intent = new Intent(context, SelectPaymentMethodActivity.class);
		intent.putExtra(SelectPaymentMethodActivity.IS_SELECTION_MODE_KEY, isSelection);
		return intent;
	}
	//endregion

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_payment_method);

		// Saved state wins over the intent; a missing intent or extra means selection mode.
		if (savedInstanceState != null) {
			mIsSelectionMode = savedInstanceState.getBoolean(IS_SELECTION_MODE_KEY, true);
		} else {
			mIsSelectionMode = getIntent() == null || getIntent().getBooleanExtra(IS_SELECTION_MODE_KEY, true);
		}

		mTvScreenTitle = (TextView) findViewById(R.id.tvScreenTitle);
		// Selection mode keeps the layout's title; browsing mode replaces it.
		if (!mIsSelectionMode) {
			mTvScreenTitle.setText(R.string.payment_title_payment);
		}

		//configure cash
		if (UserService.getInstance().getSettings().cash_disabled) {
			View lyCash = findViewById(R.id.lyCash);
			lyCash.setClickable(false);
			lyCash.setAlpha(0.5f);
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(IS_SELECTION_MODE_KEY, mIsSelectionMode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results leave this screen open.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_CREDIT_CARDS) {
			// Forwards the credit card screen's result intent unchanged to this screen's caller,
			// then closes.
			setResult(resultCode, data);
			finish();
		}
	}

	public void lyCash_Clicked(View v) {
		// In browsing mode a cash tap does nothing.
		if (mIsSelectionMode) {
			setResult(RESULT_OK, buildData(PaymentMethodInfo.createCash()));
			finish();
		}
	}

	public void lyCreditCard_Clicked(View v) {
		// In selection mode the credit card screen is started for a result with the selection
		// flag; otherwise it is opened plainly and nothing is returned.
		if (mIsSelectionMode) {
			Intent intent = new Intent(this, CreditCardsActivity.class);
			configIntentForSelection(intent, true);
			startActivityForResult(intent, REQUEST_CREDIT_CARDS);
		} else {
			startActivity(new Intent(this, CreditCardsActivity.class));
		}
	}
}
