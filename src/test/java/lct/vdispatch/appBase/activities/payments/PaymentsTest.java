/*
 * Walks through the payment flows by building each activity with Robolectric and handing results
 * back by hand. chooseFrom, selection and cardsFor open the choice screen and the card list,
 * editorFor and save fill in the card editor, and returnTo delivers a finished activity's result
 * code and intent to its caller. settings rewrites the stored app-start settings before the screen
 * under test is built. Whether cards are accepted is a static switch on Stripe that addCard and
 * some tests turn on; the @After method turns it off again. Stored cards are read from the default
 * Realm, and deleteOnServer calls the server directly through the service factory.
 */
package lct.vdispatch.appBase.activities.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.stripe.android.Stripe;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import io.realm.Realm;
import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.payments.creditCards.CreditCardsActivity;
import lct.vdispatch.appBase.activities.payments.creditCards.editor.CreditCardEditorActivity;
import lct.vdispatch.appBase.activities.submitTrip.SubmitTripActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentDeleteCustomerRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PaymentMethodInfo;

/**
 * Choosing how to pay, the card list, adding and deleting a card, against the backend stand-in and
 * the Stripe stand-in.
 */
public class PaymentsTest extends AppTestBase {

    @After
    public void declineCardsAgain() {
        // The switch is static, so without this reset an accepting state would carry into the next
        // test; @After also runs when a test fails partway through.
        Stripe.setAcceptCardsForTests(false);
    }

    @Test
    public void cashOrACardChosenGoesBackToTheSubmitScreen() throws Exception {
        signIn("Ann", "2125550101");
        addCard("4242424242424242", null);
        // With no fee percent, tapping a card returns it at once; later tests with a fee must
        // answer a fee dialog first.
        settings(s -> s.cc_fee_percent = null);
        SubmitTripActivity submit = Robolectric.buildActivity(SubmitTripActivity.class,
                SubmitTripActivity.createIntent(App.getAppContext(), new BookCabSessionData())).setup().get();

        SelectPaymentMethodActivity select = chooseFrom(submit);
        click(select, "Cash");
        returnTo(submit, select);
        assertEquals("Cash", text(submit, R.id.tvPaymentMethod));

        select = chooseFrom(submit);
        CreditCardsActivity cards = cardsFor(select);
        ListView list = cards.findViewById(R.id.listView);
        // A null view with position and id 0 picks the first, and here only, stored card.
        list.performItemClick(null, 0, 0);
        // The choice travels up two levels, from the card list to the selection screen and then to
        // the submit screen, each through its own result.
        returnTo(select, cards);
        returnTo(submit, select);
        // The payment label combines the brand with the last four digits, giving "visa **** 4242".
        assertEquals("visa **** 4242", text(submit, R.id.tvPaymentMethod));
    }

    @Test
    public void cashIsGreyedWhenTheSettingsDisableIt() throws Exception {
        signIn("Ann", "2125550101");
        settings(s -> s.cash_disabled = true);
        SelectPaymentMethodActivity select = Robolectric.buildActivity(SelectPaymentMethodActivity.class,
                SelectPaymentMethodActivity.createIntent(App.getAppContext(), true)).setup().get();
        View cash = select.findViewById(R.id.lyCash);
        // With cash_disabled, the cash row stays visible but cannot be clicked and is drawn at
        // half opacity (0.5).
        assertFalse(cash.isClickable());
        assertEquals(0.5f, cash.getAlpha(), 0);
    }

