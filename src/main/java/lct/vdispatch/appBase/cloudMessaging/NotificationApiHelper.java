package lct.vdispatch.appBase.cloudMessaging;

import android.app.NotificationChannel;

/**
 * NotificationChannel references are kept in this class so older runtimes never load it outside
 * the API 26 branch.
 */
final class NotificationApiHelper
{
    /**
     * Guaranteed to be called only when Build.VERSION.SDK_INT >= Build.VERSION_CODES.O.
     * In separate class, to NOT cause exception on lower older API:
     */
    static NotificationChannel createChannel(final String channelId, final CharSequence name, final int importance)
    {
        return new NotificationChannel(channelId, name, importance);
    }

    static void warmUp()
    {
        // Warm up the class:
    }
}
