/*
 * Registers the app's single notification channel, the one MyFirebaseMessagingService posts to, on
 * API 26 and later. A static flag turns repeat calls into no-ops once creation succeeds; on older
 * versions it stays false, so each call repeats the version check.
 */
package lct.vdispatch.appBase.cloudMessaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.Collections;

import lct.vdispatch.appBase.R;

/**
 * Notification helper, set up various notification channels:
 */
public class NotificationHelper
{
    public static final String CHANNEL_ID_DEFAULT = "channel_01";

    private static boolean sChannelsCreated;

    public static void createNotificationChannels(final Context context)
    {
        if (sChannelsCreated)
            return;

        try
        {
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null)
            {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // The NotificationChannel constructor is reached only through
                    // NotificationApiHelper inside this version check, keeping that class out of
                    // older runtimes.
                    NotificationApiHelper.warmUp();
                    final int importance = NotificationManager.IMPORTANCE_HIGH;
                    final NotificationChannel channel = NotificationApiHelper.createChannel(CHANNEL_ID_DEFAULT, context.getString(R.string.app_Name), importance);

                    nm.createNotificationChannels(Collections.singletonList(channel));

                    sChannelsCreated = true;
                }
            }
        }
        catch (Throwable e)
        {
            // Failures are only printed; the flag stays false, so the next call tries again.
            e.printStackTrace();
        }
    }
}
