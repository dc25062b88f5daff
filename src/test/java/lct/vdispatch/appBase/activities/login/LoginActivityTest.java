/*
 * Drives the login screen with Robolectric: each test opens it through the base class's openLogin,
 * fills name, email and phone with fill, taps Login, and then checks either the screen that opens
 * and the saved user, or the message shown. login builds on fill and the base class's confirm.
 * dialogMessage reads the text of the most recent dialog and returns null while there is none, so
 * tests can poll it while a server reply is still pending.
 */
package lct.vdispatch.appBase.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void signsInByPhoneAndOpensBookCab() throws Exception {
        // Signing in and then clearing the current user leaves the app signed out, so the login
        // below has to store the user again; the checks at the end show that it did.
        signIn("Ann Lee", "2125550123");
        UserService.getInstance().saveCurrentUser(null);

        LoginActivity login = openLogin();
        login(login, "Ann Lee", "ann@example.com", "2125550123");
        // The field shows the ten digits masked as (212) 555-0123, while the stored user keeps the
        // plain digits 2125550123, as the last assertion shows.
        assertEquals("(212) 555-0123", ((EditText) login.findViewById(R.id.etPhoneNumber)).getText().toString());
        // The next screen opens only after the server replies, so the test polls until an activity
        // has been started instead of checking at once.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        nextStarted(login, BookCabActivity.class);
        UserResponse user = UserService.getInstance().getCurrentUser();
        assertEquals("ann@example.com", user.email);
        assertEquals("2125550123", user.phone_national);
    }

    @Test
    public void showsTheMessageOfEachFailedCheck() {
        LoginActivity login = openLogin();
        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be put back after the offline check; without
        // restoring it, every later case would stop at the internet error.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.error_internet), dialogMessage());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Each row is name, email, phone and the expected toast, and each row fails exactly one
        // check: an empty name, "ann@" as the email, an empty phone, and a one-digit phone. The
        // last two rows show that an empty email is allowed.
        String[][] cases = {
                {"", "", "2125550123", login.getString(R.string.name_empty_error)},
                {"Ann Lee", "ann@", "2125550123", login.getString(R.string.email_wrong)},
                {"Ann Lee", "", "", login.getString(R.string.phone_empty_error)},
                {"Ann Lee", "", "1", login.getString(R.string.phone_wrong)}};
        for (String[] c : cases) {
            fill(login, c[0], c[1], c[2]);
            login.findViewById(R.id.btnLogin).performClick();
            // Each click shows a new toast, so the latest toast belongs to the current row.
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void showsTheWrongPhoneMessageWhenTheServerRejectsThePhone() {
        LoginActivity login = openLogin();
        // The nine digits get past the local checks and the confirmation, so phone_wrong arrives
        // as a dialog after the server reply, not as a toast, and is polled for.
        login(login, "Ann Lee", "", "212555012");
        waitFor(() -> login.getString(R.string.phone_wrong).equals(dialogMessage()));
        assertFalse(UserService.getInstance().isLoggedIn());
    }

    @Test
    public void confirmsANumberThePlatformCannotFormatInGroupsOfThree() throws Exception {
        // With phone_mask_disabled set, the eighteen digits cannot be masked, so the confirmation
        // shows the country code and then groups of three: 212 555 012 345 678 901.
        serverSettings().addProperty("phone_mask_disabled", true);
        LoginActivity login = openLogin();
        fill(login, "Ann Lee", "", "212555012345678901");
        login.findViewById(R.id.btnLogin).performClick();
        // Only the confirmation's content is checked; the dialog is left unanswered, so no login
        // request is sent.
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "(+1) 212 555 012 345 678 901"));
    }

    private static void fill(LoginActivity login, String name, String email, String phone) {
        ((EditText) login.findViewById(R.id.et_name)).setText(name);
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.etPhoneNumber)).setText(phone);
    }

    /** Fills the form, taps Login and answers Yes to the phone number's confirmation. */
    private static void login(LoginActivity login, String name, String email, String phone) {
        fill(login, name, email, phone);
        login.findViewById(R.id.btnLogin).performClick();
        // Answers the phone confirmation; without it the form would never be sent.
        confirm();
    }

    /**
     * Returns null when no dialog has been shown or it has no android.R.id.message view, so the
     * method can be polled inside waitFor before a dialog appears.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
