package lct.vdispatch.appBase;

import android.content.Intent;

import java.util.Arrays;

import io.realm.Realm;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussService;
import lct.vdispatch.appBase.busServices.plexsuss.models.AddressDetails;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.DtoUtils;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

/**
 * Books trips through the backend and stores them as the submit screen does.
 */
public abstract class TripTestBase extends AppTestBase {

    /**
     * Set by bookTrip before any backend call; service() signs every request as this user, so it
     * must hold the booking user first.
     */
    protected UserResponse mUser;

    protected PlexussService service() {
        // Built anew on every call from whatever mUser holds at that moment, so a changed mUser
        // takes effect on the next request.
        return PlexsussServiceFactory.create(UserService.getInstance().getPrincipal(App.getAppContext(), mUser));
    }

    /** Signs in and books a trip now, Times Square to Central Park Zoo, paid by a saved card or in cash. */
    protected long bookTrip(boolean byCard) throws Exception {
        return bookTrip(signIn("Pat Rider", "2125550199"), byCard);
    }

    /** Books that trip for this signed-in user and stores it as the submit screen does. */
    protected long bookTrip(UserResponse user, boolean byCard) throws Exception {
        mUser = user;
        CreditCard card = byCard ? saveCard() : null;
        TripCreateRequestModel request = tripRequest(card != null ? "stripe" : "cash");
        Trip trip = DtoUtils.createTrip(mUser, request);
        Realm realm = Realm.getDefaultInstance();
        // The trip is stored locally before the backend is asked, as the submit screen does. Its
        // backend id and call number are only known after the create call, so they are written in
        // a second transaction.
        realm.executeTransaction(db -> db.insert(trip));
        TripCreateResponseModel.TripResponse created = service().tripCreate(request).execute().body().trip;
        realm.executeTransaction(db -> {
            // insert returns nothing, so the stored row is fetched again by its local objectId to
            // be changed.
            Trip stored = db.where(Trip.class).equalTo("objectId", trip.getObjectId()).findFirst();
            stored.setId(created.id);
            stored.setCallNo(created.call_no);
            if (card != null) stored.setApp_PrePaymentCreditCard(card);
        });
        realm.close();
        // Returns the local objectId, not the backend id; trip() and tripIntent() both expect this
        // key.
        return trip.getObjectId();
    }

    /** A booked trip after the given number of trip/details polls, saved as the tracking screens do. */
    protected long followedTrip(boolean byCard, int polls) throws Exception {
        long objectId = bookTrip(byCard);
        for (int i = 0; i < polls; i++) {
            // Each pass fetches details by the backend id and saves them as a tracking screen
            // would. With polls at 0 the trip stays exactly as booked.
            AppDataHelper.saveTripDetailsResponseModel(service().tripDetails(detailsRequest(trip(objectId).getId())).execute().body());
        }
        return objectId;
    }

    protected static TripCreateRequestModel tripRequest(String paymentMethod) {
        TripCreateRequestModel request = new TripCreateRequestModel();
        request.init(App.getAppContext());
        request.from = place("Times Square", 40.7580, -73.9855);
        request.to = place("Central Park Zoo", 40.7678, -73.9718);
        request.vehicle_type_id = 1;
        request.payment_method = paymentMethod;
        request.estimate_price = 6.0;
        return request;
    }

    /** The request the tracking screens poll with. */
    protected static TripDetailsRequestModel detailsRequest(String id) {
        TripDetailsRequestModel request = new TripDetailsRequestModel();
        request.init(App.getAppContext());
        request.id = id;
        request.fields = Arrays.asList("drivers", "trip", "prices", "comment", "rate");
        return request;
    }

    /** A card saved as the card editor does, with its customer created on the backend. */
    private CreditCard saveCard() throws Exception {
        String token = createCustomer();
        CreditCard card = new CreditCard();
        // The card gets its own local primary key here, so two saved cards never share one.
        card.setObjectId(PrimaryKeyFactory.getInstance().nextKey(CreditCard.class));
        card.setUserId(mUser.id);
        card.setLast4("4242");
        card.setBrand("Visa");
        card.setExpMonth(12);
        card.setExpYear(2030);
        card.setCustomerToken(token);
        card.setPaymentMethod("stripe");
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(db -> db.insert(card));
        // Returns the row read back from Realm rather than the built object, so the trip links to
        // the stored card.
        CreditCard stored = realm.where(CreditCard.class).equalTo("objectId", card.getObjectId()).findFirst();
        realm.close();
        return stored;
    }

    protected static Trip trip(long objectId) {
        // The Realm is left open because a managed object can't be read once the instance it came
        // from is closed.
        return Realm.getDefaultInstance().where(Trip.class).equalTo("objectId", objectId).findFirst();
    }

    /** The intent TrackingTripNavigator starts a tracking screen with. */
    protected static Intent tripIntent(Class<?> screen, long objectId) {
        // The extra carries the local objectId, the same value bookTrip returns.
        return new Intent(App.getAppContext(), screen).putExtra("objectId", objectId);
    }

    private static AddressDetails place(String name, double lat, double lon) {
        AddressDetails a = new AddressDetails();
        a.location = name;
        a.lat = lat;
        a.lon = lon;
        return a;
    }
}
