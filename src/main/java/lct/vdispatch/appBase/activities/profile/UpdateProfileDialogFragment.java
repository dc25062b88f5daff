/*
 * Sends a profile update to the server behind a progress dialog and applies the server's answer
 * locally and through the hosting activity. The static factory opens a verification session before
 * the fragment exists. executeAsync yields a Bolts task whose outcome onExecuteFinished consumes.
 * The Retrofit callback stores the response in mResponseModel and may already save the user,
 * recording that in mIsUserSaved. onExecuteFinished then switches on the response code, deletes
 * local Realm data owned by other users, and either ends verification or returns an intent for
 * phone verification.
 */
package lct.vdispatch.appBase.activities.profile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import bolts.Task;
import bolts.TaskCompletionSource;

import io.realm.Realm;
import io.realm.RealmResults;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.verify.VerificationActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.ThrowUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The hosting activity is cast to Listener without a check, so it must implement that interface.
 */
public class UpdateProfileDialogFragment extends BaseAsyncDialogFragment {

    private String mMessage;
    private Principal mPrincipal;
    /**
     * mResponseModel is written in the network callback and read later in onExecuteFinished; it
     * stays null when the body is missing.
     */
    private ProfileUpdateRequestModel mRequestModel;
    private ProfileUpdateResponseModel mResponseModel;
    /**
     * Set once the callback has saved the user, so the OK branch of onExecuteFinished does not
     * save the same user a second time.
     */
    private boolean mIsUserSaved;

    public static UpdateProfileDialogFragment create(Context context, String message, Principal principal, ProfileUpdateRequestModel requestModel)
    {
        // Verification begins here, before any request is made; onExecuteFinished decides later
        // whether to end it or hand it to a verification screen.
        VerificationActivity.beginVerification(context, true);

        UpdateProfileDialogFragment fragment = new UpdateProfileDialogFragment();
        fragment.mMessage = message;
        fragment.mPrincipal = principal;
        fragment.mRequestModel = requestModel;
        return fragment;
    }

    @Override
    protected Dialog createProgressDialog(Bundle savedInstanceState) {
        return ProgressDialog.show(getActivity(), null, mMessage);
    }