    @Test
    public void addedCardIsListedAfterTheMenuOpenedTheCards() throws Exception {
        signIn("Ann", "2125550101");
        shadowOf(App.getAppContext()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        BookCabActivity book = Robolectric.buildActivity(BookCabActivity.class).setup().get();
        shadowOf(book).clickMenuItem(R.id.menu_payment);
        Intent intent = shadowOf(book).getNextStartedActivity();
        // The menu can start more than one activity, so started intents are skipped until the
        // selection screen's intent comes up.
        while (!intent.getComponent().getClassName().equals(SelectPaymentMethodActivity.class.getName())) {
            intent = shadowOf(book).getNextStartedActivity();
        }
        SelectPaymentMethodActivity select = Robolectric.buildActivity(SelectPaymentMethodActivity.class, intent).setup().get();
        assertEquals("Payment", text(select, R.id.tvScreenTitle));
        click(select, "Cash");
        // Opened from the menu, tapping Cash does not finish the screen, unlike the submit-screen
        // path where the choice is returned at once.
        assertFalse(select.isFinishing());
        CreditCardsActivity cards = cardsFor(select);

        Stripe.setAcceptCardsForTests(true);
        CreditCardEditorActivity editor = editorFor(cards);
        // tvInfo is GONE when postal codes are not enabled; the next test shows it VISIBLE with
        // cc_zip_enabled.
        assertEquals(View.GONE, editor.findViewById(R.id.tvInfo).getVisibility());
        save(editor, "4242424242424242", null);
        // Saving waits on the card call, so the editor finishes asynchronously and the test polls
        // for that.
        waitFor(editor::isFinishing);
        assertEquals("Card saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ListView) cards.findViewById(R.id.listView)).getCount());
        assertEquals("4242", text(row(cards), R.id.tvCardNumber));
        // The stored card has to carry a customer token that begins with "cus_".
        assertTrue(storedCard().getCustomerToken().startsWith("cus_"));
    }

    @Test
    public void postalCodeAskedAndNewCardReturnedInSelection() throws Exception {
        signIn("Ann", "2125550101");
        settings(s -> {
            s.cc_zip_enabled = true;
            s.cc_zip_allow_empty = false;
        });
        CreditCardsActivity cards = cardsFor(selection());
        Stripe.setAcceptCardsForTests(true);
        CreditCardEditorActivity editor = editorFor(cards);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tvInfo).getVisibility());
        // With a postal code required and an empty one not allowed, an empty postal code gives the
        // error toast and the editor stays open for the next try.
        save(editor, "4242424242424242", "");
        assertEquals("The card details are wrong.", ShadowToast.getTextOfLatestToast());

        save(editor, "4242424242424242", "10001");
        waitFor(editor::isFinishing);
        // The editor's result goes back to the card list. Because this list was opened from a
        // selection screen, it asks about the fee and then returns the new card with RESULT_OK,
        // its data holding zip 10001.
        returnTo(cards, editor);
        acceptFee();
        assertEquals(Activity.RESULT_OK, shadowOf(cards).getResultCode());
        assertEquals("10001", SelectPaymentMethodActivity.getPaymentMethod(shadowOf(cards).getResultIntent()).data.get("zip"));
        assertEquals("10001", storedCard().getZip());
    }

    @Test
    public void declinedCardShowsItsMessage() throws Exception {
        signIn("Ann", "2125550101");
        // cardsFor(null) opens the list the way the menu does; the Stripe switch is left off here.
        CreditCardEditorActivity editor = editorFor(cardsFor(null));
        save(editor, "4000000000000002", null);
        waitFor(() -> "The card details are wrong.".equals(message()));
        assertFalse(editor.isFinishing());
        // A declined card must leave nothing in Realm.
        assertEquals(0, Realm.getDefaultInstance().where(CreditCard.class).count());
    }

    @Test
    public void tappedCardOfTheSignedInUserIsReturnedOnceTheFeeIsAccepted() throws Exception {
        signIn("Bob", "2125550102");
        addCard("5555555555554444", null);
        // Bob's card is stored first, then Ann's; the list must show only the card of the
        // signed-in user, so its count is 1.
        signIn("Ann", "2125550101");
        addCard("4242424242424242", null);
        CreditCardsActivity cards = cardsFor(selection());
        ListView list = cards.findViewById(R.id.listView);
        assertEquals(1, list.getCount());

        list.performItemClick(null, 0, 0);
        AlertDialog fee = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Paying by card adds a fee of 3%.", message());
        // Declining the 3% fee with the negative button keeps the list open; advance(0) runs the
        // tasks posted by the click before the check.
        fee.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        advance(0);
        assertFalse(cards.isFinishing());
        list.performItemClick(null, 0, 0);
        // After the second tap the fee is accepted, and the returned method names the card by
        // card_last_4 4242.
        acceptFee();
        PaymentMethodInfo chosen = SelectPaymentMethodActivity.getPaymentMethod(shadowOf(cards).getResultIntent());
        assertEquals("4242", chosen.data.get("card_last_4"));
    }

