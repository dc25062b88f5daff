/*
 * Fetches trip price estimates for a booking session while a progress dialog is shown, then
 * dismisses itself and runs an optional completion callback. create stores the session data and
 * setOnCompletion attaches the callback. The overridden executeAsync does the work and
 * onExecuteFinished ends it. executeAsync builds a request from the session's pickup and drop-off
 * places plus every configured vehicle type id, sends it through Retrofit, and writes the results
 * back into the shared session object, which is where callers read the outcome.
 */
package lct.vdispatch.appBase.activities.bookCab;

import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;

import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.ArrayList;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PlaceInfo;
import lct.vdispatch.appBase.utils.ThrowUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EstimationDialogFragment extends BaseAsyncDialogFragment {

    private BookCabSessionData mData;
    private Runnable mCompletion;

    public EstimationDialogFragment setOnCompletion(Runnable onCompletion) {
        this.mCompletion = onCompletion;
        return this;
    }

    /**
     * The data is held in a plain field. If it is null, executeAsync returns false at once and
     * sends no request.
     */
    public static EstimationDialogFragment create(BookCabSessionData data) {
        EstimationDialogFragment dialog = new EstimationDialogFragment();
        dialog.mData = data;
        return dialog;
    }

    @Override
    protected Dialog createProgressDialog(Bundle savedInstanceState) {
        Dialog dialog = super.createProgressDialog(savedInstanceState);
        if (dialog != null) {
            try {
                // Stops the screen behind the progress dialog from being darkened. If getWindow()
                // returns null, the catch logs the exception instead of letting it propagate.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return dialog;
    }

    @Override
    protected Task<Boolean> executeAsync() {
        // Returns an already-completed task, so no network call is made.
        if (mData == null) return Task.forResult(false);
        Principal p = UserService.getInstance().getCurrentPrincipal(App.getAppContext());
        PlaceInfo from = mData.fromPlace;
        PlaceInfo to = mData.toPlace;
        TripEstimateRequestModel request = new TripEstimateRequestModel();
        request.init(App.getAppContext());
        request.from_address = from.address;
        request.from_lat = from.lat;
        request.from_lon = from.lon;

        request.to_address = to.address;
        request.to_lat = to.lat;
        request.to_lon = to.lon;

        // Holds one id per vehicle type in the settings, in settings order. If no types are
        // configured, the list is empty.
        request.vehicle_type_ids = new ArrayList<>();
        for (VehicleTypeResponse vt : UserService.getInstance().getSettings().vehicle_types) {
            request.vehicle_type_ids.add(vt.id);
        }

        TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        PlexsussServiceFactory.create(p).tripEstimate(request).enqueue(new Callback<TripEstimateResponseModel>() {
            @Override
            public void onResponse(Call<TripEstimateResponseModel> call, Response<TripEstimateResponseModel> response) {
                // A null body leaves any earlier estimations in place. For example, a second run
                // that gets an HTTP error after a successful first run still reports true, using
                // the old results.
                if (response.body() != null) {
                    mData.estimations = response.body().results;
                }
                tcs.trySetResult(mData.estimations != null);
            }

            @Override
            public void onFailure(Call<TripEstimateResponseModel> call, Throwable t) {
                // Network or conversion failures fault the task instead of returning false.
                tcs.trySetError(ThrowUtils.toException(t));
            }
        });
        return tcs.getTask();
    }

    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        // The task's outcome is not checked, so the callback runs after success, false and error
        // alike. Callers must inspect the session's estimations themselves.
        dismiss();
        if (mCompletion != null) mCompletion.run();
    }
}
