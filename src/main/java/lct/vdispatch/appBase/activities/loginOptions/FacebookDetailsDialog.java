/*
 * Fetches the Facebook profile for a completed Facebook login, then hands it to the login screen.
 * It runs as an async dialog: executeAsync sends a Graph "me" request and keeps the JSON body in a
 * field when it has an id. onExecuteFinished then uses that field to start LoginActivity, or
 * passes the outcome to the base class.
 */
package lct.vdispatch.appBase.activities.loginOptions;

import android.app.Dialog;
import android.os.Bundle;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import lct.vdispatch.appBase.activities.login.LoginActivity;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookDetailsDialog extends BaseAsyncDialogFragment {
	/**
	 * Set only through configArguments and never saved to a bundle, so a dialog instance built
	 * without that call holds null here.
	 */
	private LoginResult mLoginResult;
	private JSONObject mGraphResponseBody;

	public FacebookDetailsDialog configArguments(LoginResult loginResult) {
		mLoginResult = loginResult;
		return this;
	}

	@Override
	protected Dialog createProgressDialog(Bundle savedInstanceState) {
		// With no login result there is nothing to request, so the dialog dismisses itself; the
		// base dialog is still created and returned.
		if (mLoginResult == null) {
			dismiss();
		}
		return super.createProgressDialog(savedInstanceState);
	}

	@Override
	protected Task<Boolean> executeAsync() {
		// Without a login result or access token no request is sent and null is returned in place
		// of a task.
		if (mLoginResult != null && mLoginResult.getAccessToken() != null) {
			String requiredFields = "id, name";
			// Email is asked for only when it was just granted, for example public_profile plus
			// email gives "id, name, email".
			if (mLoginResult.getRecentlyGrantedPermissions() != null
					&& mLoginResult.getRecentlyGrantedPermissions().contains("email")) {
				requiredFields += ", email";
			}

			final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

			AccessToken accessToken = mLoginResult.getAccessToken();
			Bundle parameters = new Bundle();
			parameters.putString("fields", requiredFields);
			GraphRequest request = new GraphRequest(accessToken, "me", parameters, null);
			request.setCallback(new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					try {
						if (response == null || response.getError() != null) {
							tcs.trySetResult(false);
							return;
						}
						JSONObject responseJSON = response.getJSONObject();
						// getString throws JSONException when "id" is absent, which the catch
						// below turns into an error result.
						if (responseJSON == null || responseJSON.getString("id") == null) {
							tcs.trySetResult(false);
							return;
						}

						// Stored before the task completes so onExecuteFinished can read it.
						mGraphResponseBody = responseJSON;
						tcs.trySetResult(true);
					}
					catch (Exception ex) {
						tcs.trySetError(ex);
					}
				}
			});
			request.executeAsync();

			return tcs.getTask();
		}
		return null;
	}

	@Override
	protected void onExecuteFinished(Task<Boolean> task) {
		// Only a successful response sets the body, so a failed or errored task falls through to
		// the base handling.
		if (mGraphResponseBody != null) {
			try {
				startActivity(LoginActivity.createFacebookAccountIntent(getActivity(), mLoginResult, mGraphResponseBody));
				dismiss();
			}
			catch (JSONException e) {
				e.printStackTrace();
				// A failure to build the intent is reported to the base class as an error task.
				super.onExecuteFinished(Task.<Boolean>forError(e));
			}
		} else {
			super.onExecuteFinished(task);
		}
	}
}
