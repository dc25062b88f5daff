/*
 * Tests the screen that offers the ways to sign in, reached as a new user reaches it: fromSplash
 * starts SplashScreen, waits for it to finish, and builds LoginOptionsActivity from the intent it
 * started. The Google test first answers the sign-in request with a cancel and then with an
 * account. It follows that account into LoginActivity and on to verification, and reads back what
 * the server kept through reflection in serverUserSocial. The other test writes a flag into the
 * server's private settings by reflection before the app starts, so the flag is in place when the
 * screen is built.
 */
package lct.vdispatch.appBase.activities.loginOptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import backend.DispatchServer;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.login.LoginActivity;
import lct.vdispatch.appBase.activities.splash.SplashScreen;
import lct.vdispatch.appBase.activities.verify.VerificationActivity;

public class LoginOptionsActivityTest extends AppTestBase {

    @Test
    public void aGoogleAccountFillsTheLoginAndGoesWithIt() throws Exception {
        LoginOptionsActivity options = fromSplash();
        options.findViewById(R.id.lyGoogle).performClick();
        // The Google row starts a sign-in activity for result; the test checks its action and then
        // delivers the result itself.
        ShadowActivity.IntentForResult signIn = shadowOf(options).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        // A cancelled result with no data has to produce an error dialog mentioning "cancelled";
        // the dialog is dismissed before the second attempt.
        shadowOf(options).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().contains("cancelled"));
        error.dismiss();

        options.findViewById(R.id.lyGoogle).performClick();
        signIn = shadowOf(options).getNextStartedActivityForResult();
        // The result carries the id g-42, the name, the email and the id token id-token-42. The
        // name and email must show up in the login form, and the id, email and token in the
        // server's social fields.
        shadowOf(options).receiveResult(signIn.intent, Activity.RESULT_OK,
                GoogleSignInAccount.createResultIntent("g-42", "Ann Lee", "ann@example.com", "id-token-42"));
        waitFor(() -> shadowOf(options).peekNextStartedActivity() != null);
        // The login screen is built from the intent the options screen started, so it receives
        // whatever the account result put into that intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(options, LoginActivity.class)).setup().get();
        assertEquals("Ann Lee", ((EditText) login.findViewById(R.id.et_name)).getText().toString());
        assertEquals("ann@example.com", ((EditText) login.findViewById(R.id.et_email)).getText().toString());

        ((EditText) login.findViewById(R.id.etPhoneNumber)).setText("2125550123");
        login.findViewById(R.id.btnLogin).performClick();
        confirm();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // After a Google sign-in, confirming the phone leads to VerificationActivity, not to
        // BookCabActivity as in the plain phone login.
        nextStarted(login, VerificationActivity.class);
        JsonObject social = serverUserSocial();
        assertEquals("g-42", social.get("google_user_id").getAsString());
        assertEquals("ann@example.com", social.get("google_user_email").getAsString());
        assertEquals("id-token-42", social.get("google_user_id_token").getAsString());
    }

    @Test
    public void thePhoneButtonOpensTheLoginWithItsBackButtonAndFacebookStaysHidden() throws Exception {
        // mSettings is private on DispatchServer, so setAccessible is needed before the flag can
        // be written into the JsonObject.
        Field settings = DispatchServer.class.getDeclaredField("mSettings");
        settings.setAccessible(true);
        ((JsonObject) settings.get(server())).addProperty("can_login_by_facebook", true);

        LoginOptionsActivity options = fromSplash();
        View google = options.findViewById(R.id.lyGoogle);
        // Even with can_login_by_facebook true, the Facebook row must stay GONE while the Google
        // row is shown.
        assertEquals(View.GONE, options.findViewById(R.id.lyFacebook).getVisibility());
        assertEquals(View.VISIBLE, google.getVisibility());
        ((ViewGroup) google.getParent()).getChildAt(2).performClick();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(options, LoginActivity.class)).setup().get();
        View back = login.findViewById(R.id.btnBack);
        // When the login screen is opened from here it shows its back button, and tapping it
        // finishes the screen.
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(login.isFinishing());
    }

    /** Launches the app, which opens this screen for a new user. */
    private static LoginOptionsActivity fromSplash() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash moves on asynchronously, so the test waits for it to finish before looking
        // for the intent it started.
        waitFor(splash::isFinishing);
        Intent intent = nextStarted(splash, LoginOptionsActivity.class);
        return Robolectric.buildActivity(LoginOptionsActivity.class, intent).setup().get();
    }

    /** The social account fields that the backend stand-in keeps for its only user. */
    private JsonObject serverUserSocial() throws ReflectiveOperationException {
        // The private mUsers list and the private social field of its first entry are both read by
        // reflection; get(0) fails if no user has been registered yet.
        Field users = DispatchServer.class.getDeclaredField("mUsers");
        users.setAccessible(true);
        Object user = ((List<?>) users.get(server())).get(0);
        Field social = user.getClass().getDeclaredField("social");
        social.setAccessible(true);
        return (JsonObject) social.get(user);
    }
}
