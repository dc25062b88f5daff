/*
 * Collects a rider's name, optional email, and phone number with a country dial code, and
 * validates them. After a confirmation dialog it hands them to LoginDialogFragment to log in with
 * the server. The activity opens either plainly or from a Facebook or Google sign-in through the
 * two intent factories. Their extras prefill the form and are forwarded with the request. The
 * selected country lives in the tag of the dial-code label and is read back when the login button
 * is pressed. A user who is already logged in is sent to BookCabActivity from onCreate, and
 * onStart and onResume close this page whenever the user counts as logged in.
 */
package lct.vdispatch.appBase.activities.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.redmadrobot.inputmask.MaskedTextChangedListener;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.countryPicker.CountryPickerActivity;
import lct.vdispatch.appBase.activities.countryPicker.CountryPickerHelper;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.utils.Country;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.KeyboardUtils;
import lct.vdispatch.appBase.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements LoginDialogFragment.Listener {
    public static final String TAG = "LCT LoginActivity";
    /**
     * Passed to the Play Services check so any resolution it starts reports back under this code;
     * onActivityResult does not act on it.
     */
    private final static int REQUEST_PLAY_SERVICES_RESOLUTION_REQUEST = 10001;
    /**
     * Matched in onActivityResult to apply the country returned by CountryPickerActivity.
     */
    private final static int REQUEST_COUNTRY_PICKER = 10002;

    private ImageView mImgCountryFlag;
    private TextView mTvCountry;
    private TextView mTvLogin;
    private EditText mEtPhoneNumber, mEtName, mEtEmail;
    private Button mBtnLogin;
    private View mBtnBack;

    /**
     * Snapshot of the validated input, taken by btnLogin_Clicked and read later by performLogin
     * when the confirmation dialog's Yes is tapped.
     */
    private String mName, mEmail;
    private String mPhoneNational;
    private Country mCountry;

    /**
     * Social account data copied from intent extras in onCreate. All of them are null on a plain
     * launch, and they are forwarded unchanged into the login arguments.
     */
    private String mFbUserId, mFbUserName, mFbUserEmail, mFbUserAccessToken;
    private String mGgUserId, mGgUserName, mGgUserEmail, mGgUserIdToken;
    
    // region Create Intent

    public static Intent createFacebookAccountIntent(Context context, LoginResult loginResult, JSONObject userData) throws JSONException {
        // optString yields an empty string rather than null for a missing key, so a launch from
        // this factory always has non-null Facebook extras and takes the Facebook prefill branch
        // in onCreate.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("fb_user_id", userData.optString("id"));
        intent.putExtra("fb_user_name", userData.optString("name"));
        intent.putExtra("fb_user_email", userData.optString("email"));
        intent.putExtra("fb_user_access_token", loginResult.getAccessToken().getToken());
        // Makes onCreate show the back button; without this extra the button stays invisible.
        intent.putExtra("show_back_button", true);
        return intent;
    }

    public static Intent createGoogleAccountIntent(Context context, GoogleSignInAccount acct) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("gg_user_id", acct.getId());
        intent.putExtra("gg_user_name", acct.getDisplayName());
        intent.putExtra("gg_user_email", acct.getEmail());
        intent.putExtra("gg_user_id_token", acct.getIdToken());
        intent.putExtra("show_back_button", true);
        return intent;
    }

    // UI blocks

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since window features must be set before content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Logged-in users skip this page. The next screen is started only on a fresh launch, not
        // when the activity is recreated from saved state, but the page finishes either way. The
        // return also skips inflating and binding the views.
        if (UserService.getInstance().isLoggedIn()) {
            if (savedInstanceState == null) {
                Intent intent = new Intent(getApplicationContext(), BookCabActivity.class);
                startActivity(intent);
            }
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        Typeface typefaceOpenSansLight = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light_0.ttf");
        Typeface typefaceOpenSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular_0.ttf");

        // Check Google Play Service on device.
        if (Utils.checkPlayServicesWithUi(this, REQUEST_PLAY_SERVICES_RESOLUTION_REQUEST))
            CloudMessagingHelper.getInstance().registerPushNotification(this);

        // Bind Views.
        mImgCountryFlag = (ImageView)findViewById(R.id.img_country_flag);
        mTvCountry      = (TextView)findViewById(R.id.et_country);
        mEtEmail        = (EditText)findViewById(R.id.et_email);
        mTvLogin        = (TextView)findViewById(R.id.text_login);
        mBtnLogin       = (Button)findViewById(R.id.btnLogin);
        mEtPhoneNumber  = (EditText)findViewById(R.id.etPhoneNumber);
        mEtName         = (EditText)findViewById(R.id.et_name);
        mBtnBack        = findViewById(R.id.btnBack);

        KeyboardUtils.makeHideKeyboardOnTouch(findViewById(R.id.relative_layout));

        // Set fonts
        mEtName.setTypeface(typefaceOpenSansLight);
        mEtEmail.setTypeface(typefaceOpenSansLight);
        mBtnLogin.setTypeface(typefaceOpenSansRegular);
        mEtPhoneNumber.setTypeface(typefaceOpenSansLight);
        mTvCountry.setTypeface(typefaceOpenSansLight);
        mTvLogin.setTypeface(typefaceOpenSansLight);

        // Set current country to text label.
        Country currentCountry = CountryPickerHelper.getCurrentCountry(this);
        mImgCountryFlag.setImageResource(currentCountry.getDrawableId());
        mTvCountry.setText(currentCountry.getDialCode());
        mTvCountry.setTag(currentCountry);

        CloudMessagingHelper.getInstance().markAsNotSentTokenToServer(this);

        mFbUserId = getIntent().getStringExtra("fb_user_id");
        mFbUserName = getIntent().getStringExtra("fb_user_name");
        mFbUserEmail = getIntent().getStringExtra("fb_user_email");
        mFbUserAccessToken = getIntent().getStringExtra("fb_user_access_token");

        mGgUserId = getIntent().getStringExtra("gg_user_id");
        mGgUserName = getIntent().getStringExtra("gg_user_name");
        mGgUserEmail = getIntent().getStringExtra("gg_user_email");
        mGgUserIdToken = getIntent().getStringExtra("gg_user_id_token");

        // Prefills only on a fresh launch, so text the user edited is not overwritten on
        // recreation. When both sets of extras exist, the Facebook data wins.
        if (savedInstanceState == null && mFbUserId != null) {
            mEtName.setText(mFbUserName);
            mEtEmail.setText(mFbUserEmail);
        } else if (savedInstanceState == null && mGgUserId != null) {
            mEtName.setText(mGgUserName);
            mEtEmail.setText(mGgUserEmail);
        }

        // The back button is hidden with INVISIBLE, not GONE, so it still holds its place in the
        // layout.
        if (getIntent().getBooleanExtra("show_back_button", false)) {
            mBtnBack.setVisibility(View.VISIBLE);
        } else {
            mBtnBack.setVisibility(View.INVISIBLE);
        }

        // Unless the settings flag disables it, the mask formats the field as ten digits; for
        // example, typing 5551234567 shows (555) 123-4567.
        if (!UserService.getInstance().getSettings().phone_mask_disabled)
            MaskedTextChangedListener.Companion.installOn(
                    mEtPhoneNumber,
                    "([000]) [000]-[0000]",
                    null);
    }
    @Override
    protected void onStart() {
        super.onStart();

        // Closes the page once a user has been saved, for example after the dialog's direct-login
        // path started BookCabActivity. The finishing check skips a second finish when onCreate
        // already finished.
        if (!isActivityFinishingOrDestroyed() && UserService.getInstance().isLoggedIn()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same check as onStart, repeated for a resume that has no start before it.
        if (!isActivityFinishingOrDestroyed() && UserService.getInstance().isLoggedIn()) {
            finish();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful country-picker result is applied; a cancelled picker keeps the
        // previous country.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_COUNTRY_PICKER) {
                // Get country instance from Country Picker page.
                Country country = CountryPickerActivity.getCountry(data);
                if (country != null) {
                    try {
                        mImgCountryFlag.setImageResource(country.getDrawableId());
                        mTvCountry.setText(country.getDialCode());
                        // The tag is what btnLogin_Clicked reads, so the flag, label and tag are
                        // updated together.
                        mTvCountry.setTag(country);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
    public void btnLogin_Clicked(View view) {
        // Stops before validation when the helper reports that no connection is available.
        if (DialogUtils.showErrorIfInternetNotAvailable(this)) {
            return;
        }
        String name = mEtName.getText().toString().trim();
        String phoneNational = mEtPhoneNumber.getText().toString().trim();
        String email = mEtEmail.getText().toString().trim();
        // The country comes from the label's tag, set in onCreate and replaced by the picker
        // result.
        Country country = (Country)mTvCountry.getTag();

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.name_empty_error, Toast.LENGTH_LONG).show();
            return;
        }
        // Email is optional: only a non-empty value has to pass the format check. Checks run in
        // order, and the first failing one shows its toast and stops.
        if (!TextUtils.isEmpty(email) && !Utils.isValidEmail(email)) {
            Toast.makeText(this, R.string.email_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(phoneNational)) {
            Toast.makeText(this, R.string.phone_empty_error, Toast.LENGTH_LONG).show();
            return;
        }
        // Checked against the selected country, so changing the country can change the outcome for
        // the same digits.
        if (!Utils.isValidPhoneNumber(country, phoneNational)) {
            Toast.makeText(this, R.string.phone_wrong, Toast.LENGTH_LONG).show();
            return;
        }
        KeyboardUtils.hideKeyboard(this);

        // Stored in fields because the dialog's Yes handler runs later and calls performLogin
        // without arguments.
        mName = name;
        mEmail = email;
        mPhoneNational = phoneNational;
        mCountry = country;

        // The title shows the number formatted for the chosen country for the user to confirm. No
        // only closes the dialog, and nothing is sent.
        new AlertDialog.Builder(this)
                .setTitle(Utils.formatPhoneNumber(mCountry, mPhoneNational))
                .setMessage(R.string.confirm_phone_number_correct)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performLogin();
                    }
                })
                .show();
    }
    private void performLogin() {

        // Both the Google and Facebook fields are copied; the source that did not open the
        // activity stays null. Social display names are not sent, only the name from the form.
        LoginDialogFragment.Arguments args = new LoginDialogFragment.Arguments();

        // Social user.
        args.google_user_id = mGgUserId;
        args.google_user_email = mGgUserEmail;
        args.google_user_id_token = mGgUserIdToken;

        args.facebook_user_id = mFbUserId;
        args.facebook_user_email = mFbUserEmail;
        args.facebook_user_access_token = mFbUserAccessToken;

        // User detail.
        args.name = mName;
        args.email = mEmail;
        // Relies on mCountry having been set by btnLogin_Clicked before the confirmation dialog
        // was shown.
        args.phone_region_code = mCountry.getCode();
        args.phone_dial_code = mCountry.getDialCode();
        args.phone_national = mPhoneNational;

        // create runs VerificationActivity.beginVerification before building the fragment. The
        // fragment then sends the request and calls onLoginSuccess back on this activity.
        LoginDialogFragment.create(this, args).show(getSupportFragmentManager(), "login-dialog");
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        KeyboardUtils.hideKeyboard(this);
        return true;
    }
    @Override
    public void onLoginSuccess(LoginDialogFragment fragment, Intent intent) {
        // Only starts the next screen. This page stays open until onStart or onResume sees a
        // logged-in user.
        startActivity(intent);
    }

    public void countryPickerView_Clicked(View sender) {
        // The chosen country comes back through onActivityResult under REQUEST_COUNTRY_PICKER.
        Intent intent = new Intent(this, CountryPickerActivity.class);
        startActivityForResult(intent, REQUEST_COUNTRY_PICKER);
    }
    // endregion
}
