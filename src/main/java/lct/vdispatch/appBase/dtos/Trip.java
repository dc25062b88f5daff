/*
 * Realm-persisted record of one dispatch trip: pickup and drop-off addresses with coordinates,
 * pricing, card payment and prepayment details, status, timestamps and the assigned drivers.
 * Lombok generates the accessors for each annotated field. Realm keys records by objectId and
 * indexes id for lookups. Boxed fields such as Double or Long can hold null for "not set", while
 * primitive fields read as 0 or false until assigned.
 */
package lct.vdispatch.appBase.dtos;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import lombok.Getter;
import lombok.Setter;

public class Trip extends RealmObject {

    /**
     * Must stay equal to the objectId field's name, so that queries referring to the primary key
     * by name keep matching it.
     */
    public static final String OBJECT_ID_FIELD = "objectId";

    /**
     * Used to include in Realm queries
     */
    @PrimaryKey
    @Getter @Setter
    private long objectId;

    /**
     * Trip id
     */
    @Index
    @Getter @Setter
    private String id;

    @Getter @Setter
    private String paymentMethod;

    // Trip points + coordinates
    @Getter @Setter private String fromAddress;
    @Getter @Setter private String fromAddressEdited;
    /**
     * Boxed, so a missing coordinate stays null instead of reading as 0.0.
     */
    @Getter @Setter private Double fromLat;
    @Getter @Setter private Double fromLon;

    @Getter @Setter private String toAddress;
    @Getter @Setter private String toAddressEdited;
    @Getter @Setter private Double toLat;
    @Getter @Setter private Double toLon;

    @Getter @Setter private Integer vehicleTypeId;
    // Free text comment
    @Getter @Setter
    private String comment;

    @Getter @Setter
    private Double estimatePrice;

    @Getter @Setter
    private Double price;

    @Getter @Setter
    private Double paidAmount;

    @Getter @Setter
    private Double paidFee;

    @Getter @Setter
    private Double paidFeePercent;

    @Getter @Setter
    private String paidCC_Last4;
    @Getter @Setter
    private String paidCC_Brand;

    @Getter @Setter
    private Double rate;

    // Time of Departure
    @Getter @Setter
    private Long departureAt;

    @Getter @Setter
    private int status;

    @Getter @Setter
    private Long serverTime;

    @Getter @Setter
    private Long createdAt;

    /**
     * drivers holds a list of linked Driver objects, while currentDriver is a single link that may
     * be null.
     */
    @Getter @Setter
    private RealmList<Driver> drivers;
    @Getter @Setter private Driver currentDriver;



    // ========== Payment fields =================

    @Getter @Setter
    private String app_PaymentID;

    @Getter @Setter
    private long userId;

    @Getter @Setter
    private boolean app_PayDone;

    /**
     * Primitive, so an unset amount reads as 0.0 and cannot be told apart from a real zero.
     */
    @Getter @Setter
    private double app_PayAmountWithFee;
    @Getter @Setter
    private double app_PayFeePercent;
    @Getter @Setter
    private double app_PayFee;

    @Getter @Setter
    private String app_PayByCC_Last4;
    @Getter @Setter
    private String app_PayByCC_Brand;

    @Setter @Getter
    private Long app_PayByCC_ObjectID;

    @Getter @Setter
    private String app_PayCurrencySymbol;

    // Call Number of the trip
    @Getter @Setter private Long callNo;

    @Getter @Setter private int app_Version;

    // Whether the trip can be canceled
    @Setter
    private Boolean cancelable;

    @Getter @Setter
    private String app_PrePaymentID;

    @Setter @Getter
    private double app_PrePaymentAmount;

    @Getter @Setter
    private double app_PrePaymentFeePercent;

    @Getter @Setter
    private String app_PrePaymentCC_Last4;
    @Getter @Setter
    private Long app_PrePaymentCC_ObjectID;

    @Getter @Setter
    private CreditCard app_PrePaymentCreditCard;
    @Getter @Setter
    private CreditCard creditCard;

    /**
     * Returns currentDriver only, without falling back to the drivers list, so the result is null
     * whenever no current driver is set.
     */
    public Driver getCurrentOrPreviousDriver() {
        return getCurrentDriver();
    }

    public Boolean isCancelable() {
        return cancelable;
    }

    /**
     * Realm creates model instances through this public no-argument constructor.
     */
    public Trip() {
        app_PayDone = false;
    }
}
