package lct.vdispatch.appBase.dtos;

import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

/**
 * Builds new, unmanaged Realm objects for the caller to insert.
 */
public class DtoUtils {

    /**
     * A trip of the user with a new objectId, created now. The Rides and History lists and the
     * trip resume look only at trips with userId and createdAt.
     */
    public static Trip createTrip(UserResponse user) {
        Trip trip = new Trip();
        // Keys come from PrimaryKeyFactory for each class. The trip is not in Realm yet; the
        // caller inserts it.
        trip.setObjectId(PrimaryKeyFactory.getInstance().nextKey(Trip.class));
        trip.setUserId(user.id);
        trip.setCreatedAt(DateTimeHelper.millisUtcNow());
        return trip;
    }

    /**
     * As createTrip(user), filled from the booking request: addresses and positions, vehicle type,
     * payment method, estimate, departure time, and the notes (kept as the trip's comment).
     */
    public static Trip createTrip(UserResponse user, TripCreateRequestModel request) {
        Trip trip = createTrip(user);
        // A missing from or to leaves that address and its position as a new Trip has them.
        if (request.from != null) {
            trip.setFromAddress(request.from.location);
            trip.setFromLat(request.from.lat);
            trip.setFromLon(request.from.lon);
        }
        if (request.to != null) {
            trip.setToAddress(request.to.location);
            trip.setToLat(request.to.lat);
            trip.setToLon(request.to.lon);
        }
        trip.setVehicleTypeId(request.vehicle_type_id);
        trip.setPaymentMethod(request.payment_method);
        trip.setEstimatePrice(request.estimate_price);
        // Stored in UTC millis, the same unit as createdAt.
        trip.setDepartureAt(DateTimeHelper.toMillisUtc(request.departure_at));
        // The booking notes become the trip's comment; Trip has no separate notes field.
        trip.setComment(request.notes);
        return trip;
    }
}
