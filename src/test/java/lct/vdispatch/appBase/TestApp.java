package lct.vdispatch.appBase;

import java.lang.reflect.Field;

import backend.DispatchServer;
import io.realm.Realm;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.cloudMessaging.NotificationHelper;

/**
 * The application under test: Robolectric creates it for the manifest's App, whose name it takes
 * with "Test" before it. Each test gets a new backend stand-in, an empty Realm, and a new
 * UserService, trip navigator and push helper state (their singletons would otherwise keep the
 * previous test's), before App sets the services going.
 */
public class TestApp extends App {

    static DispatchServer sServer;

    @Override
    public void onCreate() {
        // Port 0 takes any free port. Each app creation, that is each test, gets its own server.
        sServer = DispatchServer.start(0);
        CompanyConfig.BASE_URL_COMPANY = sServer.baseUrl();
        // Clears the in-memory Realms a previous test in this JVM left behind.
        Realm.deleteAllInMemory();
        // As on a device, Retrofit hands its replies to the main thread: it looks for Android once,
        // by the VM's name, when its Platform class loads.
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Initialises Platform now, while the VM name reads Dalvik, through the app's own
            // class loader. Loaded any earlier, it would already have made its choice.
            Class.forName("retrofit2.Platform", true, getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            // Restored in finally so nothing else sees the changed name, even if loading fails.
            System.setProperty("java.vm.name", vmName);
        }
        // A null static leaves the next getInstance to build a fresh UserService.
        reset(UserService.class, null, "sUserService", null);
        // The navigator keeps the trip to resume in memory once read, past the preferences.
        reset(TrackingTripNavigator.class, TrackingTripNavigator.getInstance(), "mPreviousTripObjectIdToResume", null);
        // The push helper's upload state and the created channels belong to a process.
        reset(CloudMessagingHelper.class, CloudMessagingHelper.getInstance(), "mIsSent", false);
        reset(CloudMessagingHelper.class, CloudMessagingHelper.getInstance(), "mSendingTokenToServerCall", null);
        reset(NotificationHelper.class, null, "sChannelsCreated", false);
        // Runs last, so App starts its services only after every reset.
        super.onCreate();
    }

    /**
     * owner is null for a static field. A Boolean value is unboxed into a boolean field.
     */
    private static void reset(Class<?> type, Object owner, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails every test at startup instead of silently keeping stale state.
            throw new AssertionError(e);
        }
    }
}
