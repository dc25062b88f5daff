/*
 * Merges a trip-details server response into the local Realm database in one write transaction. It
 * finds the Trip by server id, or creates one, and copies over the response fields. When the
 * stored status counts as assigned, it replaces the trip's current driver with a new Driver built
 * from the first driver in the response. A new trip is created only while a current user exists.
 * The default Realm instance is opened per call and closed in the finally block even when the
 * transaction throws.
 */
package lct.vdispatch.appBase.busServices;

import io.realm.Realm;

import java.util.ArrayList;

import lct.vdispatch.appBase.busServices.plexsuss.models.DriverResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.DtoUtils;
import lct.vdispatch.appBase.dtos.Trip;

public class AppDataHelper {
    public static void saveTripDetailsResponseModel(TripDetailsResponseModel tripDetailsResponseModel) {
        // A null model or a model without a trip returns before any Realm instance is opened.
        if (tripDetailsResponseModel == null || tripDetailsResponseModel.trip == null) return;
        final TripResponse tripResponse = tripDetailsResponseModel.trip;

        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm db) {
                    // Trips are matched by the server id, so repeated responses for one trip
                    // update the same row.
                    Trip trip = db.where(Trip.class).equalTo("id", tripResponse.id).findFirst();
                    if (trip == null) {
                        UserResponse user = UserService.getInstance().getCurrentUser();
                        // With no signed-in user the transaction body returns early, so nothing is
                        // written and the transaction commits empty.
                        if (user == null) return;
                        trip = DtoUtils.createTrip(user);
                        trip.setId(tripResponse.id);
                        // insert stores a copy without handing back a managed reference, so the
                        // trip is queried again so that the setters below write to the stored
                        // object.
                        db.insert(trip);
                        trip = db.where(Trip.class).equalTo("id", tripResponse.id).findFirst();
                    }
                    // A null field in the response keeps the stored value, so a partial response
                    // does not erase data saved earlier.
                    if (tripResponse.call_no != null) trip.setCallNo(tripResponse.call_no);
                    if (tripResponse.fromAddress != null) trip.setFromAddress(tripResponse.fromAddress);
                    if (tripResponse.fromLat != null) trip.setFromLat(tripResponse.fromLat);
                    if (tripResponse.fromLon != null) trip.setFromLon(tripResponse.fromLon);
                    if (tripResponse.toAddress != null) trip.setToAddress(tripResponse.toAddress);
                    if (tripResponse.toLat != null) trip.setToLat(tripResponse.toLat);
                    if (tripResponse.toLon != null) trip.setToLon(tripResponse.toLon);
                    if (tripResponse.estimate_price != null) trip.setEstimatePrice(tripResponse.estimate_price);

                    // Unlike the other fields, status is copied even when null.
                    trip.setStatus(tripResponse.status);
                    if (tripResponse.cancelable != null) trip.setCancelable(tripResponse.cancelable);
                    if (tripResponse.rate != null) trip.setRate(tripResponse.rate);
                    if (tripResponse.comment != null) trip.setComment(tripResponse.comment);
                    if (tripResponse.price != null) trip.setPrice(tripResponse.price);
                    if (tripResponse.paid_amount != null) trip.setPaidAmount(tripResponse.paid_amount);
                    if (tripResponse.paid_fee != null) trip.setPaidFee(tripResponse.paid_fee);
                    if (tripResponse.paid_fee_percent != null) trip.setPaidFeePercent(tripResponse.paid_fee_percent);
                    if (tripResponse.paid_cc_last4 != null) trip.setPaidCC_Last4(tripResponse.paid_cc_last4);
                    if (tripResponse.paid_cc_brand != null) trip.setPaidCC_Brand(tripResponse.paid_cc_brand);

                    // The check reads the status just written, so a response that moves the trip
                    // out of an assigned status leaves the current driver untouched.
                    if (TripStatus.isAssigned(trip.getStatus())) {
                        ArrayList<DriverResponse> drivers = tripDetailsResponseModel.drivers;
                        if (drivers != null && !drivers.isEmpty()) {
                            // Only the first driver in the list is used; any others are ignored.
                            Driver driver = toDriverDTO(db, trip, drivers.get(0));
                            if (driver != null) {
                                Driver oldDriver = trip.getCurrentDriver();
                                // The old Driver row is deleted, not just unlinked, so each
                                // replacement does not leave an orphan Driver; isValid skips an
                                // object that is already deleted.
                                if (oldDriver != null && oldDriver.isValid()) {
                                    oldDriver.deleteFromRealm();
                                    trip.setCurrentDriver(null);
                                }
                                trip.setCurrentDriver(driver);
                            }
                        }
                    }

                }
            });
        } finally {
            realm.close();
        }
    }

    /**
     * Must run inside a write transaction, because createObject adds a managed Driver to the
     * caller's Realm. A null source returns null without creating anything. Every field is copied
     * as-is, nulls included, unlike the trip merge above.
     */
    private static Driver toDriverDTO(Realm db, Trip owner, DriverResponse source) {
        if (source == null) return null;
        Driver res = db.createObject(Driver.class);

        // Links the driver back to its trip before it is attached as the trip's current driver.
        res.setOwner(owner);
        res.setId(source.id);
        res.setLocalId(source.local_id);
        res.setCompanyName(source.company_name);
        res.setCompanyBaseLic(source.company_baseLic);
        res.setName(source.name);
        res.setAvatar(source.avatar);
        res.setPhone(source.phone);
        res.setVehiclePlate(source.vehicle_plate);
        res.setVehicleName(source.vehicle_name);
        res.setVehicleColor(source.vehicle_color);
        res.setVehicleModel(source.vehicle_model);
        res.setVehicleThumbnail(source.vehicle_thumbnail);
        res.setLat(source.lat);
        res.setLon(source.lon);
        return res;
    }
}
