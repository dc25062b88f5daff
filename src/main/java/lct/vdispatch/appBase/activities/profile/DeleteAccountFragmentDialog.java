/*
 * A progress dialog that sends the account deletion request and then logs the user out whatever
 * the server answers. The create factory first starts the verification screen and only then
 * returns a fragment marked as initialized. executeAsync wraps the Retrofit callback in a Bolts
 * TaskCompletionSource so the base class can wait on it. When the task finishes, onExecuteFinished
 * logs out and closes the host activity. The outcome is true only for a response body with code
 * OK, false for any other response, and an error for transport failures or exceptions.
 */
package lct.vdispatch.appBase.activities.profile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import bolts.Task;
import bolts.TaskCompletionSource;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.verify.VerificationActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.ResponseModel;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.ThrowUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeleteAccountFragmentDialog extends BaseAsyncDialogFragment {
    /**
     * Set only by create; a fragment the system rebuilds through the no-argument constructor keeps
     * false.
     */
    private boolean mIsInitialized = false;

    public static DeleteAccountFragmentDialog create(Context context) {
        // Verification is started before the fragment exists, so it runs whether or not the dialog
        // is ever shown.
        VerificationActivity.beginVerification(context, true);
        DeleteAccountFragmentDialog fragment = new DeleteAccountFragmentDialog();
        fragment.mIsInitialized = true;
        return fragment;
    }

    @Override
    protected Dialog createProgressDialog(Bundle savedInstanceState) {
        return ProgressDialog.show(getActivity(), null, getString(R.string.busy_processing));
    }

    @Override
    protected Task<Boolean> executeAsync() {
        // A rebuilt fragment cancels instead of sending a second delete request, yet
        // onExecuteFinished still logs the user out.
        if (!mIsInitialized) {
            return Task.cancelled();
        }
        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        // The request carries the current principal, so it has to run before performLogout clears
        // the session.
        PlexsussServiceFactory.create(UserService.getInstance().getCurrentPrincipal(getActivity()))
                .profileDeleteAccount()
                .enqueue(new Callback<ResponseModel>() {
                    @Override
                    public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                        try {
                            // A null response counts as failure rather than throwing, so the task
                            // always completes.
                            if (response == null) {
                                tcs.trySetResult(false);
                            } else {
                                ResponseModel responseModel = response.body();
                                // HTTP success alone is not enough; a missing body or any other
                                // response code gives false.
                                if (responseModel != null && responseModel.code == ResponseCodes.OK) {
                                    tcs.trySetResult(true);
                                } else {
                                    tcs.trySetResult(false);
                                }
                            }
                        } catch (Throwable e) {
                            // try-variants are used so that a second completion of the same source
                            // is ignored instead of throwing.
                            tcs.trySetError(ThrowUtils.toException(e));
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseModel> call, Throwable t) {
                        tcs.trySetError(ThrowUtils.toException(t));
                    }
                });
        return tcs.getTask();
    }

    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        //If result => OK :(
        //If not => Also OK.
        ProfileScreenActivity.performLogout();
        getActivity().finish();
    }
}
