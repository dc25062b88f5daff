package lct.vdispatch.appBase;

import java.lang.reflect.Field;

import backend.DispatchServer;
import io.realm.Realm;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;

/**
 * The application under test: Robolectric creates it for the manifest's App, whose name it takes
 * with "Test" before it. Each test gets a new backend stand-in, an empty Realm, and a new
 * UserService and trip navigator state (their singletons would otherwise keep the previous test's
 * preferences), before App sets the services going.
 */
public class TestApp extends App {

    static DispatchServer sServer;

    @Override
    public void onCreate() {
        sServer = DispatchServer.start(0);
        CompanyConfig.BASE_URL_COMPANY = sServer.baseUrl();
        Realm.deleteAllInMemory();
        // As on a device, Retrofit hands its replies to the main thread: it looks for Android once,
        // by the VM's name, when its Platform class loads.
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
        try {
            Field field = UserService.class.getDeclaredField("sUserService");
            field.setAccessible(true);
            field.set(null, null);
            // The navigator keeps the trip to resume in memory once read, past the preferences.
            Field resume = TrackingTripNavigator.class.getDeclaredField("mPreviousTripObjectIdToResume");
            resume.setAccessible(true);
            resume.set(TrackingTripNavigator.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
