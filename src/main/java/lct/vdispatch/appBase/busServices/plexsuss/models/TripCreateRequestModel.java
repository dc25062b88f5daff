/*
 * Builds a new-trip request from a booking session. populate copies the addresses, vehicle type,
 * counts, notes, price estimate, departure time and payment method, and for card payments also the
 * card details, customer token, fee percent and zip. luggages and passengers are private, so
 * populate is the only way shown to set them.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.utils.Utils;

import org.joda.time.DateTime;

public class TripCreateRequestModel extends RequestModel {

    @SerializedName("from")
    public AddressDetails from;

    @SerializedName("to")
    public AddressDetails to;

    @SerializedName("vehicle_type_id")
    public Integer vehicle_type_id;

    @SerializedName("payment_method")
    public String payment_method;

    @SerializedName("luggages")
    private Integer luggages;

    @SerializedName("passengers")
    private Integer passengers;

    @SerializedName("notes")
    public String notes;

    @SerializedName("estimate_price")
    public Double estimate_price;

    @SerializedName("departure_at")
    public DateTime departure_at;

    @SerializedName("payment_customer_token")
    public String payment_customer_token;

    @SerializedName("payment_id")
    public String payment_id;

    @SerializedName("cc_last4")
    public String cc_last4;

    @SerializedName("cc_exp_month")
    public Integer cc_exp_month;

    @SerializedName("cc_exp_year")
    public Integer cc_exp_year;

    @SerializedName("cc_brand")
    public String cc_brand;

    @SerializedName("payment_fee_percent")
    public Double payment_fee_percent;

    @SerializedName("user_zip")
    public String user_zip;

    public void populate(BookCabSessionData sessionData) {
        // fromPlace is dereferenced without a check, so populate needs a session with a pickup
        // place; toPlace may be null, which leaves to unset.
        from = sessionData.fromPlace.toAddressDetails();
        if (sessionData.toPlace != null) {
            to = sessionData.toPlace.toAddressDetails();
        }
        if (sessionData.vehicleType != null) {
            vehicle_type_id = sessionData.vehicleType.id;
        }
        passengers = sessionData.passengersCount;
        luggages = sessionData.luggageCount;
        notes = sessionData.notes;

        // The estimate is computed for sessionData.vehicleType even when that is null; how a null
        // type is priced is left to calculatePrice.
        estimate_price = sessionData.calculatePrice(sessionData.vehicleType);
        if (sessionData.dateTime != null) {
            departure_at = sessionData.dateTime.toDateTime();
        }
        if (sessionData.paymentMethod != null) {
            payment_method = sessionData.paymentMethod.name;
        }

        // Runs only when the method name set above counts as a card method; it then reads
        // sessionData.paymentMethod.data, so that map must hold the card entries.
        if (Utils.isCreditCardPaymentMethod(payment_method)) {
            HashMap<String, Object> paymentData = sessionData.paymentMethod.data;
            // The casts expect Strings under card_last_4, brand, customer_token and zip, and
            // Integers under exp_month and exp_year. Any other type throws ClassCastException, and
            // a missing key yields null.
            cc_last4 = (String) paymentData.get("card_last_4");
            cc_exp_month = (Integer) paymentData.get("exp_month");
            cc_exp_year = (Integer) paymentData.get("exp_year");
            cc_brand = (String) paymentData.get("brand");
            payment_customer_token = (String) paymentData.get("customer_token");

            payment_fee_percent = sessionData.cc_fee_percent;

            user_zip = (String) paymentData.get("zip");
        }
    }
}
