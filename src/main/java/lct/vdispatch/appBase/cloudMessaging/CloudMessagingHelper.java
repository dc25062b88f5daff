/*
 * Obtains the Firebase Cloud Messaging token, keeps it in private shared preferences and reports
 * it to the server in a profile update for the logged-in user. registerPushNotification moves to
 * the main thread; the Impl then either reports a stored token or asks Firebase for one from a
 * pool thread, deleting the old token first on refresh. Every new token, including ones from
 * MyFirebaseMessagingService.onNewToken, passes through storeToken, which persists changes and
 * calls sendTokenToServer. The mIsSent flag and the in-flight call field decide whether a send is
 * still needed or already running.
 */
package lct.vdispatch.appBase.cloudMessaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Firebase cloud messaging APIs helper.
 */
public class CloudMessagingHelper
{
    /**
     * Also the shared preferences file name, so renaming it orphans any stored token.
     */
    private static final String TAG = "FcmHelper";
    private static final String TOKEN_KEY = "token";

    private static final CloudMessagingHelper sInstance = new CloudMessagingHelper();

    /**
     * True only once the server accepted the token that is still stored; token changes, refreshes
     * and cancels reset it so the next trigger sends again.
     */
    private boolean mIsSent = false;
    /**
     * Non-null while a profile update is in flight; sendTokenToServer returns early while it is
     * set, and callbacks act on it only if it still refers to their own call.
     */
    private Call<ProfileUpdateResponseModel> mSendingTokenToServerCall;

    private CloudMessagingHelper()
    {

    }

    public static CloudMessagingHelper getInstance()
    {
        return sInstance;
    }

