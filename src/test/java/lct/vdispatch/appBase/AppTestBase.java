package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.DispatchServer;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.login.LoginActivity;
import lct.vdispatch.appBase.activities.loginOptions.LoginOptionsActivity;
import lct.vdispatch.appBase.activities.splash.SplashScreen;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateCustomerRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileLoginRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;

/**
 * Runs a test under Robolectric against its own backend stand-in (see TestApp).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected DispatchServer server() {
        return TestApp.sServer;
    }

    /** The backend stand-in's settings, which it sends with each app/start. */
    protected JsonObject serverSettings() throws ReflectiveOperationException {
        // Private field read by reflection. The object returned is the server's own, so changes to
        // it shape later app/start replies.
        Field field = DispatchServer.class.getDeclaredField("mSettings");
        field.setAccessible(true);
        return (JsonObject) field.get(server());
    }

    @After
    public void stopServer() {
        // A new server is started by TestApp for each test; this stops that one.
        TestApp.sServer.stop();
    }

    /**
     * Runs the main looper until the condition holds, moving its clock on 50 ms a turn so delayed
     * work falls due; network replies arrive on other threads and are posted to it.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // A 10 s wall-clock limit. Each turn moves looper time on 50 ms and sleeps 10 ms so
        // network threads can post their replies.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            advance(50);
            // Checked after advancing, so work posted just before this turn has already run.
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /**
     * Moves the main looper's clock on, running what falls due.
     */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The activity that the given one started last, asserted to be of the given class.
     */
    protected static Intent nextStarted(Activity activity, Class<?> expected) {
        // The intent is taken off the list, so a repeat call sees another intent or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A null intent fails the assertion against null instead of throwing NullPointerException.
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Signs a user in through the backend as the login and verification screens do, and keeps the
     * user and the settings in UserService, as after the splash screen.
     */
    protected UserResponse signIn(String name, String phoneNational) throws Exception {
        App app = App.getAppContext();
        UserService users = UserService.getInstance();
        ProfileLoginRequestModel login = new ProfileLoginRequestModel();
        login.init(app);
        login.name = name;
        login.phone_region_code = "US";
        login.phone_dial_code = "+1";
        login.phone_national = phoneNational;
        UserResponse user = PlexsussServiceFactory.create(users.getPrincipal(app, null)).profileLogin(login).execute().body().user;
        // Boolean.TRUE.equals treats a null flag as false.
        if (Boolean.TRUE.equals(user.phone_verify_required)) {
            ProfileUpdateRequestModel update = new ProfileUpdateRequestModel();
            update.init(app);
            update.phone_verify_code = server().lastSmsCode(phoneNational);
            // The update is sent as the user the login just returned.
            user = PlexsussServiceFactory.create(users.getPrincipal(app, user)).profileUpdate(update).execute().body().user;
        }
        users.saveCurrentUser(user);
        AppStartRequestModel start = new AppStartRequestModel();
        start.init(app);
        users.saveAppStartResponse(PlexsussServiceFactory.create(users.getPrincipal(app, user)).appStart(start).execute().body(), false);
        return user;
    }

    /** A customer for a test card, created on the backend for the signed-in user as the card editor does. */
    protected static String createCustomer() throws Exception {
        PaymentCreateCustomerRequestModel request = new PaymentCreateCustomerRequestModel();
        request.init(App.getAppContext());
        request.payment_method = "stripe";
        request.card_token = "tok_visa";
        return PlexsussServiceFactory.create(UserService.getInstance().getCurrentPrincipal(App.getAppContext()))
                .paymentCreateCustomer(request).execute().body().customer_token;
    }

    /** Launches the app and takes the sign-in options' phone button to the login screen. */
    protected static LoginActivity openLogin() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash finishes once it has started the next screen.
        waitFor(splash::isFinishing);
        // The phone button is found as the third child of the Google button's parent, so
        // reordering that layout breaks this.
        Activity options = Robolectric.buildActivity(LoginOptionsActivity.class, nextStarted(splash, LoginOptionsActivity.class)).setup().get();
        ((ViewGroup) options.findViewById(R.id.lyGoogle).getParent()).getChildAt(2).performClick();
        return Robolectric.buildActivity(LoginActivity.class, nextStarted(options, LoginActivity.class)).setup().get();
    }

    /** Logs in on the login screen, answers Yes to the number's confirmation and gives the screen that it starts. */
    protected static Intent logInOnLoginScreen(String name, String phoneNational, Class<?> next) {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.et_name)).setText(name);
        ((EditText) login.findViewById(R.id.etPhoneNumber)).setText(phoneNational);
        login.findViewById(R.id.btnLogin).performClick();
        // The login asks to confirm the number in a dialog before it sends anything.
        confirm();
        // The login request is asynchronous, so this waits until some screen has been started.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return nextStarted(login, next);
    }

    /** Opens the screen that this item of the book screen's action bar menu starts. */
    protected static <T extends Activity> T openFromMenu(int itemId, Class<T> screen) {
        return openFromMenu(Robolectric.buildActivity(BookCabActivity.class).setup(), itemId, screen);
    }

    /** Opens the screen that this item of the given book screen's menu starts. */
    protected static <T extends Activity> T openFromMenu(ActivityController<BookCabActivity> book, int itemId, Class<T> screen) {
        // Drops intents from earlier clicks so nextStarted sees the one this menu item starts.
        shadowOf(book.get()).clearNextStartedActivities();
        shadowOf(book.get()).clickMenuItem(itemId);
        return Robolectric.buildActivity(screen, nextStarted(book.get(), screen)).setup().get();
    }

    /** Presses the positive button of the alert dialog shown last. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The text of the screen's TextView (or EditText) with this id. */
    protected static String text(Activity screen, int id) {
        // The cast fails for a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks the view on the screen that shows this text. */
    protected static void click(Activity activity, String text) {
        // Searches the whole window depth-first and takes the first match.
        View view = find(activity.getWindow().getDecorView(), text);
        // On failure, the text that was sought becomes the assertion message.
        assertNotNull(text, view);
        view.performClick();
    }

    protected static View find(View view, String text) {
        // contentEquals compares characters, so styled text matches its plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
