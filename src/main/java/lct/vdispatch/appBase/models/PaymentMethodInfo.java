package lct.vdispatch.appBase.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;

import lct.vdispatch.appBase.dtos.CreditCard;

/**
 * How a trip is paid: cash, or a saved card. The name is what the server gets as payment_method
 * ("cash", or the card's processor, "stripe"); a card's details are in data under the keys
 * object_ID (Long), card_last_4, customer_token, brand, zip, payment_method (String), exp_month and
 * exp_year (Integer). Serializable, so it travels in intents and saved state.
 */
public class PaymentMethodInfo implements Serializable {

    public String name;
    /**
     * Shown for a card, for example "visa **** 4242"; null for cash.
     */
    public String description;
    /**
     * Starts empty; a cash method leaves it that way.
     */
    public HashMap<String, Object> data = new HashMap<>();

    public static PaymentMethodInfo createCash() {
        PaymentMethodInfo info = new PaymentMethodInfo();
        // No description and no data; cash is recognised by its name alone.
        info.name = "cash";
        return info;
    }

    /**
     * Copies the card's fields, so the result stays usable after the Realm object is gone.
     */
    public static PaymentMethodInfo createCreditCard(CreditCard card) {
        PaymentMethodInfo info = new PaymentMethodInfo();
        info.name = card.getPaymentMethod();
        // For example "visa **** 4242", or "**** 4242" when there is no brand.
        info.description = (TextUtils.isEmpty(card.getBrand()) ? "" : card.getBrand() + " ") + "**** " + card.getLast4();
        // Autoboxed: object_ID becomes a Long and exp_month and exp_year become Integers, so
        // readers have to cast to those types.
        info.data.put("object_ID", card.getObjectId());
        info.data.put("card_last_4", card.getLast4());
        info.data.put("customer_token", card.getCustomerToken());
        info.data.put("brand", card.getBrand());
        info.data.put("zip", card.getZip());
        info.data.put("payment_method", card.getPaymentMethod());
        info.data.put("exp_month", card.getExpMonth());
        info.data.put("exp_year", card.getExpYear());
        return info;
    }
}
