/*
 * Runs the SMS phone verification step. It starts the Play Services SMS Retriever and picks up a
 * code that is either typed by the user or saved through saveSmsVerificationCode, then submits it
 * through UpdateProfileDialogFragment as a profile update carrying that code. A code from outside
 * is stored in shared preferences and also announced with a local broadcast. A stopped activity
 * reads the stored code in onResume, while a running one is woken by mVerifyCodeBroadcastReceiver,
 * and both paths end in handleSmsVerifyCode. The fragment tag "verify_dialog" and mIsPendingVerify
 * together keep a second submission from starting while one is in progress.
 */
package lct.vdispatch.appBase.activities.verify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;

import java.io.Serializable;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.profile.UpdateProfileDialogFragment;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.utils.AppViewUtils;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.KeyboardUtils;

public class VerificationActivity extends BaseActivity implements UpdateProfileDialogFragment.Listener
{
	/**
	 * Extra key for the serialized Arguments, shared by createIntent and onCreate.
	 */
	private static final String ARGS_KEY = "args";
	/**
	 * The first key is the local broadcast action; the second is used both as the broadcast extra
	 * and as the shared-preferences entry holding a received code.
	 */
	private static final String SMS_VERIFY_ACTION_KEY = "sms_verify";
	private static final String SMS_VERIFY_CODE_KEY = "sms_verify_code";

	private EditText mEtCode;
	private Button mBtnVerify;
	private View mlyBackButton;
	private TextView mTvConfirmation;
	private TextView mTvVerification;

	/**
	 * True while a received code is being animated into the input field and performVerify has not
	 * yet run; it blocks both manual and automatic submission meanwhile.
	 */
	private boolean mIsPendingVerify;
	/**
	 * Keeps registration and unregistration of the local receiver paired across onResume, onPause
	 * and onDestroy.
	 */
	private boolean mIsLocalBroadcastManagerRegistered;

	private Arguments mArgs;

	/**
	 * onCreate finishes at once when the args are missing, so callers must pass non-null
	 * Arguments.
	 */
	public static Intent createIntent(Context context, Arguments args)
	{
		final Intent intent = new Intent(context, VerificationActivity.class);
		intent.putExtra(ARGS_KEY, args);
		return intent;
	}

