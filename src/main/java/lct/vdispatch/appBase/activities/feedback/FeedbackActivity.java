/*
 * Lets the user send feedback, optionally tied to a trip. createIntent passes only the trip's
 * object id; onCreate looks the trip and its current driver up in the local Realm and sets the
 * screen title from the result. On submit the text is validated, trip and driver details are
 * copied into a request model, and SubmitDialogFragment sends it through Retrofit, wrapping the
 * callback in a Bolts task. On success the activity shows a thank-you message and finishes. The
 * draft text is kept across recreation through saved instance state.
 */
package lct.vdispatch.appBase.activities.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Task;
import bolts.TaskCompletionSource;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateResponseModel;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.ThrowUtils;
import lct.vdispatch.appBase.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackActivity extends BaseActivity {
    /**
     * A null trip gives an intent with no id, which onCreate treats as plain support feedback.
     */
    public static Intent createIntent(Context context, Trip trip) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        if (trip != null)
            intent.putExtra("trip_id", trip.getObjectId());

        return intent;
    }

    private TextView mTvScreenTitle;
    private EditText mEdFeedback;
    private Trip mTrip;
    private Driver mDriver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mTvScreenTitle = (TextView) findViewById(R.id.tvScreenTitle);
        mEdFeedback = (EditText) findViewById(R.id.edFeedback);

        // Restores the draft saved under "ed_fb" in onSaveInstanceState.
        if (savedInstanceState != null) {
            mEdFeedback.setText(savedInstanceState.getString("ed_fb", null));
        }


        mTrip = null;
        mDriver = null;
        if (getIntent() != null) {
            // 0 is the default for a missing extra and is handled the same as no trip.
            long tripId = getIntent().getLongExtra("trip_id", 0L);

            if (tripId != 0L) {
                // If no stored trip has this id, mTrip stays null and the screen falls back to
                // support mode.
                mTrip = getRealmForView().where(Trip.class).equalTo("objectId", tripId).findFirst();
                if (mTrip != null) {
                    mDriver = mTrip.getCurrentDriver();
                }
            }
        }


        // The title depends on whether the trip was found, not just whether an id was passed.
        if (mTrip != null)
            mTvScreenTitle.setText(R.string.feedback_title_issue_report);
        else
            mTvScreenTitle.setText(R.string.feedback_title_support);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mEdFeedback != null)
            outState.putString("ed_fb", mEdFeedback.getText().toString());
    }

    public void btnSubmit_Clicked(View view) {
        // Trimmed before both checks, so whitespace-only text counts as empty and the
        // 300-character limit applies to the trimmed text; 301 characters are rejected.
        String strFeedback = mEdFeedback.getText().toString().trim();
        if (TextUtils.isEmpty(strFeedback)) {
            Toast.makeText(this, R.string.feedback_content_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (strFeedback.length() > 300) {
            Toast.makeText(this, R.string.feedback_content_so_long, Toast.LENGTH_SHORT).show();
            return;
        }

        // Trip and driver sections stay null when absent, and the request still goes out with just
        // the text.
        FeedbackCreateRequestModel.TripDetails tripDetails = null;
        if (mTrip != null) {
            tripDetails = new FeedbackCreateRequestModel.TripDetails();
            tripDetails.id = mTrip.getId();
            tripDetails.call_no = mTrip.getCallNo();
            tripDetails.status = mTrip.getStatus();
            tripDetails.from = mTrip.getFromAddress();
            tripDetails.to = mTrip.getToAddress();
            tripDetails.rate = mTrip.getRate();
            tripDetails.comments = mTrip.getComment();
            tripDetails.estimate_price = mTrip.getEstimatePrice();
            tripDetails.price = mTrip.getPrice();
            tripDetails.paid = mTrip.getPaidAmount();

            // Each timestamp is optional and is converted from UTC milliseconds only when present.
            Long departureAt = mTrip.getDepartureAt();
            if (departureAt != null)
                tripDetails.departure_at = DateTimeHelper.fromMillisUtc(departureAt);

            Long createdAt = mTrip.getCreatedAt();
            if (createdAt != null)
                tripDetails.created_at = DateTimeHelper.fromMillisUtc(createdAt);
        }

        FeedbackCreateRequestModel.DriverDetails driverDetails = null;
        if (mDriver != null) {
            driverDetails = new FeedbackCreateRequestModel.DriverDetails();
            driverDetails.id = mDriver.getId();
            driverDetails.local_id = mDriver.getLocalId();
            driverDetails.company_name = mDriver.getCompanyName();
            driverDetails.company_baseLic = mDriver.getCompanyBaseLic();
            driverDetails.name = mDriver.getName();
            driverDetails.phone = mDriver.getPhone();
            driverDetails.plate = mDriver.getVehiclePlate();
        }

        FeedbackCreateRequestModel request = new FeedbackCreateRequestModel();
        request.trip = tripDetails;
        request.driver = driverDetails;
        request.text = strFeedback;

        // The dialog fragment performs the request and reports the outcome.
        SubmitDialogFragment.create(request).show(getSupportFragmentManager(), "support-feedback");
    }

    public void btnCallSupport_Clicked(View view) {
        try {
            // Any failure, such as settings being unavailable, is only printed.
            Utils.openPhoneApp(this, UserService.getInstance().getSettings().support_phone, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static class SubmitDialogFragment extends BaseAsyncDialogFragment {

        private FeedbackCreateRequestModel mRequestModel;

        public static SubmitDialogFragment create(FeedbackCreateRequestModel model) {
            SubmitDialogFragment result = new SubmitDialogFragment();
            // Kept in a field; when it is null, executeAsync returns a cancelled task that
            // onExecuteFinished only dismisses.
            result.mRequestModel = model;
            return result;
        }

        @Override
        protected void onExecuteFinished(Task<Boolean> task) {
            // A cancelled task shows no message here and only dismisses the dialog.
            if (task.isCancelled()) {
                dismiss();
                return;
            }

            Activity activity = getActivity();

            // Only a true result, meaning the server replied with the OK code, counts as success;
            // the host activity then closes after the thank-you message.
            if (BoolUtils.isTrue(task.getResult())) {
                Toast.makeText(activity, R.string.feedback_thanks, Toast.LENGTH_LONG).show();

                activity.finish();
            } else {
                DialogUtils.showErrorUnknown(activity);
            }

            // The dialog is dismissed after both success and error.
            dismiss();
        }

        @Override
        protected Task<Boolean> executeAsync() {
            if (mRequestModel == null)
                return Task.cancelled();

            // Bridges the Retrofit callback into a Bolts task; the trySet calls leave the task
            // unchanged once it has already completed.
            final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

            // The request is built for the current user's principal and sent asynchronously.
            PlexsussServiceFactory.create(UserService.getInstance().getCurrentPrincipal(getActivity()))
                    .feedbackCreate(mRequestModel)
                    .enqueue(new Callback<FeedbackCreateResponseModel>() {
                        @Override
                        public void onResponse(Call<FeedbackCreateResponseModel> call, Response<FeedbackCreateResponseModel> response) {
                            try {
                                // A missing response or empty body counts as a plain failure, not
                                // an error.
                                if (response == null || response.body() == null) {
                                    tcs.trySetResult(false);
                                    return;
                                }

                                FeedbackCreateResponseModel responseModel = response.body();
                                // Success requires the response code to equal ResponseCodes.OK;
                                // any other code gives false.
                                tcs.trySetResult(responseModel != null && responseModel.code == ResponseCodes.OK);
                            } catch (Throwable e) {
                                // An exception while reading the response faults the task instead
                                // of escaping the callback.
                                tcs.trySetError(ThrowUtils.toException(e));
                            }
                        }

                        @Override
                        public void onFailure(Call<FeedbackCreateResponseModel> call, Throwable t) {
                            // Network or conversion failures fault the task.
                            tcs.trySetError(ThrowUtils.toException(t));
                        }
                    });

            // Returns at once; the task completes when one of the callbacks fires.
            return tcs.getTask();
        }
    }
}
