/*
 * Tests VerificationActivity opened from the login screen for a new phone. It covers a typed
 * correct code, an empty, short and wrong code each with its own toast, and codes delivered by SMS
 * retriever broadcasts. Every success is checked the same way: BookCabActivity is started and the
 * signed-in user has the test phone.
 */
package lct.vdispatch.appBase.activities.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.busServices.UserService;

public class VerificationActivityTest extends AppTestBase {

    private static final String PHONE = "2125550123";

    @Test
    public void theTypedCodeSignsInAndOpensBookCab() {
        VerificationActivity verify = openFromLogin();
        ((EditText) verify.findViewById(R.id.etCode)).setText(server().lastSmsCode(PHONE));
        verify.findViewById(R.id.btnVerify).performClick();

        assertSignedIn(verify);
    }

    @Test
    public void anEmptyShortOrWrongCodeShowsItsMessage() {
        VerificationActivity verify = openFromLogin();
        String code = server().lastSmsCode(PHONE);
        // The wrong code is six digits other than the real one: 000000, or 111111 if the real code
        // is 000000; 12345 is one digit short.
        String[][] cases = {
                {"", verify.getString(R.string.verify_code_empty_error)},
                {"12345", verify.getString(R.string.verify_code_wrong)},
                {code.equals("000000") ? "111111" : "000000", verify.getString(R.string.update_profile_verify_code_invalid)}};
        for (String[] c : cases) {
            ((EditText) verify.findViewById(R.id.etCode)).setText(c[0]);
            verify.findViewById(R.id.btnVerify).performClick();
            // Each case waits for its own toast before the next code is typed.
            waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        // None of the three codes may sign the user in.
        assertFalse(UserService.getInstance().isLoggedIn());
    }

    @Test
    public void theCodeOfTheRetrievedSmsIsFilledInAndSubmitted() {
        VerificationActivity verify = openFromLogin();
        String code = server().lastSmsCode(PHONE);
        EditText etCode = verify.findViewById(R.id.etCode);
        // Grants the Play services SEND permission so that broadcasts sent from the app context
        // carry it.
        shadowOf(App.getAppContext()).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");

        App.getAppContext().sendBroadcast(sms(CommonStatusCodes.TIMEOUT, null));
        // Two seconds after a TIMEOUT broadcast, the field is still empty.
        advance(2000);
        assertEquals("", etCode.getText().toString());

        // A SUCCESS broadcast whose message holds the code must fill the field and submit it
        // without a click.
        App.getAppContext().sendBroadcast(sms(CommonStatusCodes.SUCCESS, "Your verification code is " + code));
        assertSignedIn(verify);
        assertEquals(code, etCode.getText().toString());
    }

    /** The SMS retriever's broadcast, as Play services sends it. */
    private static Intent sms(int status, String message) {
        // The status is put as a Status parcelable, and the text goes under EXTRA_SMS_MESSAGE.
        return new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
    }

    /** Logs in a new phone on the login screen, which opens this screen for its code. */
    private static VerificationActivity openFromLogin() {
        Intent intent = logInOnLoginScreen("Ann Lee", PHONE, VerificationActivity.class);
        return Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
    }

    private static void assertSignedIn(Activity verify) {
        // peekNextStartedActivity leaves the intent in place, so nextStarted can still check it
        // once some activity has started.
        waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
        nextStarted(verify, BookCabActivity.class);
        assertTrue(UserService.getInstance().isLoggedIn());
        assertEquals(PHONE, UserService.getInstance().getCurrentUser().phone_national);
    }
}
