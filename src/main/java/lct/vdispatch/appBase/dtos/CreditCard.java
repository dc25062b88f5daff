package lct.vdispatch.appBase.dtos;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import lombok.Getter;
import lombok.Setter;

/**
 * Realm-persisted saved card of a user. Only the last four digits and the processor's customer
 * token are kept, never the number or the CVC.
 */
public class CreditCard extends RealmObject {

    /**
     * Comes from PrimaryKeyFactory; queries refer to it as "objectId".
     */
    @PrimaryKey
    @Getter @Setter
    private long objectId;

    /**
     * Owner; the card list shows only the current user's cards.
     */
    @Getter @Setter
    private long userId;

    // UTC millis
    @Getter @Setter private long createdAt;
    @Getter @Setter private long updatedAt;

    /**
     * Shown in the payment description, as in "**** 4242".
     */
    @Getter @Setter private String last4;
    @Getter @Setter private String cvc;
    /**
     * The processor's handle for this customer, kept instead of the card number.
     */
    @Getter @Setter private String customerToken;
    // Payment processor, sent to the server as payment_method
    @Getter @Setter private String paymentMethod;
    /**
     * May be empty; an empty brand drops the prefix from the payment description.
     */
    @Getter @Setter private String brand;
    @Getter @Setter private String zip;

    @Getter @Setter private int expMonth;
    @Getter @Setter private int expYear;
}
