/*
 * Keeps a trip screen in step with the server by polling trip details and reacting when the stored
 * trip changes. onCreate gets the trip's objectId from saved state or the launch intent, loads the
 * Realm Trip and builds the details request. onStart starts polling through a Handler and attaches
 * an async Realm query whose change listener feeds onTripDetailsChanged. That method closes the
 * screen on end statuses or lets TrackingTripNavigator move to another screen. onStop and
 * onDestroy cancel the call in flight and any queued messages, so polling runs only while started.
 * cancelTrip sends a cancel request and writes the reply into the stored trip.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Arrays;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseLCSActivity;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseTrackingTripActivity extends BaseLCSActivity {

    /**
     * Live async query on the same trip; it is non-null only between onStart and onStop, and the
     * null check in onStart keeps a second listener from being added.
     */
    private RealmResults<Trip> mRealmResults;
    private RealmChangeListener<RealmResults<Trip>> mRealmResultsRealmChangeListener;
    private Trip mTrip;
    /**
     * Set only once the trip is found in onCreate; the cancel transaction uses it to find the row
     * again.
     */
    private Long mTripObjectId;

    /**
     * Created in onStart and set to null in onStop and onDestroy, so it is only usable while the
     * screen is started.
     */
    private Handler mHandler;
    /**
     * Both codes lead to the same new call; the second is posted as the timeout, after
     * mTrackTripTimeoutMillis.
     */
    private final int MSG_START_TRIP_DETAILS_CALL = 1001;
    private final int MSG_CANCEL_AND_START_TRIP_DETAILS_CALL = 1002;
    private Call<TripDetailsResponseModel> mLastTripDetailsTripCall;

    private TripDetailsRequestModel mTripDetailsRequestModel;
    /**
     * Filled from server settings in onCreate; below, a missing or non-positive value falls back
     * to 30000 ms for the timeout and 5000 ms for the interval.
     */
    private int mTrackTripTimeoutMillis;
    private int mTrackTripTimerMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means no id; an id saved across recreation wins over the intent extra.
        long objectId = -1;

        if (savedInstanceState != null) {
            objectId = savedInstanceState.getLong("objectId", -1);
        }

        if (objectId < 0) {
            objectId = getIntent().getLongExtra("objectId", -1);
        }

        if (objectId >= 0) {
            mTrip = getRealmForView().where(Trip.class).equalTo("objectId", objectId).findFirst();
        }

        // With no stored trip or no server id there is nothing to track, so the screen closes
        // before any request is built.
        if (mTrip == null || TextUtils.isEmpty(mTrip.getId())) {
            finish();
            return;
        }

        mTripObjectId = objectId;

        mTripDetailsRequestModel = new TripDetailsRequestModel();
        mTripDetailsRequestModel.init(this);
        mTripDetailsRequestModel.id = mTrip.getId();
        mTripDetailsRequestModel.fields = Arrays.asList("drivers", "trip", "prices", "comment", "rate");

        SettingsResponse settings = UserService.getInstance().getSettings();
        if (settings != null) {
            if (settings.track_trip_timer_millis != null)
                mTrackTripTimerMillis = settings.track_trip_timer_millis;
            if (settings.track_trip_timeout_millis != null)
                mTrackTripTimeoutMillis = settings.track_trip_timeout_millis;
        }

        // Example: a null or 0 timer in settings leaves this field at 0, which becomes 5000 ms
        // here.
        if (mTrackTripTimerMillis <= 0)
            mTrackTripTimerMillis = 5000;
        if (mTrackTripTimeoutMillis <= 0)
            mTrackTripTimeoutMillis = 30000;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mHandler == null) {
            mHandler = new MyHandler();
        }

        // The handler must exist before this call, because startTripDetailsCall posts its timeout
        // message on it.
        startTripDetailsCall();

        if (mRealmResults == null) {
            // findAllAsync returns at once and the listener gets the loaded result later, so the
            // current trip is also passed to onTripDetailsChangedCore right below.
            mRealmResults = getRealmForView().where(Trip.class).equalTo("objectId", mTrip.getObjectId()).findAllAsync();
            mRealmResults.addChangeListener((mRealmResultsRealmChangeListener = new MyRealmChangeListener()));
        }

        if (mTrip != null) {
            onTripDetailsChangedCore(mTrip);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A signed-out user closes the screen here; the first poll in onStart also finishes in
        // that case.
        if (UserService.getInstance().getCurrentUser() == null) {
            finish();
        }

        CloudMessagingHelper.getInstance().registerPushNotification(this);
    }

    @Override
    protected void onStop() {
        // Cancelling the call and clearing both message kinds ends the poll loop, because
        // handleMessage and the callbacks post only while the screen is started.
        stopLastTripDetailsCall();

        if (mHandler != null) {
            mHandler.removeMessages(MSG_START_TRIP_DETAILS_CALL);
            mHandler.removeMessages(MSG_CANCEL_AND_START_TRIP_DETAILS_CALL);
            mHandler = null;
        }

        // Removing the listener keeps storage changes from reaching a stopped screen; the next
        // onStart builds a new query.
        if (mRealmResults != null) {
            mRealmResults.removeChangeListener(mRealmResultsRealmChangeListener);
            mRealmResultsRealmChangeListener = null;
            mRealmResults = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Repeats the onStop cleanup; each step is null-checked, so it does nothing when onStop
        // already ran.
        stopLastTripDetailsCall();

        if (mHandler != null) {
            mHandler.removeMessages(MSG_START_TRIP_DETAILS_CALL);
            mHandler.removeMessages(MSG_CANCEL_AND_START_TRIP_DETAILS_CALL);
            mHandler = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only objectId is saved; onCreate reloads the trip from Realm with it.
        if (mTrip != null)
            outState.putLong("objectId", mTrip.getObjectId());
    }

    /**
     * Returns null once the activity is finishing or destroyed, so callers must handle null.
     */
    protected Trip getTrip() {
        if (isActivityFinishingOrDestroyed())
            return null;

        return mTrip;
    }

    protected Long getTripObjectId() {
        return mTripObjectId;
    }

    private class MyRealmChangeListener implements RealmChangeListener<RealmResults<Trip>> {
        @Override
        public void onChange(RealmResults<Trip> element) {
            if (element != null) {
                // first(mTrip) keeps the previous trip when the result is empty, for example after
                // the row is deleted.
                mTrip = element.first(mTrip);
            }

            onTripDetailsChangedCore(mTrip);
        }
    }

    /**
     * Runs the handler only while started and not finishing, and prints any exception instead of
     * passing it back to the Realm listener or lifecycle caller.
     */
    private void onTripDetailsChangedCore(Trip trip) {
        try {
            if (isActivityStarted() && !isActivityFinishingOrDestroyed()) {
                onTripDetailsChanged(trip);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onTripDetailsChanged(Trip trip) {
        try {
            // trip status codes
            switch (trip.getStatus()) {
                case TripStatus.Completed:
                    onTripCompleteSuccess();
                    break;

                case TripStatus.Not_Found_Passenger:
                    Toast.makeText(this, R.string.tracking_trip_finish_not_found_passenger, Toast.LENGTH_LONG).show();
                    TrackingTripNavigator.getInstance().clearResumeForTrip(this, trip);
                    finish();
                    break;

                case TripStatus.Cancelled_By_System:
                    Toast.makeText(this, R.string.tracking_trip_finish_cancelled_by_system, Toast.LENGTH_LONG).show();
                    TrackingTripNavigator.getInstance().clearResumeForTrip(this, trip);
                    finish();
                    break;

                // A passenger cancel closes the screen with no toast, unlike the system and
                // not-found cases.
                case TripStatus.Cancelled_By_Passenger:
                    TrackingTripNavigator.getInstance().clearResumeForTrip(this, trip);
                    finish();
                    break;

                default:
                    // For any other status the navigator may start a different screen; when it
                    // reports that it did, this one closes.
                    if (TrackingTripNavigator.getInstance().startNextActivity(this, mTrip, false)) {
                        finish();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onTripCompleteSuccess() {
        if (!isActivityStarted() || isFinishing()) {
            return;
        }

        try {
            TrackingTripNavigator.getInstance().clearResumeForTrip(BaseTrackingTripActivity.this, getTrip());
            Toast.makeText(BaseTrackingTripActivity.this, R.string.complete_trip_thanks_message, Toast.LENGTH_LONG).show();

            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The poll interval in milliseconds, for subclasses.
     */
    protected long getUpdateTimerMills() {
        return mTrackTripTimerMillis;
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages that arrive while the screen is not started are dropped.
            if (!isActivityStarted())
                return;

            switch (msg.what) {
                case MSG_START_TRIP_DETAILS_CALL:
                case MSG_CANCEL_AND_START_TRIP_DETAILS_CALL:
                    startTripDetailsCall();
                    break;
            }
        }
    }

    /**
     * Each poll cancels the previous call, clears queued messages, enqueues one request and posts
     * a timeout, so at most one call and one timeout are pending. With the defaults, a reply after
     * 1 s schedules the next poll at 6 s, and that poll removes the old timeout due at 30 s. With
     * no reply in 30 s, the timeout starts a new call, which cancels the old one.
     */
    private void startTripDetailsCall() {
        if (isActivityFinishingOrDestroyed())
            return;

        // Cancelling comes before the checks below, so the old call stops even when no new one
        // starts.
        stopLastTripDetailsCall();


        if (mTripDetailsRequestModel == null || mTrip == null || !isActivityStarted()) {
            return;
        }

        UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return;
        }

        // Clearing both kinds keeps an old timeout from cancelling the new call.
        mHandler.removeMessages(MSG_START_TRIP_DETAILS_CALL);
        mHandler.removeMessages(MSG_CANCEL_AND_START_TRIP_DETAILS_CALL);

        Principal principal = UserService.getInstance().getPrincipal(this, user);
        mLastTripDetailsTripCall = PlexsussServiceFactory.create(principal).tripDetails(mTripDetailsRequestModel);
        mLastTripDetailsTripCall.enqueue(new Callback<TripDetailsResponseModel>() {
            @Override
            public void onResponse(Call<TripDetailsResponseModel> call, Response<TripDetailsResponseModel> response) {
                try {
                    // Only bodies with code OK are stored; other replies are ignored but still
                    // lead to the next poll.
                    if (response != null && response.body() != null && response.body().code == ResponseCodes.OK) {
                        AppDataHelper.saveTripDetailsResponseModel(response.body());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // While the screen is started, the next poll is scheduled
                    // mTrackTripTimerMillis after each reply or failure of a call not cancelled,
                    // for example 5 s with the default.
                    if (isActivityStarted())
                        mHandler.sendEmptyMessageDelayed(MSG_START_TRIP_DETAILS_CALL, mTrackTripTimerMillis);
                }
            }

            @Override
            public void onFailure(Call<TripDetailsResponseModel> call, Throwable t) {
                // A call cancelled for a newer one schedules nothing; the newer one polls on.
                if (isActivityStarted() && !call.isCanceled())
                    mHandler.sendEmptyMessageDelayed(MSG_START_TRIP_DETAILS_CALL, mTrackTripTimerMillis);
            }
        });

        // schedule timeout with cancel&resend behavior
        mHandler.sendEmptyMessageDelayed(MSG_CANCEL_AND_START_TRIP_DETAILS_CALL, mTrackTripTimeoutMillis);
    }

    private void stopLastTripDetailsCall() {
        if (mLastTripDetailsTripCall != null) {
            mLastTripDetailsTripCall.cancel();
            mLastTripDetailsTripCall = null;
        }
    }

    /**
     * Needs a signed-in user and network. If either is missing, the screen closes or an error is
     * shown and no request is sent.
     */
    protected void cancelTrip() {
        UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return;
        }

        if (DialogUtils.showErrorIfInternetNotAvailable(this)) {
            return;
        }

        Principal principal = UserService.getInstance().getPrincipal(this, user);
        TripCancelRequestModel requestModel = new TripCancelRequestModel();
        requestModel.init(this);
        requestModel.id = mTrip.getId();

        PlexsussServiceFactory.create(principal).tripCancel(requestModel).enqueue(new Callback<TripCancelResponseModel>() {
            @Override
            public void onResponse(Call<TripCancelResponseModel> call, Response<TripCancelResponseModel> response) {
                // An empty body, a missing trip or an Unknown status leaves the stored trip
                // unchanged and the screen open, with no message.
                final TripCancelResponseModel responseModel = response != null ? response.body() : null;
                if (responseModel == null || responseModel.trip == null || responseModel.trip.status == TripStatus.Unknown) {
                    return;
                }

                // This Realm instance is opened just for the write and closed in finally.
                Realm realm = Realm.getDefaultInstance();
                try {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            TripResponse trip = responseModel.trip;
                            Trip dto = realm.where(Trip.class).equalTo("objectId", getTripObjectId()).findFirst();
                            dto.setStatus(trip.status);
                            // A null cancelable leaves the stored flag as it was.
                            if (trip.cancelable != null) {
                                dto.setCancelable(trip.cancelable);
                            }
                            dto.setServerTime(DateTimeHelper.toMillisUtc(responseModel.server_time));
                            TrackingTripNavigator.getInstance().clearResumeForTrip(BaseTrackingTripActivity.this, dto);
                        }
                    });
                    // finish runs only after the transaction commits; if the transaction throws,
                    // the exception is printed and the screen stays open.
                    if (!isActivityFinishingOrDestroyed()) {
                        finish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    realm.close();
                }
            }

            @Override
            public void onFailure(Call<TripCancelResponseModel> call, Throwable t) {
                try {
                    // Any failure to reach the server shows a generic error and leaves the stored
                    // trip unchanged.
                    DialogUtils.showErrorUnknown(BaseTrackingTripActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
