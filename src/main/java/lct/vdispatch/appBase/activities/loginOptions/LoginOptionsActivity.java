/*
 * Shows the Facebook and Google login choices that the server settings allow, plus a phone number
 * option. Results come back through a Facebook callback or onActivityResult and go to the two
 * handle methods. When the activity is not resumed, those methods park the result in static
 * fields, and onResume replays them. A Facebook result opens FacebookDetailsDialog; a Google
 * account starts LoginActivity directly. The screen finishes once the user is logged in.
 */
package lct.vdispatch.appBase.activities.loginOptions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.Arrays;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.login.LoginActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.utils.DialogUtils;

public class LoginOptionsActivity extends BaseActivity {
	/**
	 * Request code that marks the Google sign-in result in onActivityResult.
	 */
	private static final int RC_SIGN_IN = 1000;

	/**
	 * Static so a parked result outlives the activity instance that received it and reaches the
	 * next one in onResume.
	 */
	private static LoginResult sFacebookLoginResult;
	private static FacebookException sFacebookLoginException;
	private static Task<GoogleSignInAccount> sGoogleSignInAccountCompletedTask;

	private View mLyFacebook;
	private View mLyGoogle;

	private CallbackManager mFacebookCallbackManager;

	private GoogleSignInClient mGoogleSignInClient;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.login_options_activity);

		mLyFacebook = findViewById(R.id.lyFacebook);
		mLyGoogle = findViewById(R.id.lyGoogle);

		// Cleared only on a fresh start, so a recreated activity still sees results parked by its
		// previous instance.
		if (savedInstanceState == null) {
			sFacebookLoginResult = null;
			sFacebookLoginException = null;
			sGoogleSignInAccountCompletedTask = null;
		}

		SettingsResponse settings = UserService.getInstance().getSettings();
		// Without settings no option can be configured, and the activity closes before touching
		// the buttons.
		if (settings == null) {
			finish();
			return;
		}

		//configure "Login by Facebook" button
		if (settings.can_login_by_facebook) {
			mLyFacebook.setVisibility(View.VISIBLE);
			// Registers the Facebook login callback before any button tap can start a login.
			getOrCreateFacebookCallbackManager();
		} else {
			mLyFacebook.setVisibility(View.GONE);
		}

		//configure "Login by Google" button
		if (settings.can_login_by_google && settings.google_login_server_client_id != null) {
			mLyGoogle.setVisibility(View.VISIBLE);


			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(settings.google_login_server_client_id)
					.requestEmail()
					.build();
			mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
		} else {
			mLyGoogle.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Replays results parked while the activity was paused; the handlers clear the static
		// fields once processed.
		if (sFacebookLoginResult != null || sFacebookLoginException != null) {
			handleFacebookLoginResult(sFacebookLoginResult, sFacebookLoginException);
		}

		if (sGoogleSignInAccountCompletedTask != null) {
			handleGoogleSignInResult(sGoogleSignInAccountCompletedTask);
		}

		//if user is already logged in, then close the login options dialog
		if (!isActivityFinishingOrDestroyed() && UserService.getInstance().isLoggedIn()) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (mFacebookCallbackManager != null) {
			// Removes the callback from the LoginManager singleton so later results do not reach
			// this destroyed instance.
			LoginManager.getInstance().unregisterCallback(mFacebookCallbackManager);
			mFacebookCallbackManager = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Every result goes to the Facebook manager regardless of request code; errors are
			// only logged so the Google branch below still runs.
			getOrCreateFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		if (requestCode == RC_SIGN_IN) {
			try {
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

				// The handler runs on the main thread because it starts activities and shows
				// dialogs.
				task.continueWith(TaskExecutors.MAIN_THREAD, new Continuation<GoogleSignInAccount, Object>() {
					@Override
					public Object then(Task<GoogleSignInAccount> task) throws Exception {
						handleGoogleSignInResult(task);
						return null;
					}
				});
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the completed Google sign-in task; deferred until the activity is resumed.
	 */
	private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
		if (!isActivityResumed()) {
			sGoogleSignInAccountCompletedTask = completedTask;
			return;
		}

		// Cleared before handling, so onResume does not handle the same task again.
		sGoogleSignInAccountCompletedTask = null;

		try {
			// getResult throws when sign-in failed, and that message is shown to the user.
			GoogleSignInAccount account = completedTask.getResult();
			if (account != null) {
				startActivity(LoginActivity.createGoogleAccountIntent(this, account));
			}

		} catch (Exception ex) {
			DialogUtils.showMessage(this, ex.getLocalizedMessage());
		}
	}

	/**
	 * Handles the Facebook login result; deferred until the activity is resumed.
	 */
	private void handleFacebookLoginResult(LoginResult loginResult, FacebookException loginException) {
		if (!isActivityResumed()) {
			sFacebookLoginResult = loginResult;
			sFacebookLoginException = loginException;
			return;
		}

		sFacebookLoginResult = null;
		sFacebookLoginException = null;


		// A success without an access token and without an exception is dropped silently.
		if (loginResult != null && loginResult.getAccessToken() != null) {
			FacebookDetailsDialog facebookDetailsDialog = new FacebookDetailsDialog().configArguments(loginResult);
			facebookDetailsDialog.show(getSupportFragmentManager(), "FacebookDetailsDialog");
		} else if (loginException != null) {
			DialogUtils.showMessage(this, loginException.getLocalizedMessage());
		}
	}

	/**
	 * User clicks on 'Login by Facebook' options.
	 */
	public void btnFacebook_Clicked(View v) {
		// Clears the current Facebook session before requesting public_profile and email.
		LoginManager.getInstance().logOut();
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
	}

	/**
	 * User clicks on 'Login by Google' options.
	 */
	public void btnGoogle_Clicked(View v) {
		// The client exists only when Google login was enabled in onCreate.
		if (mGoogleSignInClient == null) {
			return;
		}

		// Clears the cached Google account before launching the sign-in intent.
		mGoogleSignInClient.signOut();
		startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
	}

	/**
	 * User clicks on 'Login by phone number' options.
	 */
	public void btnPhoneNumber_Clicked(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("show_back_button", true);
		startActivity(intent);
	}


	/**
	 * Creates the manager once and registers the callback with it; a cancelled login is ignored.
	 */
	private CallbackManager getOrCreateFacebookCallbackManager() {
		if (mFacebookCallbackManager == null) {
			mFacebookCallbackManager = CallbackManager.Factory.create();

			LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					handleFacebookLoginResult(loginResult, null);
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onError(FacebookException e) {
					handleFacebookLoginResult(null, e);
				}
			});
		}
		return mFacebookCallbackManager;
	}
}
