/*
 * Sends a cancel request for one trip, writes the returned status and server time into the local
 * Realm copy of that trip, and tells the user the outcome. create copies the trip's two ids into
 * fields. executeAsync builds the request and turns the Retrofit callback into a bolts Task
 * through a TaskCompletionSource. onExecuteFinished takes a finished task, shows an error dialog
 * or a toast, and dismisses the dialog. The callback sets mShowSuccessMessage, and
 * onExecuteFinished reads it later.
 */
package lct.vdispatch.appBase.activities.history;

import android.widget.Toast;

import bolts.Task;
import bolts.TaskCompletionSource;

import io.realm.Realm;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.ThrowUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CancelTripDialogFragment extends BaseAsyncDialogFragment {

    /**
     * Local Realm key that the callback uses to find the row to update; mTripId is the server id
     * sent in the request.
     */
    private Long mTripObjectId;
    private String mTripId;
    private boolean mShowSuccessMessage;

    /**
     * Only the objectId and id are copied from the trip; the callback looks the row up again by
     * objectId in its own Realm instance.
     */
    public static CancelTripDialogFragment create(Trip trip) {

        CancelTripDialogFragment dialogFragment = new CancelTripDialogFragment();
        dialogFragment.mTripObjectId = trip.getObjectId();
        dialogFragment.mTripId = trip.getId();
        return dialogFragment;
    }

    @Override
    protected Task<Boolean> executeAsync() {

        // Without either id there is nothing to send or update. A cancelled task makes
        // onExecuteFinished skip both messages, but it still dismisses the dialog.
        if (mTripObjectId == null || mTripId == null)
            return Task.cancelled();

        // The current principal is passed to PlexsussServiceFactory.create to build the service
        // client.
        final Principal principal = UserService.getInstance().getCurrentPrincipal(getActivity());
        TripCancelRequestModel requestModel = new TripCancelRequestModel();
        // init is given the activity before the trip id is filled in.
        requestModel.init(getActivity());
        requestModel.id = mTripId;

        // Connects the asynchronous callback to the returned Task: the first result or error set
        // wins, and the try-prefixed calls that follow do nothing once the task is complete.
        final TaskCompletionSource<Boolean> completionSource = new TaskCompletionSource<>();
        PlexsussServiceFactory
                .create(principal)
                .tripCancel(requestModel)
                .enqueue(new Callback<TripCancelResponseModel>() {
                    @Override
                    public void onResponse(Call<TripCancelResponseModel> call, Response<TripCancelResponseModel> response) {

                        Realm realm = null;
                        try {
                            TripCancelResponseModel body = response != null ? response.body() : null;
                            // A null response, a missing body or any code other than OK counts as
                            // failure, and onExecuteFinished turns that into the generic
                            // internet-or-unknown error dialog.
                            if (body == null || body.code != ResponseCodes.OK) {
                                completionSource.trySetResult(false);
                                return;
                            }

                            // An OK response without a trip still completes true, but no row is
                            // changed and no toast is shown.
                            if (body.trip != null) {
                                realm = Realm.getDefaultInstance();
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realmTrans) {
                                        // If no row with this objectId exists any more, the update
                                        // is skipped without an error.
                                        Trip trip = realmTrans.where(Trip.class)
                                                .equalTo("objectId", mTripObjectId)
                                                .findFirst();
                                        if (trip != null) {
                                            trip.setStatus(body.trip.status);
                                            // server_time is stored as UTC milliseconds through
                                            // DateTimeHelper.
                                            trip.setServerTime(DateTimeHelper.toMillisUtc(body.server_time));
                                        }
                                    }
                                });

                                // Only the two cancelled statuses raise the toast flag; an OK
                                // reply with any other status still succeeds, but quietly.
                                int newTripStatus = body.trip.status;
                                if (newTripStatus == TripStatus.Cancelled_By_System || newTripStatus == TripStatus.Cancelled_By_Passenger) {
                                    mShowSuccessMessage = true;
                                }
                            }

                            completionSource.trySetResult(true);
                        } catch (Throwable e) {
                            // An exception from the Realm lookup or transaction fails the task
                            // with that error instead of setting a result.
                            completionSource.trySetError(ThrowUtils.toException(e));
                        } finally {
                            // This only takes effect if nothing above completed the task;
                            // otherwise it is a no-op. The Realm instance opened for the
                            // transaction is closed on every path.
                            completionSource.trySetResult(false);
                            if (realm != null) {
                                realm.close();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<TripCancelResponseModel> call, Throwable t) {
                        // A network-level failure faults the task, so getResult in
                        // onExecuteFinished returns null.
                        completionSource.trySetError(ThrowUtils.toException(t));
                    }
                });

        return completionSource.getTask();
    }

    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        try {
            if (task.isCancelled())
                return;

            // A false result and a faulted task's null result both reach BoolUtils.isTrue here.
            boolean result = BoolUtils.isTrue(task.getResult());
            if (!result) {
                DialogUtils.showErrorInternetOrUnknown(getActivity());
                return;
            }

            if (mShowSuccessMessage) {
                Toast.makeText(getActivity(), R.string.the_trip_cancelled, Toast.LENGTH_SHORT).show();
            }
        } finally {
            // dismiss runs on every path, including the early return for a cancelled task.
            dismiss();
        }
    }
}
