/*
 * Drives the rating and payment screen for a trip the driver has finished. Each test gets a
 * followed trip from the base class, opens the screen by its Realm objectId, sets stars and a
 * comment, and presses submit. The outcome is read back from the server's trip details rather than
 * from the screen alone. The card case checks that a 3% fee rounded to cents is added to the fare.
 * The refused-card case falls back to cash, and the last case shows two checks that leave the trip
 * at status 8.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.TripTestBase;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentDeleteCustomerRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripResponse;
import lct.vdispatch.appBase.models.PaymentMethodInfo;
import lct.vdispatch.appBase.utils.AppNumberFormats;
import lct.vdispatch.appBase.utils.NumberUtils;

/**
 * Rating and paying once the driver has completed the trip (status 8).
 */
public class CompleteTripTest extends TripTestBase {

    @Test
    public void cardTripIsRatedChargedWithTheFeeAndCompleted() throws Exception {
        long objectId = followedTrip(true, 4);
        CompleteTripActivity screen = start(objectId);
        double price = trip(objectId).getPrice();
        // Worked example: a fare of 25.00 gives a fee of round(0.75, 2) = 0.75 and a total of
        // 25.75; the title and payment line must show these same two figures.
        double fee = NumberUtils.round(price * 0.03, 2);
        double total = NumberUtils.round(price + fee, 2);
        assertEquals("Total fare: " + money(total), text(screen, R.id.tvPriceTitle));
        // The payment line ends with a space after the fee.
        assertEquals("Pay by Visa 4242, card fee " + money(fee) + " ", text(screen, R.id.tvPaymentMethodInfo));

        submit(screen, 4, "Great ride");

        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.complete_trip_thanks_message), ShadowToast.getTextOfLatestToast());
        // The trip is looked up on the server by its server id, so the checks cover what was
        // recorded there, not only local state.
        TripResponse onServer = service().tripDetails(detailsRequest(trip(objectId).getId())).execute().body().trip;
        // Status 10, the rating, the comment and the charged amount, fee and last four digits all
        // come from the single submit.
        assertEquals(10, onServer.status);
        assertEquals(4.0, onServer.rate, 0);
        assertEquals("Great ride", onServer.comment);
        assertEquals(total, onServer.paid_amount, 1e-9);
        assertEquals(fee, onServer.paid_fee, 1e-9);
        assertEquals("4242", onServer.paid_cc_last4);
    }

    @Test
    public void refusedCardAsksForAnotherMethodAndCashCompletes() throws Exception {
        long objectId = followedTrip(true, 4);
        // Deleting the card's customer on the server before the screen opens makes the charge
        // fail, while the card stays on the device.
        PaymentDeleteCustomerRequestModel delete = new PaymentDeleteCustomerRequestModel();
        delete.init(App.getAppContext());
        delete.customer_token = trip(objectId).getApp_PrePaymentCreditCard().getCustomerToken();
        service().paymentDeleteCustomer(delete).execute();
        CompleteTripActivity screen = start(objectId);

        submit(screen, 5, "");
        // The prompt only opens after the charge is refused, so the wait polls until an
        // AlertDialog is actually showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.complete_trip_error_payment_ask_to_change_method),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(50);
        Intent select = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SelectPaymentMethodActivity.class.getName(), select.getComponent().getClassName());
        shadowOf(screen).receiveResult(select, Activity.RESULT_OK, SelectPaymentMethodActivity.buildData(PaymentMethodInfo.createCash()));
        // After the switch to cash the fee is dropped, and the title shows the bare fare.
        assertEquals(screen.getString(R.string.complete_trip_pay_by_cash), text(screen, R.id.tvPaymentMethodInfo));
        assertEquals("Total fare: " + money(trip(objectId).getPrice()), text(screen, R.id.tvPriceTitle));

        advance(2000);
        submit(screen, 5, "");

        waitFor(screen::isFinishing);
        TripResponse onServer = service().tripDetails(detailsRequest(trip(objectId).getId())).execute().body().trip;
        assertEquals(10, onServer.status);
        // No paid amount is recorded on the server for the cash payment.
        assertEquals(null, onServer.paid_amount);
    }

    @Test
    public void tooLongCommentOrAMissingCardStopsTheSubmit() throws Exception {
        long objectId = followedTrip(true, 4);
        CompleteTripActivity screen = start(objectId);

        // A 201-character comment is refused with a toast.
        submit(screen, 3, new String(new char[201]).replace('\0', 'x'));
        assertEquals(screen.getString(R.string.complete_trip_comment_so_long), ShadowToast.getTextOfLatestToast());

        // The card is removed from the device, which takes the trip's link to it.
        Realm.getDefaultInstance().executeTransaction(db -> trip(objectId).getApp_PrePaymentCreditCard().deleteFromRealm());
        // Once the card is gone from Realm, the screen cannot read card details and shows an error
        // toast instead of paying.
        submit(screen, 3, "Fine");
        assertEquals(screen.getString(R.string.complete_trip_error_get_card_details), ShadowToast.getTextOfLatestToast());
        // A second later, the trip is still at status 8 locally and the screen is still open, so
        // nothing was submitted.
        advance(1000);
        assertEquals(8, (int) trip(objectId).getStatus());
        assertFalse(screen.isFinishing());
    }

    private static CompleteTripActivity start(long objectId) {
        return Robolectric.buildActivity(CompleteTripActivity.class,
                tripIntent(CompleteTripActivity.class, objectId)).setup().get();
    }

    /**
     * Sets the rating and comment, then presses submit without waiting; each caller waits for and
     * checks its own outcome.
     */
    private static void submit(CompleteTripActivity screen, int stars, String comment) {
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(stars);
        ((EditText) screen.findViewById(R.id.comment_text)).setText(comment);
        screen.findViewById(R.id.btnSubmit).performClick();
    }

    /**
     * Uses the app's own currency format so the expected text matches the screen's formatting.
     */
    private static String money(double amount) {
        return AppNumberFormats.getCurrencyFormat().format(amount);
    }
}