    @Test
    public void cardWithoutPostalCodeIsRefusedWhenTheSettingsRequireOne() throws Exception {
        signIn("Ann", "2125550101");
        addCard("4242424242424242", null);
        // The card was stored without a postal code before the rule was switched on, so picking it
        // must be refused with a message while the list stays open.
        settings(s -> {
            s.cc_zip_enabled = true;
            s.cc_zip_allow_empty = false;
        });
        CreditCardsActivity cards = cardsFor(selection());
        ((ListView) cards.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertEquals("This card has no postal code. Please add the card again with its postal code.", message());
        assertFalse(cards.isFinishing());
    }

    @Test
    public void cardsCloseWhenTheSettingsDisableThemOrThePinIsNotPassed() throws Exception {
        signIn("Ann", "2125550101");
        CreditCardsActivity cards = Robolectric.buildActivity(CreditCardsActivity.class).setup().get();
        // Building the card list asks for the PIN at once; a cancelled PIN result has to finish
        // the list.
        ShadowActivity.IntentForResult pin = shadowOf(cards).getNextStartedActivityForResult();
        shadowOf(cards).receiveResult(pin.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cards.isFinishing());

        settings(s -> s.cc_disabled = true);
        // With cc_disabled, the list finishes during setup, without the test answering a PIN
        // request.
        assertTrue(Robolectric.buildActivity(CreditCardsActivity.class).setup().get().isFinishing());
    }

    @Test
    public void deletedCardLeavesTheListAndTheServer() throws Exception {
        signIn("Ann", "2125550101");
        addCard("4242424242424242", null);
        // The token is read before the delete, because the Realm row is gone afterwards.
        String token = storedCard().getCustomerToken();
        CreditCardsActivity cards = cardsFor(null);
        delete(cards);
        waitFor(() -> ((ListView) cards.findViewById(R.id.listView)).getCount() == 0);
        assertEquals(0, Realm.getDefaultInstance().where(CreditCard.class).count());
        // Deleting the same customer again on the server gives PAYMENT_ERROR_UNACCEPTED, which
        // shows that the app's delete removed it there.
        assertEquals(ResponseCodes.PAYMENT_ERROR_UNACCEPTED, deleteOnServer(token));
    }

    @Test
    public void cardUnknownToTheServerShowsItsMessageOnDelete() throws Exception {
        signIn("Ann", "2125550101");
        addCard("4242424242424242", null);
        // Removing the customer on the server first makes the app's own delete fail; it must show
        // the wrong-details message and keep the card in the list.
        assertEquals(ResponseCodes.OK, deleteOnServer(storedCard().getCustomerToken()));
        CreditCardsActivity cards = cardsFor(null);
        delete(cards);
        waitFor(() -> "The card details are wrong.".equals(message()));
        assertEquals(1, ((ListView) cards.findViewById(R.id.listView)).getCount());
    }

    /**
     * Changes the settings as the app receives them from app/start.
     */
    private static void settings(Consumer<SettingsResponse> change) {
        // Wraps the current settings in an app-start reply, applies the change and saves it
        // through the same call the app uses for app/start replies.
        AppStartResponseModel start = new AppStartResponseModel();
        start.settings = UserService.getInstance().getSettings();
        change.accept(start.settings);
        UserService.getInstance().saveAppStartResponse(start, false);
    }

    private static SelectPaymentMethodActivity chooseFrom(SubmitTripActivity submit) {
        submit.findViewById(R.id.tvPaymentMethod).performClick();
        // The tap starts the selection screen for result; building it from that intent lets
        // returnTo later match the request.
        Intent intent = shadowOf(submit).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SelectPaymentMethodActivity.class, intent).setup().get();
    }

