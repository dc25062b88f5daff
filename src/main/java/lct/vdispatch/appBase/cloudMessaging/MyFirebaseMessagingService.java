/*
 * Receives Firebase push messages and new tokens. Data messages are routed on the T key: no type
 * shows a plain notification from the message key, JD1 parses trip details JSON from D and stores
 * them through AppDataHelper, and MSG shows D as a notification only when no activity is in the
 * foreground. New tokens go to CloudMessagingHelper.storeToken, which persists and reports them.
 */
package lct.vdispatch.appBase.cloudMessaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.GsonFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFCMService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        try
        {
            // Check for data payload:
            Map<String, String> data = remoteMessage.getData();

            // Type values other than JD1 and MSG fall through the switch and are dropped without
            // notice.
            final String messageType = data.get("T");

            if (messageType == null || TextUtils.isEmpty(messageType))
            {
                // Shows a simple notification.
                sendNotification(data.get("message"));
                return;
            }

            switch (messageType)
            {
                case "JD1":
                {
                    final String details = data.get("D");
                    // A missing D value makes Gson return null, which the check below skips.
                    TripDetailsResponseModel model = GsonFactory.create().fromJson(details, TripDetailsResponseModel.class);

                    if (model != null && model.trip != null)
                    {
                        // In the assigned, at-passenger and pickup states a trip without drivers
                        // is dropped, so this path never stores such a trip for those states;
                        // other states, such as Completed, are saved with or without drivers.
                        if ((model.trip.status == TripStatus.Assigned ||
                             model.trip.status == TripStatus.At_Passenger_location ||
                             model.trip.status == TripStatus.Pickup_Passenger) &&
                            (model.drivers == null || model.drivers.size() == 0))
                            // No driver attached to this trip.
                            return;

                        AppDataHelper.saveTripDetailsResponseModel(model);
                    }
                    break;
                }
                case "MSG":
                {
                    if (App.getAppContext().hasForegroundActivities())
                        // App is in the foreground, no notification.
                        return;

                    sendNotification(data.get("D"));
                    break;
                }
            }

        }
        catch (final Throwable ex)
        {
            ex.printStackTrace();
            Log.e(TAG, "onMessageReceived", ex);
        }
    }

    @Override
    public void onNewToken(String token)
    {
        // Firebase calls this when it issues a token; the application context is passed because
        // storeToken reads and writes preferences and may start a network call.
        CloudMessagingHelper.getInstance().storeToken(App.getAppContext(), token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody)
    {
        // Null or empty text shows nothing.
        if (TextUtils.isEmpty(messageBody))
            return;

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
        {
            Log.e(TAG, "NOTIFICATION_SERVICE not available");
            return;
        }

        // Tapping opens BookCabActivity, clearing activities above an existing instance;
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        Intent intent = new Intent(this, BookCabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0 /* Request code */,
                intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Posts to the channel NotificationHelper creates; on API 26 and later the channel's
        // importance governs, while PRIORITY_MAX and the sound take effect on older versions.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NotificationHelper.CHANNEL_ID_DEFAULT)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_Name))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_MAX);

        // The fixed ID 0 means each new message replaces the previous notification rather than
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
