/*
 * Tests how the push token reaches the backend and which notifications MyFirebaseMessagingService
 * posts. The token is read from CloudMessagingHelper and compared with the one the server holds
 * for the test phone. It must be sent after sign-in, replaced when the server marks it expired and
 * the splash or book screen starts, sent at once from onNewToken, and carried by the next sign-in
 * when renewed while signed out. A MSG message posts a notification that opens BookCabActivity
 * when no screen is up, but not while one is; a plain message posts even then.
 */
package lct.vdispatch.appBase.cloudMessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.countryPicker.CountryPickerActivity;
import lct.vdispatch.appBase.activities.profile.ProfileScreenActivity;
import lct.vdispatch.appBase.activities.splash.SplashScreen;

/**
 * The push token's way to the backend, and the messages that Firebase hands the app.
 */
public class PushMessagingTest extends AppTestBase {

    private static final String PHONE = "2125550199";

    @Test
    public void startMakesTheChannelAndSendsTheTokenOnceAUserIsSignedIn() throws Exception {
        // Signed in before the start's token fetch has come back, so the sign-in carried no token.
        signIn("Pat Rider", PHONE);
        assertNull(server().pushToken(PHONE));
        // Both the local token and the server's must exist and agree.
        waitFor(() -> token() != null && token().equals(server().pushToken(PHONE)));
        // getNotificationChannel gives null for a channel that was never created.
        assertNotNull(notificationManager().getNotificationChannel(NotificationHelper.CHANNEL_ID_DEFAULT));
    }

    @Test
    public void tokenThatAppStartOrAppUpdateCallsExpiredIsReplaced() throws Exception {
        signIn("Pat Rider", PHONE);
        waitFor(() -> token() != null);
        String first = token();
        // Once the server marks the token expired, starting the splash screen must bring a new,
        // different token that the server then holds.
        server().expirePushToken(first);
        Robolectric.buildActivity(SplashScreen.class).setup();
        waitFor(() -> token() != null && !token().equals(first) && token().equals(server().pushToken(PHONE)));

        String second = token();
        // The same must happen from the second token when the book screen starts.
        server().expirePushToken(second);
        Robolectric.buildActivity(BookCabActivity.class).setup();
        waitFor(() -> token() != null && !token().equals(second) && token().equals(server().pushToken(PHONE)));
    }

    @Test
    public void newTokenIsStoredAndSent() throws Exception {
        signIn("Pat Rider", PHONE);
        // onNewToken is called directly; the token is stored locally at once, checked without a
        // wait, and reaches the server later.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-2");
        assertEquals("token-2", token());
        waitFor(() -> "token-2".equals(server().pushToken(PHONE)));
    }

    @Test
    public void tokenRenewedWhileSignedOutReachesTheBackendWithTheNextSignIn() throws Exception {
        signIn("Pat Rider", PHONE);
        waitFor(() -> token() != null && token().equals(server().pushToken(PHONE)));
        ProfileScreenActivity.performLogout();
        // Renewed while signed out, the token can reach the server only with a later sign-in.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-2");

        logInOnLoginScreen("Pat Rider", PHONE, BookCabActivity.class);
        // Checked without waiting, so the token must travel with the sign-in itself.
        assertEquals("token-2", server().pushToken(PHONE));
    }

    @Test
    public void messagesShowANotificationThatOpensTheBookScreenButChatOnlyWhileTheAppIsAway() throws Exception {
        App app = App.getAppContext();
        // The manifest must declare this service for the MESSAGING_EVENT action, or Firebase would
        // not deliver to it.
        ResolveInfo declared = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), declared.serviceInfo.name);
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager notifications = notificationManager();
        messaging.onMessageReceived(new RemoteMessage(Map.of("T", "MSG", "D", "Your driver is outside")));
        // The notification posted with id 0.
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Your driver is outside", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending its content intent must start BookCabActivity.
        shown.contentIntent.send();
        assertEquals(BookCabActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        notifications.cancelAll();
        // With CountryPickerActivity resumed the app is in front, so the same MSG message must
        // post nothing.
        Robolectric.buildActivity(CountryPickerActivity.class).setup();
        messaging.onMessageReceived(new RemoteMessage(Map.of("T", "MSG", "D", "Your driver is outside")));
        assertEquals(0, shadowOf(notifications).size());
        // A message under the key message, rather than T and D, is shown even then.
        messaging.onMessageReceived(new RemoteMessage(Map.of("message", "Rides are 10% off today")));
        assertEquals("Rides are 10% off today",
                shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static String token() {
        return CloudMessagingHelper.getInstance().getToken(App.getAppContext());
    }

    private static NotificationManager notificationManager() {
        return App.getAppContext().getSystemService(NotificationManager.class);
    }
}