    private static SelectPaymentMethodActivity selection() {
        return Robolectric.buildActivity(SelectPaymentMethodActivity.class,
                SelectPaymentMethodActivity.createIntent(App.getAppContext(), true)).setup().get();
    }

    /**
     * Opens the card list that the payment screen started (or, without one, as the menu's payment
     * screen does) and passes its PIN.
     */
    private static CreditCardsActivity cardsFor(SelectPaymentMethodActivity select) {
        // Without a selection screen, the list gets a bare intent with no extras.
        Intent intent = new Intent(App.getAppContext(), CreditCardsActivity.class);
        if (select != null) {
            click(select, "Credit card");
            intent = shadowOf(select).getNextStartedActivity();
        }
        CreditCardsActivity cards = Robolectric.buildActivity(CreditCardsActivity.class, intent).setup().get();
        // Every card list first asks for the PIN for result; answering RESULT_OK unlocks it, and
        // PinActivityTest covers the PIN screen itself.
        ShadowActivity.IntentForResult pin = shadowOf(cards).getNextStartedActivityForResult();
        shadowOf(cards).receiveResult(pin.intent, Activity.RESULT_OK, null);
        return cards;
    }

    private static CreditCardEditorActivity editorFor(CreditCardsActivity cards) {
        click(cards, "Add card");
        Intent intent = shadowOf(cards).getNextStartedActivity();
        return Robolectric.buildActivity(CreditCardEditorActivity.class, intent).setup().get();
    }

    private static void addCard(String number, String zip) {
        // Acceptance is on only for this one save, so any later save in the calling test is
        // declined unless that test turns it on itself.
        Stripe.setAcceptCardsForTests(true);
        CreditCardEditorActivity editor = editorFor(cardsFor(null));
        save(editor, number, zip);
        waitFor(editor::isFinishing);
        Stripe.setAcceptCardsForTests(false);
    }

    private static void save(CreditCardEditorActivity editor, String number, String zip) {
        ViewGroup widget = editor.findViewById(R.id.cardInputWidget);
        // The widget's first four children are filled in order: card number, expiry 12/40, CVC
        // 123, postal code. A null entry leaves its field untouched, so a null zip skips the
        // postal code field.
        String[] values = {number, "12/40", "123", zip};
        for (int i = 0; i < 4; i++) {
            if (values[i] != null) ((EditText) widget.getChildAt(i)).setText(values[i]);
        }
        click(editor, "Save");
    }

    private static void delete(CreditCardsActivity cards) {
        row(cards).findViewById(R.id.btnDelete).performClick();
        assertEquals("Remove this card?", message());
        confirm();
        // Runs the tasks posted by the confirm, so the delete request has been started before the
        // caller polls.
        advance(0);
    }

    private static int deleteOnServer(String customerToken) throws Exception {
        PaymentDeleteCustomerRequestModel request = new PaymentDeleteCustomerRequestModel();
        request.init(App.getAppContext());
        request.customer_token = customerToken;
        // Runs the delete request synchronously as the current user and returns only the reply's
        // code.
        return PlexsussServiceFactory.create(UserService.getInstance().getCurrentPrincipal(App.getAppContext()))
                .paymentDeleteCustomer(request).execute().body().code;
    }

    private static void acceptFee() {
        confirm();
        advance(0);
    }

    private static void returnTo(Activity caller, Activity called) {
        assertTrue(called.isFinishing());
        // The called activity's own intent is passed as the request, because Robolectric matches
        // results to the intent that was started for result.
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }

    private static CreditCard storedCard() {
        return Realm.getDefaultInstance().where(CreditCard.class).findFirst();
    }

    private static View row(CreditCardsActivity cards) {
        ListView list = cards.findViewById(R.id.listView);
        // Builds the first row's view straight from the adapter, so its child views can be read or
        // clicked.
        return list.getAdapter().getView(0, null, list);
    }

    private static String message() {
        // Returns null unless the latest dialog is an AlertDialog, so it can be polled while only
        // toasts have been shown.
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) return null;
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Object parent, int id) {
        // Accepts either an activity or a view as the parent of the text view.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
