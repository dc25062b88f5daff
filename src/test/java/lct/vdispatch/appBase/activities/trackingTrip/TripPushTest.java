/*
 * Creates a trip and fetches its details straight from the service without storing them. It then
 * hands the details to MyFirebaseMessagingService as a JD1 push, first with the drivers list
 * emptied and then whole, and checks the Realm store after each push.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import io.realm.Realm;
import lct.vdispatch.appBase.TripTestBase;
import lct.vdispatch.appBase.busServices.GsonFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.cloudMessaging.MyFirebaseMessagingService;
import lct.vdispatch.appBase.dtos.Trip;

/**
 * Trip updates pushed as "JD1" messages, for a trip this device has not stored (booked elsewhere).
 */
public class TripPushTest extends TripTestBase {

    @Test
    public void tripDetailsPushStoresTheTripWithItsDriverButNotWithoutOne() throws Exception {
        mUser = signIn("Pat Rider", "2125550199");
        String id = service().tripCreate(tripRequest("cash")).execute().body().trip.id;
        TripDetailsResponseModel details = service().tripDetails(detailsRequest(id)).execute().body();
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        // A separate copy made by a Gson round trip, so emptying its drivers leaves the fetched
        // details whole for the second push.
        TripDetailsResponseModel withoutDriver = GsonFactory.create().fromJson(json(details), TripDetailsResponseModel.class);
        withoutDriver.drivers = new ArrayList<>();
        messaging.onMessageReceived(push(withoutDriver));
        // Without a driver, the push must store no trip under that id.
        assertNull(Realm.getDefaultInstance().where(Trip.class).equalTo("id", id).findFirst());

        messaging.onMessageReceived(push(details));
        Trip trip = Realm.getDefaultInstance().where(Trip.class).equalTo("id", id).findFirst();
        assertEquals(4, (int) trip.getStatus());
        assertEquals("Times Square", trip.getFromAddress());
        assertEquals("Central Park Zoo", trip.getToAddress());
        assertEquals(6.0, trip.getEstimatePrice(), 0);
        assertEquals("Alex Rivera", trip.getCurrentDriver().getName());
    }

    private static RemoteMessage push(TripDetailsResponseModel details) {
        // The message type goes under T, and the details, as Gson JSON, go under D.
        Map<String, String> data = new HashMap<>();
        data.put("T", "JD1");
        data.put("D", json(details));
        return new RemoteMessage(data);
    }

    private static String json(TripDetailsResponseModel details) {
        // A fresh Gson from GsonFactory each time, the same kind used to read the copy back.
        return GsonFactory.create().toJson(details);
    }
}
