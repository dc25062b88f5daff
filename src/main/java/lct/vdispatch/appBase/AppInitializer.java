package lct.vdispatch.appBase;

import android.content.Context;

import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;

/**
 * Sets the app's services going: the Realm configuration with its primary keys, the user store
 * and the push registration. Called from App and from every activity creation, it does the work
 * once for each application instance.
 */
public class AppInitializer {

    /**
     * The application the services were set going for. Keyed on the instance rather than a plain
     * flag, so a new application in the same process (as each test gets) runs the set-up again;
     * DataManager.init and UserService.init still act only on their first call in the process.
     */
    private static Context sInitializedApplication;

    /**
     * @param refreshPushToken true asks Firebase for a new push token, even when the services are
     *                         already going for this application.
     */
    public static synchronized void initialize(Context context, boolean refreshPushToken) {
        // An application's own context may not know its application yet while it is created.
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity. The first call, when the field is still null, and any new
        // application both run the set-up.
        if (sInitializedApplication != application) {
            DataManager.init(application);
            UserService.init(application);
            // Recorded only after both inits have returned, so if either throws, the next call
            // tries again.
            sInitializedApplication = application;
        } else if (!refreshPushToken) {
            // Already set up and no new token asked for, so the push registration is not repeated.
            return;
        }
        // Re-sends a stored token the server has not confirmed, or fetches one if none is stored.
        CloudMessagingHelper.getInstance().registerPushNotification(application, refreshPushToken);
    }
}
