package lct.vdispatch.appBase.models;

import org.joda.time.LocalDateTime;

import java.io.Serializable;
import java.util.ArrayList;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;
import lct.vdispatch.appBase.utils.IntegerUtils;
import lct.vdispatch.appBase.utils.NumberUtils;
import lct.vdispatch.appBase.utils.Utils;

/**
 * The booking being put together, passed from the booking screen to the submit screen and its
 * dialogs. Serializable, so it travels in intents and saved state. Null fields are not chosen yet.
 */
public class BookCabSessionData implements Serializable {

    public PlaceInfo fromPlace;
    public PlaceInfo toPlace;
    /**
     * One price per vehicle type, for the current from and to; null until estimated.
     */
    public ArrayList<TripEstimateResponseModel.EstimateResult> estimations;
    public VehicleTypeResponse vehicleType;
    /**
     * Read as 1 passenger and 0 luggage while null.
     */
    public Integer passengersCount;
    public Integer luggageCount;
    public String notes;
    /**
     * Pickup time for a scheduled trip; null books now.
     */
    public LocalDateTime dateTime;
    public PaymentMethodInfo paymentMethod;
    /**
     * The card fee in whole percent (3 is 3%), copied from the settings by refresh.
     */
    public Double cc_fee_percent;

    /**
     * Takes the card fee from the settings saved now.
     */
    public void refresh() {
        SettingsResponse settings = UserService.getInstance().getSettings();
        // With no settings saved yet, the fee is cleared, so paying by card adds nothing.
        cc_fee_percent = settings != null ? settings.cc_fee_percent : null;
    }

    /**
     * The estimate for the type, plus the type's price for each passenger after the first and for
     * each luggage, rounded to cents. Null when there is no type or no estimate for it.
     */
    public Double calculatePrice(VehicleTypeResponse type) {
        if (type == null || estimations == null) {
            return null;
        }
        for (TripEstimateResponseModel.EstimateResult estimate : estimations) {
            if (estimate.vehicle_type_id == type.id) {
                // Example: estimate 20.00, 3 passengers at 2.50 each after the first, and 2
                // luggage at 1.00 gives 20 + 5 + 2 = 27.00. A null per-unit price counts as 0.
                double price = estimate.price
                        + NumberUtils.valueOf(type.price_per_passenger, 0) * (IntegerUtils.get(passengersCount, 1) - 1)
                        + NumberUtils.valueOf(type.price_per_luggage, 0) * IntegerUtils.get(luggageCount, 0);
                return NumberUtils.round(price, 2);
            }
        }
        // No estimate for this type, for example when the estimates were made for another from or
        // to, gives null.
        return null;
    }

    /**
     * The price with the card fee added when paying by card, each rounded to cents; 0 when there is
     * no price.
     */
    public double calculateFinalPrice(VehicleTypeResponse type) {
        Double price = calculatePrice(type);
        if (price == null) {
            // Returns 0 instead of null so callers can add and format the value without a check; a
            // 0 here means no price.
            return 0;
        }
        double fee = 0;
        if (Utils.isCreditCardPaymentMethod(paymentMethod) && cc_fee_percent != null) {
            // The fee is rounded on its own before it is added, so the total equals the shown
            // price plus the shown fee. Example: 27.00 at 3 gives a fee of 0.81 and a total of
            // 27.81.
            fee = NumberUtils.round(price * cc_fee_percent / 100.0, 2);
        }
        return NumberUtils.round(price + fee, 2);
    }
}
