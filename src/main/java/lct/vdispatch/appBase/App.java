package lct.vdispatch.appBase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application. Keeps itself for getAppContext and counts the activities that are started now,
 * so code without an activity can tell whether the app is in the foreground.
 */
public class App extends Application {

    private static App sInstance;

    /**
     * Read from the push service's worker thread, written on the main thread.
     */
    private volatile int mStartedActivities;

    /**
     * The running application; null only before onCreate.
     */
    public static App getAppContext() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so getAppContext already returns this instance for code called
        // from AppInitializer.
        sInstance = this;
        registerActivityLifecycleCallbacks(new StartedActivitiesCounter());
        // Set going here as well as from BaseActivity, so a process started for a push message
        // has its services before any activity exists.
        AppInitializer.initialize(this, false);
    }

    /**
     * True while at least one activity of the app is between onStart and onStop.
     */
    public boolean hasForegroundActivities() {
        // Going from one activity to another, the new one starts before the old one stops, so the
        // count does not drop to 0 between them.
        return mStartedActivities > 0;
    }

    private class StartedActivitiesCounter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            // Starts and stops come in pairs on the main thread, so the count goes back to 0 once
            // every activity is stopped.
            mStartedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStartedActivities--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
