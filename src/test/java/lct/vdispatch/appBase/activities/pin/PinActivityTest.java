/*
 * Tests PinActivity both as started by CreditCardsActivity and from a plain intent; enter taps
 * digit buttons by their labels and status reads the step label. withPinAndCard sets the PIN 1234
 * on one screen, stores a card in Realm and returns a fresh screen that asks for that PIN.
 * assertCleared checks the three effects of a wipe: the screen is back at creation, no card is
 * stored, and the "lct.app.activities.pin" preferences hold no PIN.
 */
package lct.vdispatch.appBase.activities.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.payments.creditCards.CreditCardsActivity;
import lct.vdispatch.appBase.dtos.CreditCard;

/**
 * The PIN that guards the card list: created by entering it twice, then entered to pass; wrong
 * entries shake, the tenth wrong one and Forget remove the stored cards and the PIN.
 */
public class PinActivityTest extends AppTestBase {

    @Test
    public void pinIsCreatedTwiceThenEnteredToOpenTheCards() throws Exception {
        signIn("Ann", "2125550101");
        CreditCardsActivity cards = Robolectric.buildActivity(CreditCardsActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(cards).getNextStartedActivityForResult();
        // The PIN screen is built from the same intent the card list used for its request, so the
        // result can later be fed back against it.
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, request.intent).setup().get();
        assertEquals("Create a PIN", status(pin));
        enter(pin, "1234");
        assertEquals("Enter the PIN again", status(pin));
        // The second entry 1243 differs from the first, so the container shakes; entering 1234
        // again then matches and finishes with RESULT_OK.
        enter(pin, "1243");
        assertNotNull(pin.findViewById(R.id.pin_container).getAnimation());
        enter(pin, "1234");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        // With a PIN stored, a new screen from the same intent asks for it instead of creating
        // one; passing it keeps the card list open.
        pin = Robolectric.buildActivity(PinActivity.class, request.intent).setup().get();
        assertEquals("Enter your PIN", status(pin));
        enter(pin, "1234");
        shadowOf(cards).receiveResult(request.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        assertFalse(cards.isFinishing());
    }

    @Test
    public void wrongPinShakesAndTheTenthRemovesTheCardsAndThePin() {
        PinActivity pin = withPinAndCard();
        enter(pin, "0000");
        assertNotNull(pin.findViewById(R.id.pin_container).getAnimation());
        // After one wrong entry, the label shows the 9 tries that are left.
        assertEquals("Enter your PIN (9)", status(pin));
        // Nine more wrong entries make ten in total; the tenth removes the cards and the PIN and
        // shows the toast.
        for (int i = 0; i < 9; i++) enter(pin, "0000");
        assertEquals("Too many wrong PINs. Your saved cards were removed.", ShadowToast.getTextOfLatestToast());
        assertCleared(pin);
    }

    @Test
    public void forgetRemovesTheCardsAndThePinAfterItsConfirm() {
        PinActivity pin = withPinAndCard();
        click(pin, "Forgot PIN?");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // In this confirmation the negative button is the one that goes ahead with forgetting;
        // advance(0) runs the work it posts.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        advance(0);
        assertCleared(pin);
    }

    /**
     * Creates the PIN 1234, stores a card, and opens the PIN screen again to enter it.
     */
    private PinActivity withPinAndCard() {
        Intent intent = new Intent(App.getAppContext(), PinActivity.class);
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, intent).setup().get();
        enter(pin, "1234");
        enter(pin, "1234");
        // The card is written straight into Realm with id 1 and last digits 4242, so that a wipe
        // has something to remove.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            CreditCard card = new CreditCard();
            card.setObjectId(1);
            card.setLast4("4242");
            realm.insert(card);
        });
        // A second screen from the same intent starts in entry mode, because the PIN now exists.
        return Robolectric.buildActivity(PinActivity.class, intent).setup().get();
    }

    private static void assertCleared(PinActivity pin) {
        assertEquals("Create a PIN", status(pin));
        assertEquals(0, Realm.getDefaultInstance().where(CreditCard.class).count());
        assertNull(pin.getSharedPreferences("lct.app.activities.pin", Activity.MODE_PRIVATE).getString("PIN", null));
    }

    private static String status(PinActivity pin) {
        return ((TextView) pin.findViewById(R.id.tvStepStatus)).getText().toString();
    }

    private static void enter(PinActivity pin, String digits) {
        // Each character is clicked through the button whose text is that digit.
        for (char digit : digits.toCharArray()) click(pin, String.valueOf(digit));
    }
}
