/*
 * Uploads an avatar image as a multipart request behind a non-cancelable progress dialog and
 * reports the result to the hosting activity. createAndShow shows the dialog, then starts the
 * upload. The Retrofit callback only records its outcome in fields and calls tryDoComplete.
 * tryDoComplete, also called from onResume, acts once a result exists, it has not already
 * completed, and the fragment is resumed. setRetainInstance keeps these fields across
 * configuration changes, so a result that arrives while the activity is paused or recreated is
 * delivered later.
 */
package lct.vdispatch.appBase.activities.profile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUploadAvatarReponseModel;
import lct.vdispatch.appBase.commonDialogs.BaseDialogFragment;
import lct.vdispatch.appBase.utils.DialogUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadAvatarFragmentDialog extends BaseDialogFragment {

    private Response<ProfileUploadAvatarReponseModel> mResultResponse;
    /**
     * mHasResult is set on success and on failure alike; mIsFailed tells the two apart, and
     * mIsCompletionCalled limits delivery to one time.
     */
    private boolean mHasResult;
    private boolean mIsFailed;
    private boolean mIsCompletionCalled;

    public static void createAndShow(FragmentActivity activity, String tag, Principal principal, File file) {
        try {
            final UploadAvatarFragmentDialog dialog = new UploadAvatarFragmentDialog();
            // The dialog is shown before the request is built; any exception here, including one
            // from building the request, is logged and swallowed.
            dialog.show(activity.getSupportFragmentManager(), tag);
            dialog.execute(principal, file);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void execute(Principal principal, File file)
    {
        final MultipartBody.Part avatarPart = MultipartBody.Part.createFormData("avatar", file.getName(), RequestBody.create(MediaType.parse("image/*"), file));

        final Call<ProfileUploadAvatarReponseModel> call = PlexsussServiceFactory.create(principal).profileUploadAvatar(avatarPart);
        call.enqueue(new Callback<ProfileUploadAvatarReponseModel>() {
            @Override
            public void onResponse(Call<ProfileUploadAvatarReponseModel> call, Response<ProfileUploadAvatarReponseModel> response) {
                mResultResponse = response;
                mHasResult = true;
                tryDoComplete();
            }

            @Override
            public void onFailure(Call<ProfileUploadAvatarReponseModel> call, Throwable t) {
                mHasResult = true;
                mIsFailed = true;
                tryDoComplete();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retain this fragment
        setRetainInstance(true);
        // A non-cancelable dialog keeps the user from dismissing it while the upload is still
        // outstanding.
        setCancelable(false);

    }

    @Override
    public void onResume() {
        super.onResume();
        // A result that arrived while paused completes now.
        tryDoComplete();
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        return ProgressDialog.show(getActivity(), null, getString(R.string.busy_uploading));
    }

    private void tryDoComplete() {

        // Until all three conditions allow it, the call does nothing; a paused fragment is picked
        // up again by the onResume call.
        if (!mHasResult || mIsCompletionCalled || !isResumed()) {
            return;
        }

        try {
            final FragmentActivity activity = getActivity();
            // mIsCompletionCalled stays false here, so a later resume can try again once an
            // activity is attached.
            if (activity == null) {
                return;
            }

            dismiss();

            // A network failure, a null response or an empty body all show the unknown-error
            // dialog.
            if (!mIsFailed && mResultResponse != null && mResultResponse.body() != null) {
                final Listener listener = (Listener) activity;
                final ProfileUploadAvatarReponseModel model = mResultResponse.body();
                switch (model.code) {
                    case ResponseCodes.OK:
                        if (model.user != null) {
                            UserService.getInstance().saveCurrentUser(model.user);
                        }
                        listener.onUploadAvatarSuccess(this);
                        break;
                    case ResponseCodes.UNAUTHORIZED:
                        listener.onUploadAvatarFailedUnauthorized(this);
                        break;

                    default:
                        DialogUtils.showErrorInternet(activity);
                        break;
                }
            } else {
                DialogUtils.showErrorUnknown(activity);
            }


            // The flag is set only after the result has been delivered; if something above throws,
            // such as the Listener cast, the flag stays false and the next onResume runs
            // completion again.
            mIsCompletionCalled = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static interface Listener {
        void onUploadAvatarSuccess(UploadAvatarFragmentDialog dialog);
        void onUploadAvatarFailedUnauthorized(UploadAvatarFragmentDialog dialog);
    }
}