    private static boolean isGooglePlayServicesAvailable(Context context)
    {
        final GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        return instance.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * A null context falls back to the application context, so callers may pass null.
     */
    private static SharedPreferences getPref(Context context)
    {
        if (context == null)
            context = App.getAppContext();

        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    public String getToken(Context context)
    {
        return getPref(context).getString(TOKEN_KEY, null);
    }

    public void registerPushNotification(Context context)
    {
        this.registerPushNotification(context, false);
    }

    public void registerPushNotification(Context context, boolean refreshToken)
    {
        // Calls from other threads are posted to the main looper, so the Impl starts on the main
        // thread when entered here.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            registerPushNotificationImpl(context, refreshToken);
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    registerPushNotificationImpl(context, refreshToken);
                }
            });
        }
    }

    public void registerPushNotificationImpl(Context context, boolean refreshToken)
    {
        NotificationHelper.createNotificationChannels(context);

        try
        {
            if (context == null)
                context = App.getAppContext();

            if (!isGooglePlayServicesAvailable(context))
                return;

            // A refresh cancels any pending send, clears mIsSent and wipes the stored token, so
            // whatever token Firebase returns next is treated as changed.
            if (refreshToken)
            {
                // Refresh the token immediately:
                markAsNotSentTokenToServer(context);
                storeToken(context, null);
            }
            else
            {
                // A stored token skips Firebase entirely and is only reported; the send does
                // nothing if it already went out or no user is logged in.
                if (!TextUtils.isEmpty(getToken(context)))
                {
                    sendTokenToServer(context);
                    return;
                }
            }

            final Context finalContext = context;

            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (refreshToken) {
                            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    CloudMessagingHelper.this.registerPushNotificationImpl(finalContext);
                                }
                            });
                        } else {
                            registerPushNotificationImpl(finalContext);
                        }
                    }
                    catch (final Throwable ex)
                    {
                        ex.printStackTrace();
                        Log.e(TAG, "registerPushNotificationImpl", ex);
                    }
                }
            });
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the current Firebase token and passes it to storeToken; a failed task or null result
     * is only logged and leaves the stored token untouched.
     */
    private void registerPushNotificationImpl(final Context finalContext) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful() || task.getResult() == null) {
                    Log.e(TAG, "FirebaseMessaging.getInstance().getToken()", task.getException());
                    return;
                }

                final String token = task.getResult();

                // When a token is generated get the new token.
                CloudMessagingHelper.getInstance().storeToken(finalContext, token);
            }
        });
    }

    /**
     * Nulling the call field means a late reply to the cancelled call fails the identity check in
     * its callback and cannot set mIsSent.
     */
    public void markAsNotSentTokenToServer(Context context)
    {
        cancelSendingToken();
        mIsSent = false;
    }

    /**
     * Example: with a stored, an incoming b is committed, resets the sending state and is sent; an
     * incoming a again only retries the send if a never went out.
     */
    void storeToken(final Context context, final String token)
    {
        final SharedPreferences pref = getPref(context);

        if (TextUtils.equals(token, pref.getString(TOKEN_KEY, null)))
        {
            // Token is unchanged. We must still sending the token if it hasn't sent yet:

            if (!mIsSent)
                sendTokenToServer(context);

            return;
        }

        // Always send this token to server.
        // So minimize persistence call while ensure actually sent to server.
        pref.edit().putString(TOKEN_KEY, token).commit();

        // commit writes before returning, so the reply check through getToken already sees this
        // token.
        mIsSent = false;
        markAsNotSentTokenToServer(context);

        // now attempt to send token to server.
        // if not logged in, nothing happens, until user logged in:
        if (!TextUtils.isEmpty(token))
            sendTokenToServer(context);
    }

    /**
     * Posts a ProfileUpdateRequestModel filled by init under the current user's principal; returns
     * without sending while a call is in flight, with no user, when mIsSent is set, or when
     * device_push_token is empty.
     */
    private void sendTokenToServer(final Context context)
    {
        if (mSendingTokenToServerCall != null)
            // Another task is still doing:
            return;

        final UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null)
            // Not logged in.
            return;

        if (mIsSent)
            // Already sent.
            return;

        cancelSendingToken();

        final ProfileUpdateRequestModel model = new ProfileUpdateRequestModel();
        model.init(context);
        if (TextUtils.isEmpty(model.device_push_token))
            // No push token to send.
            return;

        // The call is stored before enqueueing, so overlapping triggers return early and the
        // callbacks can tell whether they belong to the latest call.
        mSendingTokenToServerCall = PlexsussServiceFactory.create(UserService.getInstance().getPrincipal(context, user)).profileUpdate(model);
        mSendingTokenToServerCall.enqueue(new Callback<ProfileUpdateResponseModel>()
        {
            @Override
            public void onResponse(Call<ProfileUpdateResponseModel> call, Response<ProfileUpdateResponseModel> response)
            {
                try
                {
                    final ProfileUpdateResponseModel result = response.body();
                    if (result != null && result.code == ResponseCodes.OK)
                    {
                        UserResponse currentUser = UserService.getInstance().getCurrentUser();

                        if (currentUser != null && currentUser.id == response.body().user.id)
                            // We only save the currently logged in user:
                            UserService.getInstance().saveCurrentUser(currentUser);

                        // Set only by the latest call and only if the token it sent still equals
                        // the stored one; a token changed mid-flight stays marked unsent.
                        if (mSendingTokenToServerCall == call)
                        {
                            if (TextUtils.equals(model.device_push_token, CloudMessagingHelper.this.getToken(context)))
                                mIsSent = true;
                        }
                    }
                    else
                    {
                        if (response.errorBody() != null)
                            Log.e(TAG, response.errorBody().toString());
                    }
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "sendTokenToServer", ex);
                }
                finally
                {
                    // Runs on every outcome but clears the field only while it still holds this
                    // call, so a newer call's reference survives.
                    if (mSendingTokenToServerCall == call)
                        mSendingTokenToServerCall = null;
                }
            }

            @Override
            public void onFailure(Call<ProfileUpdateResponseModel> call, Throwable t)
            {
                if (mSendingTokenToServerCall == call)
                    mSendingTokenToServerCall = null;
            }
        });
    }

    /**
     * Cancels and forgets the in-flight call, so its callbacks no longer match the field and
     * change nothing.
     */
    private void cancelSendingToken()
    {
        // Cancel previous call if it is still during POST'ing the token to server:
        Call<ProfileUpdateResponseModel> prev = mSendingTokenToServerCall;
        if (prev != null)
        {
            prev.cancel();
            mSendingTokenToServerCall = null;
        }
    }
}
