package lct.vdispatch.appBase.activities.splash;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.activities.loginOptions.LoginOptionsActivity;

/**
 * Starts the app as the launcher does: the activity that the manifest names for MAIN/LAUNCHER,
 * against the backend stand-in. Also the README's start command, which prints the screen that
 * comes up.
 */
public class StartAppTest extends AppTestBase {

    @Test
    public void launcherOpensTheSignInOptionsForANewUser() throws Exception {
        // The launcher intent is limited to this package, so only the app's own MAIN/LAUNCHER
        // entries resolve.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(App.getAppContext().getPackageName());
        List<ResolveInfo> launchers = App.getAppContext().getPackageManager().queryIntentActivities(launch, 0);
        // Takes the first match, and the final assertion checks that it is SplashScreen.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);

        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        waitFor(splash::isFinishing);

        Intent next = nextStarted(splash, LoginOptionsActivity.class);
        Activity screen = Robolectric.buildActivity(LoginOptionsActivity.class, next).setup().get();
        System.out.println("Started " + launcher.getSimpleName() + "; the screen that came up: "
                + screen.getClass().getSimpleName());
        // Asserted after the print, so the line appears even when another activity is the
        // launcher.
        assertEquals(SplashScreen.class, launcher);
    }
}