    @Override
    protected Task<Boolean> executeAsync() {

        // A null request model gives a cancelled task, and onExecuteFinished returns on
        // cancellation without showing any message.
        if (mRequestModel == null) {
            return Task.cancelled();
        }

        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

        final Call<ProfileUpdateResponseModel> call = PlexsussServiceFactory.create(mPrincipal).profileUpdate(mRequestModel);
        call.enqueue(new Callback<ProfileUpdateResponseModel>() {
            @Override
            public void onResponse(Call<ProfileUpdateResponseModel> call, Response<ProfileUpdateResponseModel> res) {
                try {
                    // A null Response resolves the task as false, which onExecuteFinished reports
                    // through the generic internet-or-unknown error branch.
                    if (res == null) {
                        tcs.trySetResult(false);
                        return;
                    }

                    mResponseModel = res.body();

                    if (mResponseModel != null && mResponseModel.code == ResponseCodes.OK) {
                        final UserResponse user = mResponseModel.user;
                        // The user is saved early only when the code is OK and phone verification
                        // is not required; a user who still has to verify is saved later by the
                        // verification flow, not here.
                        if (user != null && !BoolUtils.isTrue(user.phone_verify_required)) {
                            UserService.getInstance().saveCurrentUser(mResponseModel.user);

                            mIsUserSaved = true;
                        }
                    }

                    // Any non-null Response resolves true, even with an error code or an empty
                    // body; the code is examined only later, in onExecuteFinished.
                    tcs.trySetResult(true);
                } catch (Throwable ex) {
                    // Turning a thrown error into a faulted task stops the task from staying
                    // pending forever; trySet ignores any completion after the first one.
                    tcs.trySetError(ThrowUtils.toException(ex));
                }
            }

            @Override
            public void onFailure(Call<ProfileUpdateResponseModel> call, Throwable t) {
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

            final FragmentActivity activity = getActivity();
            boolean endVerification = false;
            // A false result or a missing body goes to the error branch; otherwise the response
            // code selects what the user sees.
            if (BoolUtils.isTrue(task.getResult()) && mResponseModel != null) {

                Listener listener = (Listener) activity;

                // Verification ends unless the user still has to verify the phone
                endVerification = true;

                switch (mResponseModel.code) {
                    case ResponseCodes.OK:
                        final UserResponse user = mResponseModel.user;

                        // Clear cached data that belongs to a different user.
                        final Realm realm = Realm.getDefaultInstance();
                        try {
                            // All rows run in one transaction, so the cleanup is applied as a
                            // whole or not at all. Cards and trips whose userId differs from the
                            // returned user are removed. Each trip's current driver is deleted
                            // before the trips themselves, because Realm does not cascade deletes
                            // and the driver link is lost once the trip is gone.
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {

                                    realm.where(CreditCard.class)
                                            .notEqualTo("userId", user.id)
                                            .findAll().deleteAllFromRealm();

                                    final RealmResults<Trip> realmTrips = realm.where(Trip.class).notEqualTo("userId", user.id).findAll();
                                    for (Trip trip : realmTrips) {

                                        final Driver driver = trip.getCurrentDriver();
                                        if (driver != null) {
                                            driver.deleteFromRealm();
                                        }
                                    }
                                    realmTrips.deleteAllFromRealm();
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            realm.close();
                        }

                        Intent verifyIntent = null;
                        // The explicit null test comes before the Boolean is unboxed, so a missing
                        // flag counts as "no verification needed" instead of throwing.
                        if (user.phone_verify_required != null && user.phone_verify_required) {
                            endVerification = false;

                            // The verification screen gets the phone parts, the user id and the
                            // access token, and the session opened in create stays open for it.
                            VerificationActivity.Arguments args = new VerificationActivity.Arguments();
                            args.phone_region_code = user.phone_region_code;
                            args.phone_dial_code = user.phone_dial_code;
                            args.phone_national = user.phone_national;
                            args.user_id = user.id;
                            args.access_token = user.access_token;

                            verifyIntent = VerificationActivity.createIntent(activity, args);
                        }
                        else {
                            if (!mIsUserSaved) {
                                UserService.getInstance().saveCurrentUser(mResponseModel.user);
                            }
                        }

                        // verifyIntent is null unless phone verification is required; the listener
                        // decides whether to start it.
                        listener.onUpdateProfileSuccess(this, mResponseModel, verifyIntent);
                        break;
                    case ResponseCodes.UNAUTHORIZED:
                        DialogUtils.showErrorUnknown(activity);

                        listener.onUpdateProfileFailedAuthentication(this, mResponseModel);
                        break;
                    // These codes only show a toast; verification still ends, because
                    // endVerification was set to true before the switch.
                    case ResponseCodes.PROFILE_INVALID_PHONE:
                        Toast.makeText(activity, R.string.update_profile_phone_invalid, Toast.LENGTH_LONG).show();
                        break;
                    case ResponseCodes.PROFILE_UNIQUE_PHONE_NUMBER:
                        Toast.makeText(activity, R.string.update_profile_phone_not_available, Toast.LENGTH_LONG).show();
                        break;
                    case ResponseCodes.PROFILE_ERROR_VERIFY_CODE:
                        Toast.makeText(activity, R.string.update_profile_verify_code_invalid, Toast.LENGTH_SHORT).show();
                        break;
                    case ResponseCodes.RATE_LIMIT:
                        Toast.makeText(activity, R.string.api_rate_limited_error, Toast.LENGTH_SHORT).show();
                        break;
                    // Any code not listed here is shown as an internet error.
                    default:
                        DialogUtils.showErrorInternet(activity);
                        break;
                }
            } else {
                // Errors, such as sockets, SSL...
                DialogUtils.showErrorInternetOrUnknown(activity);
                endVerification = true;
            }

            // Verification ends on every non-cancelled path except the one that returns a
            // verification intent.
            if (endVerification) {
                VerificationActivity.endVerification(activity);
            }
        } finally {
            // The dialog is dismissed even when a branch throws, for example when the Listener
            // cast fails.
            dismiss();
        }

    }

    public static interface Listener {
        void onUpdateProfileSuccess(UpdateProfileDialogFragment dialog, ProfileUpdateResponseModel response, Intent verifyIntent);
        void onUpdateProfileFailedAuthentication(UpdateProfileDialogFragment dialog, ProfileUpdateResponseModel response);
    }
}
