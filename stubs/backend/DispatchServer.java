// Stand-in for the company's dispatch server, the backend behind PlexussService (POST
// api/v2/psg/...): a small HTTP server on localhost that keeps its users, trips, cards and
// feedback in memory, with its seed data (settings, fares, drivers, masking numbers, scheduled
// jobs) in the classpath resource backend/dispatch-data.json. Dispatch is a plain simulation:
// each trip/details call moves an open trip one step.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.joda.time.format.ISODateTimeFormat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispatchServer {
    private static final String API = "/api/v2/psg/";
    /** A 1x1 PNG, served for every driver avatar and vehicle thumbnail. */
    private static final byte[] PNG_1X1 = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private static final String[] SOCIAL_FIELDS = {"google_user_id", "google_user_id_token", "google_user_email",
            "facebook_user_id", "facebook_user_access_token", "facebook_user_email"};
    private static final long SCHEDULE_AHEAD_MILLIS = 15 * 60 * 1000L;
    private static final double NEAR_MILES = 10;
    private static final int LOGINS_PER_MINUTE = 10;

    /** The app's TripStatus values. */
    private static final int SCHEDULING = 1, DISPATCHING = 2, ASSIGNED = 4, AT_PASSENGER_LOCATION = 5,
            NOT_FOUND_PASSENGER = 6, PICKUP_PASSENGER = 7, COMPLETED_BY_DRIVER = 8, COMPLETED = 10,
            CANCELLED_BY_SYSTEM = 11, CANCELLED_BY_PASSENGER = 12;

    private final Gson mGson = new Gson();
    private final Random mRandom = new SecureRandom();
    private final HttpServer mServer;
    private final String mBaseUrl;
    private final JsonObject mSettings;
    private final JsonObject mFares;
    private final JsonArray mSeedJobs;
    private final List<String> mMaskingNumbers = new ArrayList<>();
    private final List<Driver> mDrivers = new ArrayList<>();
    private final List<User> mUsers = new ArrayList<>();
    private final List<Trip> mTrips = new ArrayList<>();
    /** customer token -> user id */
    private final Map<String, Long> mCustomers = new HashMap<>();
    private final Map<String, Charge> mCharges = new HashMap<>();
    /** driver's number -> masked number */
    private final Map<String, String> mMaskedNumbers = new HashMap<>();
    private final Map<String, JsonObject> mFeedbacks = new HashMap<>();
    private final Map<String, byte[]> mAvatars = new HashMap<>();
    /** phone_national -> last code sent */
    private final Map<String, String> mSmsCodes = new HashMap<>();
    private final Map<String, List<Long>> mLoginTimes = new HashMap<>();
    /** Push tokens the push service no longer delivers to. */
    private final Set<String> mExpiredPushTokens = new HashSet<>();
    /** endpoint -> requests answered */
    private final Map<String, Integer> mCalls = new HashMap<>();
    private long mSeq;

    private static class User {
        long id;
        String token, name, email, avatar, regionCode, dialCode, national, pushToken, code;
        /** A new phone waiting for its code; it replaces the phone once verified. */
        String pendingRegionCode, pendingDialCode, pendingNational;
        boolean verified;
        final JsonObject social = new JsonObject();
        final List<JsonObject> jobs = new ArrayList<>();
    }

    /** Fields named as the app's TripResponse; transient ones stay on the server. */
    private static class Trip {
        String id, f_address, t_address, comment, paid_cc_brand, paid_cc_last4;
        Long call_no;
        Boolean cancelable;
        Double f_lat, f_lon, t_lat, t_lon, price, estimate_price, rate, paid_fee_percent, paid_fee, paid_amount;
        int status;
        transient long userId;
        transient Long departureAt;
        transient Integer vehicleTypeId;
        transient String notes, paymentMethod;
        transient Driver driver;
    }

    /** Fields named as the app's DriverResponse. */
    private static class Driver {
        String id, local_id, name, phone, avatar, cp_name, cp_baseLic;
        String vehicle_color, vehicle_model, vehicle_plate, vehicle_name, vehicle_thumbnail;
        Double lat, lon;
        Integer vehicle_type_id;
        transient boolean busy;
    }

    private static class Charge {
        long userId;
        String tripId, brand, last4;
        Double amount;
    }

    /**
     * Starts on localhost; port 0 takes a free port.
     */
    public static DispatchServer start(int port) {
        try {
            return new DispatchServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private DispatchServer(int port) throws IOException {
        JsonObject data;
        try (Reader reader = new InputStreamReader(DispatchServer.class.getClassLoader()
                .getResourceAsStream("backend/dispatch-data.json"), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBaseUrl = "http://localhost:" + mServer.getAddress().getPort() + "/";
        mSettings = data.getAsJsonObject("settings");
        mSettings.addProperty("psg_avatar_base_url", mBaseUrl + "files/psg/");
        mSettings.addProperty("drv_avatar_base_url", mBaseUrl + "files/drv/");
        mSettings.addProperty("vehicle_thumbnail_base_url", mBaseUrl + "files/vehicle/");
        mFares = data.getAsJsonObject("fares");
        mSeedJobs = data.getAsJsonArray("scheduled_jobs");
        for (JsonElement e : data.getAsJsonArray("drivers")) mDrivers.add(mGson.fromJson(e, Driver.class));
        for (JsonElement e : data.getAsJsonArray("masking_numbers")) mMaskingNumbers.add(e.getAsString());
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String baseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The last 6-digit code "sent" by SMS to this phone (digits only compared), or null.
     */
    public synchronized String lastSmsCode(String phoneNational) {
        return mSmsCodes.get(digits(phoneNational));
    }

    /**
     * The push token this user's messages go to (digits of the phone compared), or null.
     */
    public synchronized String pushToken(String phoneNational) {
        for (User u : mUsers) {
            if (u.national.equals(digits(phoneNational))) return u.pushToken;
        }
        return null;
    }

    /**
     * The push service reports this token as no longer registered: app/start and app/update tell
     * a device that still sends it.
     */
    public synchronized void expirePushToken(String token) {
        mExpiredPushTokens.add(token);
    }

    /**
     * How many requests this endpoint (say "app/update") has answered.
     */
    public synchronized int calls(String endpoint) {
        return mCalls.getOrDefault(endpoint, 0);
    }

    public static void main(String[] args) {
        DispatchServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Dispatch server stand-in running at " + server.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] bytes = file(path.substring("/files/".length()));
                if (bytes == null) send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                else send(exchange, 200, bytes == PNG_1X1 ? "image/png" : contentType(path), bytes);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            JsonObject reply = path.startsWith(API) ? answer(path.substring(API.length()), exchange.getRequestHeaders(), body) : null;
            if (reply == null) send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            else send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private synchronized JsonObject answer(String endpoint, Headers headers, byte[] body) {
        mCalls.merge(endpoint, 1, Integer::sum);
        try {
            JsonObject req = endpoint.equals("profile/upload-avatar") || body.length == 0 ? new JsonObject()
                    : new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            switch (endpoint) {
                case "app/start": return appStart(headers, req);
                case "profile/login": return login(req);
                case "trip/estimate": return estimate(req);
            }
            User user = caller(headers);
            if (user == null) return reply(1000, null);
            switch (endpoint) {
                case "app/update": return appUpdate(user, req);
                case "profile/update": return profileUpdate(user, req);
                case "profile/upload-avatar": return uploadAvatar(user, body);
                case "profile/delete": return deleteUser(user);
                case "trip/create": return tripCreate(user, req);
                case "trip/details": return tripDetails(user, req);
                case "trip/cancel": return tripCancel(user, req);
                case "trip/complete": return tripComplete(user, req);
                case "payment/createCustomer": return createCustomer(user, req);
                case "payment/deleteCustomer": return deleteCustomer(user, req);
                case "payment/createCharge": return createCharge(user, req);
                case "payment/captureCharge": return captureCharge(user, req);
                case "phoneMasking/create": return phoneMasking(req);
                case "feedback/create": return feedback(user, req);
                case "vnsSchedule/activeList": return vnsList(user);
                case "vnsSchedule/go": return vnsGo(user, req);
                default: return null;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return reply(1003, "Invalid fields: " + e.getMessage());
        }
    }

    // region endpoints

    private JsonObject appStart(Headers headers, JsonObject req) {
        User user = caller(headers);
        JsonObject r = reply(headers.getFirst("access_token") != null && user == null ? 1000 : 1, null);
        r.add("settings", settings(req));
        if (user != null) r.add("user", userJson(user, false));
        return r;
    }

    private JsonObject appUpdate(User user, JsonObject req) {
        JsonObject r = reply(1, null);
        Double lat = dbl(req, "device_lat"), lon = dbl(req, "device_lon");
        Integer type = integer(req, "vehicle_type_id");
        JsonArray near = new JsonArray();
        for (Driver d : mDrivers) {
            if (lat != null && lon != null && !d.busy && (type == null || type.equals(d.vehicle_type_id))
                    && miles(lat, lon, d.lat, d.lon) <= NEAR_MILES) near.add(mGson.toJsonTree(d));
        }
        r.add("drivers", near);
        r.add("settings", settings(req));
        Trip active = null;
        for (Trip t : mTrips) {
            if (t.userId == user.id && isOpen(promoteIfDue(t))) active = t;
        }
        r.addProperty("hasActiveTripId", active != null);
        if (active != null) r.addProperty("activeTripId", active.id);
        return r;
    }

    private JsonObject login(JsonObject req) {
        String national = digits(str(req, "phone_national")), dial = str(req, "phone_dial_code");
        if (national.length() != 10) return reply(2003, "Invalid phone number");
        long now = System.currentTimeMillis();
        List<Long> times = mLoginTimes.computeIfAbsent(national, k -> new ArrayList<>());
        times.removeIf(t -> now - t > 60000);
        if (times.size() >= LOGINS_PER_MINUTE) return reply(1004, "Too many logins, try again later");
        times.add(now);

        User user = userByPhone(dial, national, null);
        if (user == null) {
            user = new User();
            user.id = ++mSeq;
            user.token = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
            user.regionCode = str(req, "phone_region_code");
            user.dialCode = dial;
            user.national = national;
            for (JsonElement e : mSeedJobs) user.jobs.add(newJob(e.getAsJsonObject()));
            mUsers.add(user);
        }
        if (str(req, "name") != null) user.name = str(req, "name");
        if (str(req, "email") != null) user.email = str(req, "email");
        if (str(req, "device_push_token") != null) user.pushToken = str(req, "device_push_token");
        for (String key : SOCIAL_FIELDS) {
            if (str(req, key) != null) user.social.addProperty(key, str(req, key));
        }
        if (!user.verified) sendCode(user, dial, national);
        return ok("user", userJson(user, false));
    }

    private JsonObject profileUpdate(User user, JsonObject req) {
        String national = digits(str(req, "phone_national")), dial = str(req, "phone_dial_code");
        String region = str(req, "phone_region_code"), code = str(req, "phone_verify_code");
        boolean newPhone = false;
        if (!national.isEmpty()) {
            if (national.length() != 10) return reply(2003, "Invalid phone number");
            newPhone = !samePhone(dial, national, user.dialCode, user.national)
                    && !samePhone(dial, national, user.pendingDialCode, user.pendingNational);
            if (newPhone && userByPhone(dial, national, user) != null) return reply(2001, "Phone number is taken");
        }
        if (code != null && (newPhone || !code.equals(user.code))) return reply(2002, "Wrong verification code");

        if (newPhone) {
            user.pendingRegionCode = region;
            user.pendingDialCode = dial;
            user.pendingNational = national;
            sendCode(user, dial, national);
        } else if (region != null && samePhone(dial, national, user.dialCode, user.national)) {
            user.regionCode = region;
        }
        if (code != null) {
            if (user.pendingNational != null) {
                user.regionCode = user.pendingRegionCode;
                user.dialCode = user.pendingDialCode;
                user.national = user.pendingNational;
                user.pendingRegionCode = user.pendingDialCode = user.pendingNational = null;
            }
            user.verified = true;
            user.code = null;
        }
        if (str(req, "name") != null) user.name = str(req, "name");
        if (str(req, "email") != null) user.email = str(req, "email");
        if (str(req, "device_push_token") != null) user.pushToken = str(req, "device_push_token");
        return ok("user", userJson(user, true));
    }

    private JsonObject uploadAvatar(User user, byte[] body) {
        // The body's first line is the multipart boundary.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int eol = text.indexOf("\r\n");
        if (eol <= 0) return reply(1003, "Expected multipart/form-data");
        for (String part : text.split(Pattern.quote(text.substring(0, eol)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"avatar\"") || !part.endsWith("\r\n")) continue;
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
            String fileName = user.id + "-" + (m.find() ? m.group(1).replaceAll("[^A-Za-z0-9._-]", "_") : "avatar.png");
            mAvatars.remove(user.avatar);
            mAvatars.put(fileName, part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            user.avatar = fileName;
            return ok("user", userJson(user, false));
        }
        return reply(1003, "No \"avatar\" part");
    }

    private JsonObject deleteUser(User user) {
        for (Trip t : mTrips) {
            if (t.userId == user.id && (isOpen(t.status) || t.status == SCHEDULING)) {
                t.status = CANCELLED_BY_SYSTEM;
                t.cancelable = false;
                release(t);
            }
        }
        mAvatars.remove(user.avatar);
        mUsers.remove(user);
        return reply(1, null);
    }

    private JsonObject estimate(JsonObject req) {
        double miles = miles(dbl(req, "from_lat"), dbl(req, "from_lon"), dbl(req, "to_lat"), dbl(req, "to_lon"));
        JsonArray results = new JsonArray();
        if (req.has("vehicle_type_ids")) {
            for (JsonElement id : req.getAsJsonArray("vehicle_type_ids")) {
                Double price = fare(id.getAsInt(), miles);
                if (price == null) continue;
                JsonObject o = new JsonObject();
                o.addProperty("vehicle_type_id", id.getAsInt());
                o.addProperty("price", price);
                results.add(o);
            }
        }
        return ok("results", results);
    }

    private JsonObject tripCreate(User user, JsonObject req) {
        JsonObject from = obj(req, "from");
        if (dbl(from, "lat") == null || dbl(from, "lon") == null) return reply(1003, "Pickup location required");
        String departure = str(req, "departure_at");
        Long departureAt = departure == null ? null
                : ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(departure).getMillis();
        Trip t = newTrip(user, from, obj(req, "to"), integer(req, "vehicle_type_id"), departureAt,
                str(req, "notes"), str(req, "payment_method"), dbl(req, "estimate_price"));
        Charge charge = str(req, "payment_id") == null ? null : mCharges.get(str(req, "payment_id"));
        if (charge != null && charge.userId == user.id) charge.tripId = t.id;
        JsonObject trip = new JsonObject();
        trip.addProperty("id", t.id);
        trip.addProperty("call_no", t.call_no);
        return ok("trip", trip);
    }

    private JsonObject tripDetails(User user, JsonObject req) {
        Trip t = trip(user, str(req, "id"));
        if (t == null) return reply(1002, "Trip not found");
        step(t);
        JsonObject r = tripReply(t);
        JsonArray drivers = new JsonArray();
        if (t.driver != null) drivers.add(mGson.toJsonTree(t.driver));
        r.add("drivers", drivers);
        return r;
    }

    private JsonObject tripCancel(User user, JsonObject req) {
        Trip t = trip(user, str(req, "id"));
        if (t == null) return reply(1002, "Trip not found");
        if (Boolean.TRUE.equals(t.cancelable)) {
            t.status = CANCELLED_BY_PASSENGER;
            t.cancelable = false;
            release(t);
        }
        return tripReply(t);
    }

    private JsonObject tripComplete(User user, JsonObject req) {
        Trip t = trip(user, str(req, "id"));
        if (t == null) return reply(1002, "Trip not found");
        if (t.status != CANCELLED_BY_PASSENGER && t.status != CANCELLED_BY_SYSTEM) {
            t.status = COMPLETED;
            t.cancelable = false;
            release(t);
        }
        if (dbl(req, "rate") != null) t.rate = dbl(req, "rate");
        if (str(req, "comment") != null) t.comment = str(req, "comment");
        return tripReply(t);
    }

    private JsonObject createCustomer(User user, JsonObject req) {
        if (str(req, "card_token") == null || str(req, "card_token").isEmpty()) return reply(2001, "Card was not accepted");
        String token = "cus_" + Long.toHexString(mRandom.nextLong());
        mCustomers.put(token, user.id);
        return ok("customer_token", new JsonPrimitive(token));
    }

    private JsonObject deleteCustomer(User user, JsonObject req) {
        String token = str(req, "customer_token");
        if (!Objects.equals(mCustomers.get(token), user.id)) return reply(2001, "Unknown customer");
        mCustomers.remove(token);
        return reply(1, null);
    }

    private JsonObject createCharge(User user, JsonObject req) {
        if (!Objects.equals(mCustomers.get(str(req, "payment_customer_token")), user.id)) return reply(2001, "Unknown customer");
        Charge charge = new Charge();
        charge.userId = user.id;
        charge.tripId = str(req, "trip_id");
        charge.amount = dbl(req, "amount");
        charge.brand = str(req, "cc_brand");
        charge.last4 = str(req, "cc_last4");
        String paymentId = "ch_" + Long.toHexString(mRandom.nextLong());
        mCharges.put(paymentId, charge);
        JsonObject r = ok("payment_id", new JsonPrimitive(paymentId));
        r.addProperty("expire_time", iso(System.currentTimeMillis() + 7 * 24 * 3600 * 1000L));
        return r;
    }

    private JsonObject captureCharge(User user, JsonObject req) {
        Charge charge = mCharges.get(str(req, "payment_id"));
        if (charge == null || charge.userId != user.id) return reply(2001, "Unknown payment, use another payment method");
        double amount = dbl(req, "amount") != null ? dbl(req, "amount") : charge.amount != null ? charge.amount : 0;
        double fee = dbl(req, "fee") != null ? dbl(req, "fee") : 0;
        Trip t = trip(user, charge.tripId);
        if (t != null) {
            t.paid_amount = amount;
            t.paid_fee = fee;
            t.paid_fee_percent = amount > fee ? round2(fee * 100 / (amount - fee)) : 0.0;
            t.paid_cc_brand = charge.brand;
            t.paid_cc_last4 = charge.last4;
        }
        return reply(1, null);
    }

    private JsonObject phoneMasking(JsonObject req) {
        String to = str(req, "to_number");
        if (to == null || to.isEmpty() || mMaskingNumbers.isEmpty()) return reply(999, "No number to mask");
        return ok("new_to_number", new JsonPrimitive(mMaskedNumbers.computeIfAbsent(to,
                k -> mMaskingNumbers.get(mMaskedNumbers.size() % mMaskingNumbers.size()))));
    }

    private JsonObject feedback(User user, JsonObject req) {
        String id = "F" + (++mSeq);
        req.addProperty("user_id", user.id);
        mFeedbacks.put(id, req);
        return ok("id", new JsonPrimitive(id));
    }

    private JsonObject vnsList(User user) {
        JsonArray data = new JsonArray();
        for (JsonObject job : user.jobs) data.add(job);
        return ok("data", data);
    }

    /**
     * Books the job as a trip leaving now, so app/update reports it as the active trip.
     */
    private JsonObject vnsGo(User user, JsonObject req) {
        for (Iterator<JsonObject> it = user.jobs.iterator(); it.hasNext(); ) {
            JsonObject job = it.next();
            if (!job.get("id").getAsString().equals(str(req, "id"))) continue;
            it.remove();
            newTrip(user, obj(job, "from"), obj(job, "to"), integer(job, "vehicle_type_id"), null,
                    str(req, "note"), "cash", null);
            return reply(1, null);
        }
        return reply(1002, "Job not found");
    }

    // endregion

    // region dispatch

    private Trip newTrip(User user, JsonObject from, JsonObject to, Integer vehicleTypeId, Long departureAt,
                         String notes, String paymentMethod, Double estimatePrice) {
        Trip t = new Trip();
        t.id = "T" + (++mSeq);
        t.call_no = 10001L + mTrips.size();
        t.userId = user.id;
        t.f_address = address(from);
        t.f_lat = dbl(from, "lat");
        t.f_lon = dbl(from, "lon");
        t.t_address = address(to);
        t.t_lat = dbl(to, "lat");
        t.t_lon = dbl(to, "lon");
        t.vehicleTypeId = vehicleTypeId;
        t.departureAt = departureAt;
        t.notes = notes;
        t.paymentMethod = paymentMethod;
        t.estimate_price = estimatePrice != null ? estimatePrice : tripFare(t);
        t.status = departureAt != null && departureAt - System.currentTimeMillis() > SCHEDULE_AHEAD_MILLIS
                ? SCHEDULING : DISPATCHING;
        t.cancelable = true;
        mTrips.add(t);
        return t;
    }

    /**
     * One step: Scheduling (once due) -> Dispatching -> Assigned -> At_Passenger_location ->
     * Pickup_Passenger -> Completed_By_Driver.
     */
    private void step(Trip t) {
        Driver d = t.driver;
        switch (t.status) {
            case SCHEDULING:
                promoteIfDue(t);
                break;
            case DISPATCHING:
                d = freeDriver(t);
                if (d != null) {
                    d.busy = true;
                    d.lat = t.f_lat + 0.005;
                    d.lon = t.f_lon + 0.005;
                    t.driver = d;
                    t.status = ASSIGNED;
                }
                break;
            case ASSIGNED:
                d.lat = t.f_lat;
                d.lon = t.f_lon;
                t.status = AT_PASSENGER_LOCATION;
                break;
            case AT_PASSENGER_LOCATION:
                if (t.t_lat != null && t.t_lon != null) {
                    d.lat = (t.f_lat + t.t_lat) / 2;
                    d.lon = (t.f_lon + t.t_lon) / 2;
                }
                t.status = PICKUP_PASSENGER;
                t.cancelable = false;
                break;
            case PICKUP_PASSENGER:
                if (t.t_lat != null && t.t_lon != null) {
                    d.lat = t.t_lat;
                    d.lon = t.t_lon;
                }
                Double price = tripFare(t);
                t.price = price != null ? price : t.estimate_price;
                t.status = COMPLETED_BY_DRIVER;
                release(t);
                break;
        }
    }

    private int promoteIfDue(Trip t) {
        if (t.status == SCHEDULING && t.departureAt - System.currentTimeMillis() <= SCHEDULE_AHEAD_MILLIS) {
            t.status = DISPATCHING;
        }
        return t.status;
    }

    /**
     * Statuses from Dispatching up to Completed_By_Driver, which the passenger still follows.
     */
    private static boolean isOpen(int status) {
        return status >= DISPATCHING && status <= COMPLETED_BY_DRIVER && status != NOT_FOUND_PASSENGER;
    }

    /**
     * The nearest free driver, one of the trip's vehicle type first.
     */
    private Driver freeDriver(Trip t) {
        Driver best = null;
        for (Driver d : mDrivers) {
            if (d.busy) continue;
            boolean match = Objects.equals(d.vehicle_type_id, t.vehicleTypeId);
            boolean bestMatch = best != null && Objects.equals(best.vehicle_type_id, t.vehicleTypeId);
            if (best == null || (match && !bestMatch) || (match == bestMatch
                    && miles(d.lat, d.lon, t.f_lat, t.f_lon) < miles(best.lat, best.lon, t.f_lat, t.f_lon))) {
                best = d;
            }
        }
        return best;
    }

    private static void release(Trip t) {
        if (t.driver != null) t.driver.busy = false;
    }

    private Double tripFare(Trip t) {
        if (t.vehicleTypeId == null || t.t_lat == null || t.t_lon == null) return null;
        return fare(t.vehicleTypeId, miles(t.f_lat, t.f_lon, t.t_lat, t.t_lon));
    }

    /**
     * base + per_mile * miles from the data, or null for a type without a fare.
     */
    private Double fare(int vehicleTypeId, double miles) {
        JsonObject fare = mFares.getAsJsonObject(String.valueOf(vehicleTypeId));
        if (fare == null) return null;
        return round2(fare.get("base").getAsDouble() + fare.get("per_mile").getAsDouble() * miles);
    }

    // endregion

    // region helpers

    /** The settings, naming the device's push token when the push service has dropped it. */
    private JsonObject settings(JsonObject req) {
        String token = str(req, "device_push_token");
        if (token == null || !mExpiredPushTokens.contains(token)) return mSettings;
        JsonObject settings = mSettings.deepCopy();
        settings.addProperty("device_push_token_expired", token);
        return settings;
    }

    private User caller(Headers headers) {
        String token = headers.getFirst("access_token"), userId = headers.getFirst("user_id");
        for (User u : mUsers) {
            if (u.token.equals(token) && (userId == null || userId.equals(String.valueOf(u.id)))) return u;
        }
        return null;
    }

    private User userByPhone(String dial, String national, User except) {
        for (User u : mUsers) {
            if (u != except && samePhone(dial, national, u.dialCode, u.national)) return u;
        }
        return null;
    }

    private static boolean samePhone(String dial, String national, String otherDial, String otherNational) {
        return national.equals(otherNational) && Objects.equals(dial, otherDial);
    }

    private void sendCode(User user, String dial, String national) {
        user.code = String.format("%06d", mRandom.nextInt(1000000));
        mSmsCodes.put(national, user.code);
        System.out.println("SMS to " + Objects.toString(dial, "") + " " + national
                + ": your verification code is " + user.code);
    }

    /**
     * The user as the app's UserResponse; withPending shows a phone still waiting for its code.
     */
    private static JsonObject userJson(User u, boolean withPending) {
        boolean pending = withPending && u.pendingNational != null;
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("access_token", u.token);
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        o.addProperty("avatar", u.avatar);
        o.addProperty("phone_region_code", pending ? u.pendingRegionCode : u.regionCode);
        o.addProperty("phone_dial_code", pending ? u.pendingDialCode : u.dialCode);
        o.addProperty("phone_national", pending ? u.pendingNational : u.national);
        o.addProperty("phone_verify_required", !u.verified || pending);
        // The app checks a typed code's length only when the reply names a verification hash.
        if (!u.verified || pending) o.addProperty("phone_verify_hashcode", Integer.toHexString(Objects.hash(u.id, u.code)));
        return o;
    }

    private JsonObject newJob(JsonObject seed) {
        JsonObject job = new JsonObject();
        job.addProperty("id", "V" + (++mSeq));
        job.add("from", seed.get("from"));
        job.add("to", seed.get("to"));
        job.addProperty("dos", iso(System.currentTimeMillis() + seed.get("dos_in_minutes").getAsLong() * 60000));
        job.add("vehicle_type_id", seed.get("vehicle_type_id"));
        return job;
    }

    private Trip trip(User user, String id) {
        for (Trip t : mTrips) {
            if (t.id.equals(id) && t.userId == user.id) return t;
        }
        return null;
    }

    private JsonObject tripReply(Trip t) {
        return ok("trip", mGson.toJsonTree(t));
    }

    private synchronized byte[] file(String path) {
        if (path.startsWith("psg/")) return mAvatars.get(path.substring("psg/".length()));
        return path.startsWith("drv/") || path.startsWith("vehicle/") ? PNG_1X1 : null;
    }

    private static String contentType(String path) {
        String type = URLConnection.guessContentTypeFromName(path);
        return type != null ? type : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject r = reply(1, null);
        r.add(key, value);
        return r;
    }

    private static JsonObject reply(int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message != null ? message : code == 1 ? "OK" : code == 1000 ? "Unauthorized" : "Failed");
        r.addProperty("server_time", iso(System.currentTimeMillis()));
        return r;
    }

    /**
     * AddressDetails.toFullAddressString: the non-empty parts joined with ", ".
     */
    private static String address(JsonObject a) {
        StringBuilder sb = new StringBuilder();
        for (String key : new String[]{"location", "street", "city", "state", "zip"}) {
            String part = str(a, key);
            if (part == null || part.trim().isEmpty()) continue;
            sb.append(sb.length() > 0 ? ", " : "").append(part.trim());
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /** Great-circle distance in miles. */
    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String iso(long millis) {
        return ISODateTimeFormat.dateTime().print(millis);
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Double dbl(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsDouble();
    }

    private static Integer integer(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsInt();
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    // endregion
}
