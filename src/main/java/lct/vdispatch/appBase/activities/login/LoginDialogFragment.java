/*
 * Sends the profile-login request behind a progress dialog and routes the server's answer. create
 * stores the form data, and executeAsync maps it to a ProfileLoginRequestModel. It then bridges
 * the Retrofit callback into a bolts Task and keeps the response body in a field.
 * onExecuteFinished reads that task and either opens verification, or saves the user and opens
 * BookCabActivity, or shows an error. The next screen's intent goes to the host activity through
 * Listener.
 */
package lct.vdispatch.appBase.activities.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import bolts.Task;
import bolts.TaskCompletionSource;

import java.io.Serializable;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.verify.VerificationActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileLoginRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileLoginResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.ThrowUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginDialogFragment extends BaseAsyncDialogFragment {

    /**
     * Set only by create. When it is null, executeAsync returns a cancelled task.
     */
    private Arguments mVerifyArguments;
    /**
     * Written on the network callback in executeAsync and read in onExecuteFinished; it stays null
     * when the response has no body.
     */
    private ProfileLoginResponseModel mResponseModel;

    public static class Arguments implements Serializable {
        public String google_user_id, google_user_email, google_user_id_token;
        public String facebook_user_id, facebook_user_email, facebook_user_access_token;
        public String name, email;
        public String phone_region_code, phone_dial_code, phone_national, phone_verify_hashcode;
    }

    /**
     * onExecuteFinished casts getActivity() to this interface, so a host activity that does not
     * implement it throws ClassCastException.
     */
    public interface Listener {
        void onLoginSuccess(LoginDialogFragment fragment, Intent intent);
    }

    public static LoginDialogFragment create(Context context, Arguments args) {
        // Called on the given context before the fragment exists. The direct-login branch in
        // onExecuteFinished later calls endVerification; the verification branch does not.
        VerificationActivity.beginVerification(context, true);
        LoginDialogFragment fragment = new LoginDialogFragment();
        fragment.mVerifyArguments = args;
        return fragment;
    }




    // region AsyncDialogFragmentBase

    @Override
    protected Dialog createProgressDialog(Bundle savedInstanceState) {
        return ProgressDialog.show(getActivity(), null, getString(R.string.busy_registering));
    }

    @Override
    protected Task<Boolean> executeAsync() {
        // Without arguments nothing is sent; onExecuteFinished stops at its cancelled check and
        // only dismisses.
        if (mVerifyArguments == null)
            return Task.cancelled();

        ProfileLoginRequestModel requestModel = new ProfileLoginRequestModel();
        // init runs first, and the form values below are assigned after it.
        requestModel.init(getActivity());

        requestModel.name = mVerifyArguments.name;
        requestModel.email = mVerifyArguments.email;
        requestModel.google_user_id = mVerifyArguments.google_user_id;
        requestModel.google_user_email = mVerifyArguments.google_user_email;
        requestModel.google_user_id_token = mVerifyArguments.google_user_id_token;
        requestModel.facebook_user_id = mVerifyArguments.facebook_user_id;
        requestModel.facebook_user_email = mVerifyArguments.facebook_user_email;
        requestModel.facebook_user_access_token = mVerifyArguments.facebook_user_access_token;
        requestModel.phone_region_code = mVerifyArguments.phone_region_code;
        requestModel.phone_dial_code = mVerifyArguments.phone_dial_code;
        requestModel.phone_national = mVerifyArguments.phone_national;

        // The trySet calls are used so that a second completion attempt is ignored instead of
        // throwing.
        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        Principal principal = Principal.create(getActivity());
        PlexsussServiceFactory.create(principal).profileLogin(requestModel)
                .enqueue(new Callback<ProfileLoginResponseModel>() {
                    @Override
                    public void onResponse(Call<ProfileLoginResponseModel> call, Response<ProfileLoginResponseModel> response) {
                        try {
                            // A null response counts as a failure (result false), which
                            // onExecuteFinished reports as a network or unknown error.
                            if (response == null) {
                                tcs.trySetResult(false);
                                return;
                            }
                            // body() is null for a non-2xx HTTP status, yet the result is still
                            // true; onExecuteFinished then finds mResponseModel null and shows the
                            // same generic error.
                            mResponseModel = response.body();
                            tcs.trySetResult(true);
                        } catch (Throwable tr) {
                            // An exception while handling the response ends the task with an error
                            // rather than leaving it pending.
                            tcs.trySetError(ThrowUtils.toException(tr));
                        }
                    }

                    @Override
                    public void onFailure(Call<ProfileLoginResponseModel> call, Throwable t) {
                        tcs.trySetError(ThrowUtils.toException(t));
                    }
                });

        return tcs.getTask();
    }

    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        try {
            if (task.isCancelled()) {
                return;
            }

            // A false result and a true result without a body both lead to the generic
            // network-or-unknown error.
            if (!BoolUtils.isTrue(task.getResult()) || mResponseModel == null) {
                DialogUtils.showErrorInternetOrUnknown(getActivity());
                return;
            }

            FragmentActivity context = getActivity();
            switch (mResponseModel.code) {
                case ResponseCodes.OK: // success
                    Intent intent = null;
                    UserResponse user = mResponseModel.user;
                    // phone_verify_required is a nullable Boolean, and null is treated as false,
                    // which takes the direct-login path.
                    if (user.phone_verify_required != null && user.phone_verify_required) {
                        // Phone details come from the server's user record, not from the form,
                        // while name and email come from the form arguments.
                        VerificationActivity.Arguments args = new VerificationActivity.Arguments();
                        args.name = mVerifyArguments.name;
                        args.email = mVerifyArguments.email;
                        args.phone_region_code = user.phone_region_code;
                        args.phone_dial_code = user.phone_dial_code;
                        args.phone_national = user.phone_national;
                        args.phone_verify_hashcode = user.phone_verify_hashcode;
                        args.access_token = user.access_token;
                        args.user_id = user.id;
                        intent = VerificationActivity.createIntent(context, args);
                    } else {
                        // The user is saved only on this path, which is what lets LoginActivity's
                        // onStart or onResume finish the page when it next runs.
                        VerificationActivity.endVerification(context);
                        UserService.getInstance().saveCurrentUser(user);

                        intent = new Intent(getActivity(), BookCabActivity.class);
                    }
                    ((Listener)context).onLoginSuccess(this, intent);
                    return;
                case ResponseCodes.PROFILE_INVALID_PHONE: // phone number rejected
                    DialogUtils.showMessage(context, R.string.phone_wrong);
                    return;
                case ResponseCodes.RATE_LIMIT: // too many login attempts
                    Toast.makeText(context, R.string.api_rate_limited_error, Toast.LENGTH_SHORT).show();
                    return;
            }

            // Any response code other than the three handled above ends here.
            DialogUtils.showErrorUnknown(context);

        } finally {
            // Runs on every exit, including the cancel and each early return, so the dialog is
            // always dismissed once the request is done.
            dismiss();
        }
    }

    // endregion

}
