/*
 * Lets a signed-in user type card details into a Stripe card widget and hands valid details to
 * SaveCreditCardDialogFragment, whose Listener callback this activity implements. onCreate closes
 * the screen with RESULT_CANCELED when no user or settings are available. Otherwise it configures
 * the widget and the postal-code hint from the settings. btnSave_Clicked checks connectivity and
 * the widget's card parameters, then starts the save dialog. When the dialog reports success,
 * onSaveCreditCardSuccess either returns the saved card as the activity result (selection mode) or
 * just closes.
 */
package lct.vdispatch.appBase.activities.payments.creditCards.editor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.stripe.android.model.CardParams;
import com.stripe.android.view.CardInputWidget;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.models.PaymentMethodInfo;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.KeyboardUtils;

public class CreditCardEditorActivity extends BaseActivity implements SaveCreditCardDialogFragment.Listener {
    //#region Constants
    private static final String TAG = "CreditCardEditor";
    //#endregion

    //#region Public Static Methods
    public static Intent createEditIntent(Context context, CreditCard creditCard) {
        // The intent carries only the card's object id, under the "objectId" key.
        Intent result = new Intent(context, CreditCardEditorActivity.class);
        result.putExtra("objectId", creditCard.getObjectId());
        return result;
    }
    //#endregion

    //#region Fields
    private TextView mTvScreenTitle;
    /**
     * Decided once in onCreate from how this activity was launched; only onSaveCreditCardSuccess
     * reads it.
     */
    private boolean mIsSelectionMode;
    private CardInputWidget mCardInputWidget;
    //#endregion

    //#region Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsResponse settings = UserService.getInstance().getSettings();
        UserResponse currentUser = UserService.getInstance().getCurrentUser();

        // The early finish happens before setContentView, so no views are bound and
        // mCardInputWidget stays null, which is why onDestroy checks it.
        if (currentUser == null || settings == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // FLAG_SECURE keeps the entered card details out of screenshots and the recent-apps
            // preview.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);

            setContentView(R.layout.activity_credit_card_editor);
            mIsSelectionMode = SelectPaymentMethodActivity.isActivityStartedForSelection(this);

            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular_0.ttf");
            mTvScreenTitle = findViewById(R.id.tvScreenTitle);
            mTvScreenTitle.setTypeface(tf);

            mCardInputWidget = findViewById(R.id.cardInputWidget);
            // The one zip setting both shows the postal-code field and makes it required, and the
            // tvInfo text is shown only when it is on.
            mCardInputWidget.setPostalCodeEnabled(settings.cc_zip_enabled);
            mCardInputWidget.setPostalCodeRequired(settings.cc_zip_enabled);

            TextView tvZipInfo = findViewById(R.id.tvInfo);
            tvZipInfo.setVisibility(settings.cc_zip_enabled ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate ended early without a user or settings.
        if (mCardInputWidget != null) {
            mCardInputWidget.setCardValidCallback(null);
        }

        super.onDestroy();
    }
    //#endregion

    //#region Actions
    public void btnSave_Clicked(View view) {
        KeyboardUtils.hideKeyboard(this);
        // A true result ends the click here, with nothing validated or saved.
        if (DialogUtils.showErrorIfInternetNotAvailable(this)) {
            return;
        }

        final int ERR_DETAILS_WRONG = R.string.card_details_wrong;
        try {
            // A null result is treated as bad input and only shows a toast, leaving the user on
            // the form.
            CardParams params = mCardInputWidget.getCardParams();
            if (params == null) {
                Toast.makeText(this, ERR_DETAILS_WRONG, Toast.LENGTH_SHORT).show();
            } else {
                UserResponse currentUser = UserService.getInstance().getCurrentUser();
                // The user is checked again because they may have signed out since onCreate.
                if (currentUser == null) {
                    finish();
                } else {
                    // The dialog tokenizes and stores the card; its outcome comes back through
                    // onSaveCreditCardSuccess.
                    SaveCreditCardDialogFragment.createAndShow(this, "save-card-dialog", params);
                }
            }
        } catch (Throwable e) {
            // Any failure while reading the widget or opening the dialog is logged and shown to
            // the user as wrong card details.
            Log.e(TAG, e.getMessage(), e);
            Toast.makeText(this, ERR_DETAILS_WRONG, Toast.LENGTH_SHORT).show();
        }
    }
    //#endregion

    //#region Overrides
    @Override
    public void onSaveCreditCardSuccess(SaveCreditCardDialogFragment context, CreditCard creditCard) {
        if (mIsSelectionMode) {
            // The saved card is wrapped as a payment method so the screen that asked for a
            // selection receives it.
            setResult(RESULT_OK, SelectPaymentMethodActivity.buildData(PaymentMethodInfo.createCreditCard(creditCard)));
            finish();
        } else {
            finish();
        }
    }
    //#endregion
}
