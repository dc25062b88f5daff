/*
 * Remembers one trip to resume across app launches and picks which tracking screen a trip's status
 * calls for. The stored trip is its local objectId, kept in private SharedPreferences and mirrored
 * in one in-memory field, where -1 means none. resumePreviousTrip reads that id back from Realm
 * and hands the trip to startNextActivity. startNextActivity stores or clears the id depending on
 * status and then starts the screen. onActiveTripIdChanged creates or resets the local trip to
 * Unknown, stores it and resumes it, so the user lands on the waiting screen.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.realm.Realm;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.DtoUtils;
import lct.vdispatch.appBase.dtos.Trip;

public class TrackingTripNavigator {
    /**
     * Created eagerly, so every caller shares the same cached resume id.
     */
    private static final TrackingTripNavigator sInstance = new TrackingTripNavigator();
    private static final String PREF_NAME = "TrackingTripNavigator";
    /**
     * Null means not yet read from preferences, -1 means no trip to resume, and any other value is
     * the stored objectId; storeTripForResume keeps this field and the preference in step.
     */
    private Long mPreviousTripObjectIdToResume;

    private TrackingTripNavigator() {
    }


    public static TrackingTripNavigator getInstance() {
        return sInstance;
    }

    /**
     * Used only when startNextActivity is asked to require a tracking screen.
     */
    private static boolean isTrackingTripActivity(Activity activity) {
        return   (activity instanceof PulseEffectActivity)
                || (activity instanceof TrackDriverActivity)
                || (activity instanceof CompleteTripActivity);

    }

    public boolean resumePreviousTrip(Activity activity) {
        loadPreviousTripObjectIDIfNeed(activity);
        // The load step above guarantees a non-null value here, so unboxing cannot fail.
        if (mPreviousTripObjectIdToResume < 0)
            return false;

        Realm realm = Realm.getDefaultInstance();
        try {
            // Only a trip that still exists locally and has both createdAt and a server id is
            // resumed.
            Trip trip = realm.where(Trip.class)
                    .equalTo("objectId", mPreviousTripObjectIdToResume)
                    .isNotNull("createdAt")
                    .isNotNull("id")
                    .findFirst();
            if (trip != null) {
                // When the trip's screen is already showing, or its status picks no screen, this
                // returns false and the stored id is cleared below.
                if (startNextActivity(activity, trip, false))
                    return true;
            }
            //trip the same as we started or not found.
            storeTripForResume(activity, null);
        } finally {
            realm.close();
        }

        return false;
    }

    /**
     * Returns true only when a new activity was started. Example: an Assigned trip shown from any
     * screen other than TrackDriverActivity is stored for resume and opens TrackDriverActivity.
     */
    public boolean startNextActivity(Activity activity, Trip trip, boolean requireTrackingActivity) {
        if (trip == null || trip.getId() == null) {
            return false;
        }

        Class nextActivityClass = null;

        switch (trip.getStatus()) {
            case TripStatus.Unknown:
            case TripStatus.Scheduling:
            case TripStatus.Dispatching:
            case TripStatus.Assigning:
            case TripStatus.Dispatch_Stopped:
                // Waiting statuses open the pulse screen unless it is already the current one.
                if (!(activity instanceof PulseEffectActivity)) {
                    nextActivityClass = PulseEffectActivity.class;
                }
                break;
            case TripStatus.Assigned:
            case TripStatus.At_Passenger_location:
            case TripStatus.Pickup_Passenger:
                // Stored before navigating so that a later launch returns to this trip.
                storeTripForResume(activity, trip);
                nextActivityClass = TrackDriverActivity.class;
                break;
            case TripStatus.Completed_By_Driver:
                storeTripForResume(activity, trip);
                nextActivityClass = CompleteTripActivity.class;
                break;
            case TripStatus.Not_Found_Passenger:
            case TripStatus.Completed_By_Passenger:
            case TripStatus.Completed:
            case TripStatus.Cancelled_By_System:
            case TripStatus.Cancelled_By_Passenger:
                // Terminal statuses choose no screen; they clear the stored id only when it
                // belongs to this same trip.
                if (mPreviousTripObjectIdToResume != null && trip.getObjectId() == mPreviousTripObjectIdToResume)  {
                    storeTripForResume(activity, null);
                }
                break;

        }

        // This overrides the status choice. Example: a Completed trip with the flag set, shown
        // from a non-tracking screen, still opens PulseEffectActivity.
        if (requireTrackingActivity
                && !(isTrackingTripActivity(activity))) {
            nextActivityClass = PulseEffectActivity.class;
        }

        // Avoids restarting the screen that is already showing.
        if (activity.getClass().equals(nextActivityClass)) {
            return false;
        }

        if (nextActivityClass != null) {
            Intent intent = new Intent(activity, nextActivityClass);
            // The target screen receives the trip's local objectId, not its server id.
            intent.putExtra("objectId", trip.getObjectId());
            activity.startActivity(intent);
            return true;

        }

        return false;
    }

    /**
     * A null trip clears the stored id. A non-null trip replaces it, unless it is already the
     * stored one.
     */
    public void storeTripForResume(Context context, Trip trip) {
        if (trip == null) {
            mPreviousTripObjectIdToResume = -1L;
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                    .remove("objectId")
                    .apply();
            return;
        }

        loadPreviousTripObjectIDIfNeed(context);

        long objectId = trip.getObjectId();
        if (objectId == mPreviousTripObjectIdToResume) {
            return;
        }

        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putLong("objectId", objectId)
                .commit();

        mPreviousTripObjectIdToResume = objectId;
    }

    /**
     * Clears only when the given trip is the one stored, so clearing another trip leaves the
     * resume intact.
     */
    public void clearResumeForTrip(Context context, Trip trip) {
        if (trip == null)
            return;

        loadPreviousTripObjectIDIfNeed(context);

        if (trip.getObjectId() == mPreviousTripObjectIdToResume) {
            storeTripForResume(context, null);
        }
    }

    public boolean isResumePreviousTripNeeded(Context context) {
        loadPreviousTripObjectIDIfNeed(context);
        // True for any stored id of 0 or more.
        return mPreviousTripObjectIdToResume >= 0;
    }

    private void loadPreviousTripObjectIDIfNeed(Context context) {
        // Reads the preference only once; after that the field is the source of truth.
        if (mPreviousTripObjectIdToResume == null) {
            mPreviousTripObjectIdToResume = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getLong("objectId", -1);
        }
    }

    public void onActiveTripIdChanged(final Activity activity, final String activeTripId) {
        Realm realm = null;
        try {
            // A null active id means no trip is active, so the stored id is cleared.
            if (activeTripId == null) {
                storeTripForResume(activity, null);
                return;
            }

            // Closed in finally, on every return.
            realm = Realm.getDefaultInstance();
            Trip trip = realm.where(Trip.class).equalTo("id", activeTripId).findFirst();
            // No local copy exists, so a placeholder is built from the current user; without a
            // user, nothing is stored or resumed.
            if (trip == null) {
                final UserResponse user = UserService.getInstance().getCurrentUser();
                if (user == null) {
                    return;
                }
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Trip trip = DtoUtils.createTrip(user);
                        trip.setId(activeTripId);
                        trip.setStatus(TripStatus.Unknown);
                        realm.insert(trip);
                    }
                });
                // Realm.insert does not return a managed object, so the trip is queried again.
                trip = realm.where(Trip.class).equalTo("id", activeTripId).findFirst();
                if (trip == null) {
                    return;
                }
            } else {
                //reset status of the existing trip to 0 so that it can be resumed
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Trip trip = realm.where(Trip.class).equalTo("id", activeTripId).findFirst();
                        if (trip == null) {
                            return;
                        }
                        trip.setStatus(TripStatus.Unknown);
                        UserResponse currentUser = UserService.getInstance().getCurrentUser();
                        if (currentUser != null) {
                            trip.setUserId(currentUser.id);
                        }
                    }
                });

            }
            // Status is now Unknown either way, so resumePreviousTrip leads to PulseEffectActivity
            // unless that screen is already showing.
            storeTripForResume(activity, trip);
            resumePreviousTrip(activity);
        } catch (Throwable error) {
            // Any failure is only printed, leaving navigation unchanged.
            error.printStackTrace();
        } finally {
            if (realm != null) realm.close();
        }

    }
}