	/**
	 * A null context falls back to the application context. A null code clears the stored entry,
	 * because SharedPreferences treats a null string as a remove, and it sends no broadcast.
	 */
	static void saveSmsVerificationCode(Context context, String code)
	{
		if (context == null)
		{
			context = App.getAppContext();
		}

		// Save the verification code in shared preferences.
		// If verification activity is already running it will receive broadcast message.
		// Otherwise when activity gets started it will read it.
		getSharedPreferences(context)
			.edit()
			.putString(SMS_VERIFY_CODE_KEY, code)
			.apply();

		// Also fire an intent...
		final Intent intent = new Intent(SMS_VERIFY_ACTION_KEY);
		intent.putExtra(SMS_VERIFY_CODE_KEY, code);
		// Only a code of six or more characters wakes the running activity. A shorter code is
		// still stored, but handleSmsVerifyCode discards it.
		if (!TextUtils.isEmpty(code) && code.length() >= 6)
		{
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * Every read and write of the pending code goes through this one private preferences file, so
	 * the saver and the reader see the same value.
	 */
	private static SharedPreferences getSharedPreferences(Context context)
	{
		return context.getSharedPreferences("VerificationActivity", Context.MODE_PRIVATE);
	}

	/**
	 * With clearPreviousCodes set, a code left from an earlier attempt is wiped before the
	 * retriever starts listening again.
	 */
	public static void beginVerification(Context context, boolean clearPreviousCodes)
	{
		context = context.getApplicationContext();
		if (clearPreviousCodes)
			saveSmsVerificationCode(context, null);

		SmsRetrieverClient client = SmsRetriever.getClient(context);
		client.startSmsRetriever();
	}

	/**
	 * Accepts any non-empty string of six or more characters and does not look at its content:
	 * "12345" fails, while "123456" and "abcdefg" pass.
	 */
	private boolean checkVerifyCode(String code)
	{
		if (TextUtils.isEmpty(code))
			return false;

		return code.length() >= 6;
	}

	private BroadcastReceiver mVerifyCodeBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Moves to the main thread before views are touched. handleSmsVerifyCode re-checks the
			// activity state, so a broadcast that lands while the activity is not resumed leaves
			// the code stored for the next onResume.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					handleSmsVerifyCode();
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mArgs = (Arguments)getIntent().getSerializableExtra(ARGS_KEY);
		// Without arguments there is nothing to verify, so the activity closes before any view is
		// bound; the mEtCode null check in handleSmsVerifyCode covers this case.
		if (mArgs == null)
		{
			finish();
			return;
		}

		setContentView(R.layout.activity_verification);

		mTvConfirmation = (TextView) findViewById(R.id.text_confirmation);
		mlyBackButton = findViewById(R.id.img_back);
		mTvVerification = (TextView) findViewById(R.id.text_verification);
		mEtCode = (EditText)findViewById(R.id.etCode);
		mBtnVerify = (Button)findViewById(R.id.btnVerify);

		Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light_0.ttf");
		Typeface tfRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular_0.ttf");

		mBtnVerify.setTypeface(tfRegular);
		mTvConfirmation.setTypeface(tfLight);
		mTvVerification.setTypeface(tfRegular);

		KeyboardUtils.makeHideKeyboardOnTouch(findViewById(R.id.lyRoot));

		beginVerification(this, false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Restarts the retriever on every resume without clearing codes, so a code saved while the
		// screen was hidden is still read below.
		beginVerification(this, false);

		// Always hide keyboard on start.
		KeyboardUtils.hideKeyboard(this);

		if (!mIsLocalBroadcastManagerRegistered)
		{
			mIsLocalBroadcastManagerRegistered = true;
			LocalBroadcastManager.getInstance(this)
				.registerReceiver(mVerifyCodeBroadcastReceiver, new IntentFilter(SMS_VERIFY_ACTION_KEY));
		}

		// Picks up a code that was saved while no receiver was registered.
		handleSmsVerifyCode();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (mIsLocalBroadcastManagerRegistered)
		{
			mIsLocalBroadcastManagerRegistered = false;
			LocalBroadcastManager.getInstance(VerificationActivity.this)
				.unregisterReceiver(mVerifyCodeBroadcastReceiver);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		endVerification(this);

		// Unregisters only when still registered, so a receiver already removed in onPause is not
		// removed a second time.
		if (mIsLocalBroadcastManagerRegistered)
		{
			mIsLocalBroadcastManagerRegistered = false;
			LocalBroadcastManager.getInstance(VerificationActivity.this)
				.unregisterReceiver(mVerifyCodeBroadcastReceiver);
		}
	}

	public static void endVerification(Context context)
	{
	}

	@SuppressWarnings("unused")
	public void btnVerify_Clicked(View v)
	{
		// Already being verified.
		if (mIsPendingVerify)
			return;

		if (DialogUtils.showErrorIfInternetNotAvailable(this))
			return;

		final String verifyCode = mEtCode.getText().toString();
		if (verifyCode.length() == 0)
		{
			Toast.makeText(this, R.string.verify_code_empty_error, Toast.LENGTH_SHORT).show();
			return;
		}

		// The six-character rule applies only when Arguments carries a phone_verify_hashcode;
		// without one, any non-empty typed code such as "12" is sent to the server.
		if (!TextUtils.isEmpty(mArgs.phone_verify_hashcode) && !checkVerifyCode(verifyCode))
		{
			Toast.makeText(this, R.string.verify_code_wrong, Toast.LENGTH_SHORT).show();
			return;
		}

		performVerify(verifyCode);
	}

	private void performVerify(String code)
	{
		// Already being verified.
		if (isVerifyRunning())
			return;

		KeyboardUtils.hideKeyboard(this);

		// Copies the profile values from Arguments plus the code into the request, and builds a
		// Principal from the passed user id and token; results come back through the Listener
		// callbacks below.
		final ProfileUpdateRequestModel model = new ProfileUpdateRequestModel();
		model.init(this);
		model.name = mArgs.name;
		model.email = mArgs.email;
		model.phone_dial_code = mArgs.phone_dial_code;
		model.phone_national = mArgs.phone_national;
		model.phone_region_code = mArgs.phone_region_code;
		model.phone_verify_code = code;

		final Principal principal = Principal.create(this);
		principal.user_id = mArgs.user_id;
		principal.access_token = mArgs.access_token;

		final UpdateProfileDialogFragment dialog =
			UpdateProfileDialogFragment.create(this, getString(R.string.busy_verifying), principal, model);

		// Must match the tag checked in isVerifyRunning, which is how a second call is detected.
		final String FRAGMENT_TAG = "verify_dialog";
		dialog.show(getSupportFragmentManager(), FRAGMENT_TAG);
	}

	private boolean isVerifyRunning()
	{
		final String FRAGMENT_TAG = "verify_dialog";
		final FragmentManager manager = getSupportFragmentManager();
		if (manager == null)
			return false;

		final Fragment fragment = manager.findFragmentByTag(FRAGMENT_TAG);
		// Only a visible dialog counts as running, so a fragment that is found but not shown does
		// not block a new attempt.
		return fragment != null && fragment.isVisible();
	}

	@Override
	public void onUpdateProfileSuccess(UpdateProfileDialogFragment sender, ProfileUpdateResponseModel responseModel, Intent intentRedirectedActivity)
	{
		endVerification(this);
		// Falls back to BookCabActivity when the fragment supplies no redirect intent, and
		// finishes so that Back does not return to verification.
		startActivity(intentRedirectedActivity == null ? new Intent(this, BookCabActivity.class) : intentRedirectedActivity);
		finish();
	}

	@Override
	public void onUpdateProfileFailedAuthentication(UpdateProfileDialogFragment sender, ProfileUpdateResponseModel responseModel)
	{
		// The activity stays open so the user can enter another code.
		Toast.makeText(this, R.string.verify_code_wrong, Toast.LENGTH_SHORT).show();
	}

	private void handleSmsVerifyCode()
	{
		// Each guard turns the call into a no-op: views not bound, a code already animating, a
		// dialog already showing, or the activity not in the foreground. In all these cases the
		// stored code is left for a later call.
		if (mEtCode == null || mIsPendingVerify || isVerifyRunning() || !isActivityResumed() || isActivityFinishingOrDestroyed())
			return;

		final SharedPreferences prefs = getSharedPreferences(this);
		final String code = prefs.getString(SMS_VERIFY_CODE_KEY, null);
		if (TextUtils.isEmpty(code))
			return;

		// Remove the code.
		prefs.edit().remove(SMS_VERIFY_CODE_KEY).apply();

		if (!checkVerifyCode(code))
			return;

		mIsPendingVerify = true;
		// The callback handed to the animation helper clears the pending flag and submits the same
		// code.
		AppViewUtils.setTextAnimation(mEtCode, code, 100, new Runnable()
		{
			@Override
			public void run()
			{
				mIsPendingVerify = false;
				performVerify(code);
			}
		});
	}

	/**
	 * Serializable so it can travel as an intent extra; it carries the identity and profile values
	 * that performVerify copies into the request.
	 */
	public static class Arguments implements Serializable
	{
		public long user_id;
		public String access_token;
		public String name;
		public String email;
		public String phone_verify_hashcode;
		public String phone_dial_code;
		public String phone_national;
		public String phone_region_code;
	}
}
