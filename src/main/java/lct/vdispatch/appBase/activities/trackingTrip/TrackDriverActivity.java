/*
 * Shows a live map of a trip's pickup, destination and assigned driver, with driver, vehicle,
 * price and status details beside it. onCreate binds the views and asks for the map
 * asynchronously. setupGoogleMap does its work only when the map is ready and the activity is
 * resumed, and then recreates the markers, a DriverMoveHelper and the camera view. Later trip
 * updates arrive through onTripDetailsChanged and handleTripChanged, which reuse those markers and
 * that helper instead of rebuilding them. The button and avatar handlers read the current trip
 * through getTrip() and act on its current or previous driver.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.exceptions.RealmException;

import java.text.NumberFormat;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.AppNumberFormats;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DoubleBackPressedToExitHelper;
import lct.vdispatch.appBase.utils.GeoMath;
import lct.vdispatch.appBase.utils.Utils;

public class TrackDriverActivity extends BaseTrackingTripActivity
        implements OnMapReadyCallback {
    private static final String TAG = "TrackDriverActivity";
    private CircleImageView mImgDriverAvatar;
    private TextView mTvVehicleName;
    private TextView mTvVehiclePlate;
    private TextView mTvVehicleColor;
    private TextView mTvVehicleModel;
    private Button mBtnCancelTrip;
    private TextView mTvDriverName;
    private TextView mTvPriceValue;
    private Button mBtnCallDriver;
    private RelativeLayout mLyCarDetails;
    private RelativeLayout mLyBottom;
    private TextView mTvStatusMessage;
    private ImageView mImgVehicleIcon;

    /**
     * Null until onMapReady; setupGoogleMap, handleTripChanged and the avatar handler all check it
     * before touching markers or the camera.
     */
    private GoogleMap mGoogleMap;
    private SupportMapFragment mMapFragment;
    /**
     * Replaced on each setupGoogleMap call after the old one is disposed; handleTripChanged and
     * the avatar handler use whichever instance is current.
     */
    private DriverMoveHelper mDriverMoveHelper;
    /**
     * Pickup and destination markers, created anew by each setup and moved in place by
     * handleTripChanged, which expects setup to have created them.
     */
    private Marker mFromMarker;
    private Marker mToMarker;
    private MarkerOptions user_options;

    /**
     * Every back press goes to this helper; the activity itself never calls the default back
     * handling.
     */
    private final DoubleBackPressedToExitHelper _exitHelper =
            new DoubleBackPressedToExitHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Trip trip = getTrip();
        // Without a trip there is nothing to track, so the activity closes before any view or map
        // work.
        if (trip == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_tracking_driver);
        mTvStatusMessage = findViewById(R.id.tvStatusMessage);
        mImgDriverAvatar = findViewById(R.id.imgDriverAvatar);
        mTvVehicleName = findViewById(R.id.tvVehicleName);
        mTvVehiclePlate = findViewById(R.id.tvVehiclePlate);
        mTvVehicleColor = findViewById(R.id.tvVehicleColor);
        mTvVehicleModel = findViewById(R.id.tvVehicleModel);
        mBtnCancelTrip = findViewById(R.id.btnCancelTrip);
        mTvDriverName = findViewById(R.id.tvDriverName);
        mTvPriceValue = findViewById(R.id.tvPriceValue);
        mBtnCallDriver = findViewById(R.id.btnCallDriver);
        mLyCarDetails = findViewById(R.id.lyCarDetails);
        mLyBottom = findViewById(R.id.lyBottom);
        mMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_track_driver);
        // The map arrives later through onMapReady, and mGoogleMap stays null until then.
        mMapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Setup needs both a map and a resumed activity. onMapReady and onResume each attempt it,
        // so whichever happens second does the work, and every later resume rebuilds it.
        mGoogleMap = googleMap;
        setupGoogleMap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupGoogleMap();
    }

    private void setupGoogleMap() {
        try {
            // Returning here leaves the markers and the helper unchanged; the next onMapReady or
            // onResume tries again.
            if (mGoogleMap == null || !isActivityResumed()) {
                return;
            }
            // The my-location layer is turned on only when fine or coarse location has been
            // granted; without either permission the rest of the map still works.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGoogleMap.setMyLocationEnabled(true);
            }
            mGoogleMap.getUiSettings().setCompassEnabled(true);

            // The previous helper is disposed before the new one replaces it, so each setup leaves
            // exactly one helper in the field.
            if (mDriverMoveHelper != null) {
                mDriverMoveHelper.dispose();
                mDriverMoveHelper = null;
            }
            mDriverMoveHelper = new DriverMoveHelper(mGoogleMap);

            // Both markers start hidden at the same fixed position. Each becomes visible only when
            // the trip has both coordinates for it. Only the pickup marker is draggable.
            MarkerOptions fromOptions = new MarkerOptions()
                    .draggable(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon3))
                    .position(new LatLng(37.090240, -95.712891))
                    .visible(false);
            MarkerOptions toOptions = new MarkerOptions()
                    .draggable(false)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon2))
                    .position(new LatLng(37.090240, -95.712891))
                    .visible(false);

            LatLng fromLatLng = null;
            LatLng toLatLng = null;
            LatLng driverLatLng = null;

            Trip trip = getTrip();
            if (trip.getFromLat() != null && trip.getFromLon() != null) {
                LatLng latLng = new LatLng(trip.getFromLat(), trip.getFromLon());
                fromOptions.position(latLng).visible(true);
                fromLatLng = latLng;
            }
            if (trip.getToLat() != null && trip.getToLon() != null) {
                LatLng latLng = new LatLng(trip.getToLat(), trip.getToLon());
                toOptions.position(latLng).visible(true);
                toLatLng = latLng;
            }

            // Only assigned statuses pass a driver to the helper, and that driver may still be
            // null or lack coordinates; every other status passes null. driverLatLng is kept only
            // for the camera fit below.
            if (TripStatus.isAssigned(trip.getStatus())) {
                // Driver has been assigned
                Driver driver = trip.getCurrentOrPreviousDriver();
                if (driver != null && driver.getLat() != null && driver.getLon() != null) {
                    driverLatLng = new LatLng(driver.getLat(), driver.getLon());
                }
                mDriverMoveHelper.update(driver, getUpdateTimerMills());
            } else {
                // No Driver
                mDriverMoveHelper.update(null, getUpdateTimerMills());
            }

            // Old markers are removed before new ones are added, so repeated setup does not stack
            // duplicates on the map.
            if (mFromMarker != null) {
                mFromMarker.remove();
            }
            mFromMarker = mGoogleMap.addMarker(fromOptions);
            mFromMarker.setSnippet(getString(R.string.track_driver_marker_from));
            if (mToMarker != null) {
                mToMarker.remove();
            }
            mToMarker = mGoogleMap.addMarker(toOptions);
            mToMarker.setSnippet(getString(R.string.track_driver_marker_to));

            // With both ends known, the camera fits them, plus the driver if known, inside 70 dp
            // of padding converted to pixels. With only the pickup known, it centres on the
            // pickup. Without a pickup the camera stays where it was.
            if (fromLatLng != null && toLatLng != null) {
                // Fit pickup, destination and the driver (if known) on screen
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(fromLatLng);
                builder.include(toLatLng);
                if (driverLatLng != null) {
                    builder.include(driverLatLng);
                }
                int padding = (int) Utils.dp2Px(70, this);
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                mGoogleMap.moveCamera(cu);
            } else if (fromLatLng != null) {
                CameraPosition currentPlace = mGoogleMap.getCameraPosition();
                // The user's zoom is kept if it is already closer than 14, otherwise 15 is used: a
                // current zoom of 17 stays 17, and a zoom of 12 becomes 15.
                float zoom = 15f;
                if (currentPlace != null && currentPlace.zoom > 14) {
                    zoom = currentPlace.zoom;
                }
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(fromLatLng, zoom);
                mGoogleMap.animateCamera(cu);
            }

        } catch (Throwable ex) {
            // On any error, retry a second later
            Handler handler = new Handler(Looper.getMainLooper());
            // The retry runs on the main looper only if the activity is still resumed at that
            // moment. Each failed attempt schedules another, so setup repeats once a second for as
            // long as it keeps failing while the activity stays resumed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isActivityResumed()) {
                        setupGoogleMap();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onBackPressed() {
        _exitHelper.onBackPressed(this);
    }

    @Override
    protected void onTripDetailsChanged(Trip trip) {
        // The base handling runs first; then markers, texts and the helper are refreshed from the
        // new trip.
        super.onTripDetailsChanged(trip);
        handleTripChanged(trip);
    }

    private void handleTripChanged(Trip trip) {
        try {
            // Before the map is ready nothing is updated, and setupGoogleMap later builds the
            // markers from the trip that getTrip() returns.
            if (mGoogleMap == null || trip == null) {
                return;
            }
            // If an update drops the coordinates, the marker is hidden instead of being left at
            // its old position; the marker title is the trip's address.
            if (trip.getFromLat() != null && trip.getFromLon() != null) {
                LatLng fromLatLng = new LatLng(trip.getFromLat(), trip.getFromLon());
                mFromMarker.setPosition(fromLatLng);
                mFromMarker.setVisible(true);
                mFromMarker.setTitle(trip.getFromAddress());
            } else {
                mFromMarker.setVisible(false);
            }

            if (trip.getToLat() != null && trip.getToLon() != null) {
                LatLng toLatLng = new LatLng(trip.getToLat(), trip.getToLon());
                mToMarker.setPosition(toLatLng);
                mToMarker.setVisible(true);
                mToMarker.setTitle(trip.getToAddress());
            } else {
                mToMarker.setVisible(false);
            }

            Driver driver = trip.getCurrentOrPreviousDriver();

            // A status not matched below leaves statusMessage null, and the status text view then
            // keeps whatever it showed before.
            String statusMessage = null;
            boolean bCancelable = true;

            switch (trip.getStatus()) {
                case TripStatus.Unknown:
                case TripStatus.Scheduling:
                case TripStatus.Dispatching:
                case TripStatus.Assigning: {
                    statusMessage = getString(R.string.trip_status_finding_a_driver);
                    break;
                }
                case TripStatus.Dispatch_Stopped: {
                    statusMessage = getString(R.string.trip_status_finding_a_driver);
                    break;
                }
                case TripStatus.Assigned: {
                    // The waiting message is followed by the driver's id when the id is non-empty;
                    // otherwise a generic waiting-for-driver text is used.
                    if (driver != null && !TextUtils.isEmpty(driver.getId())) {
                        statusMessage = getString(R.string.track_driver_status_waiting_for)
                                + " " + driver.getId();
                    } else {
                        statusMessage = getString(R.string.track_driver_status_waiting_for_driver);
                    }
                    break;
                }
                case TripStatus.At_Passenger_location: {
                    statusMessage = getString(R.string.track_driver_status_at_passenger_location);
                    break;
                }
                case TripStatus.Not_Found_Passenger: {
                    statusMessage = getString(R.string.track_driver_status_not_found_passenger);
                    break;
                }
                case TripStatus.Pickup_Passenger:
                case TripStatus.Completed_By_Driver:
                case TripStatus.Completed_By_Passenger:
                case TripStatus.Completed: {
                    statusMessage = getString(R.string.track_driver_status_has_been_pickup);
                    // No Cancel Button
                    bCancelable = false;
                    break;
                }
            }
            // A non-null cancelable flag from the trip overrides the status-based default either
            // way, so it can enable cancelling even after pickup.
            if (trip.isCancelable() != null) {
                bCancelable = trip.isCancelable();
            }
            if (mBtnCancelTrip != null) {
                mBtnCancelTrip.setEnabled(bCancelable);
            }

            SettingsResponse settings = UserService.getInstance().getSettings();
            String etaTimeStr = null;

            // Avatar, driver details and ETA are refreshed only for assigned statuses that have a
            // driver. Otherwise those views keep their previous content, and etaTimeStr stays
            // null.
            if (TripStatus.isAssigned(trip.getStatus()) && driver != null) {
                String url = PlexussUtils.getDriverAvatarUrl(driver.getAvatar(), settings);
                if (!TextUtils.isEmpty(url)) {
                    Glide.with(TrackDriverActivity.this).load(url).into(mImgDriverAvatar);
                }

                // The ETA is computed only while the status value is at most At_Passenger_location
                // and both the driver's and the pickup's coordinates exist.
                if (driver.getLat() != null && driver.getLon() != null && trip.getStatus() <= TripStatus.At_Passenger_location) {
                    Double dFromLat = trip.getFromLat();
                    Double dFromLon = trip.getFromLon();
                    if (dFromLat != null && dFromLon != null) {
                        // Show the ETA to passenger
                        final double milesPerHourDef = 10.0;
                        // Settings not loaded yet use the default, as the vehicle-type lookup
                        // below does. Example: 2.5 miles at the 10 mph default is 0.25 h, so 15
                        // minutes.
                        double milesPerHour = settings != null && settings.miles_per_hour != null ? settings.miles_per_hour : milesPerHourDef;
                        double miles = GeoMath.distanceInMiles(driver.getLat(), driver.getLon(),
                                dFromLat, dFromLon);
                        double hours = miles / milesPerHour;
                        int minutes = (int) Math.round(hours * 60);
                        // Before arrival a rounded zero becomes one: 0.05 miles at 10 mph is 0.3
                        // minutes, which rounds to 0 and is shown as 1. At the pickup itself, 0
                        // can be shown.
                        if (trip.getStatus() != TripStatus.At_Passenger_location) {
                            minutes = Math.max(1, minutes); // show at least 1 minute until the driver is at the location
                        }
                        etaTimeStr = minutes + " " + getString(R.string.minutes_short_form);
                    }
                }

                mTvDriverName.setText(driver.getName());
                VehicleTypeResponse vehicleType = null;
                // The vehicle type comes from matching the trip's vehicle type id against the
                // loaded settings. It stays null when either is missing or nothing matches.
                if (trip.getVehicleTypeId() != null && settings != null && settings.vehicle_types != null) {
                    for (VehicleTypeResponse typeResponse : settings.vehicle_types) {
                        if (typeResponse.id == trip.getVehicleTypeId().intValue()) {
                            vehicleType = typeResponse;
                            break;
                        }
                    }
                }

                // The name falls back from the driver's vehicle name to the matched type's name
                // and then to the literal Any. The plate falls back to N/A only when a type
                // matched; otherwise it is null.
                String vName = "Any";
                if (!TextUtils.isEmpty(driver.getVehicleName())) {
                    vName = driver.getVehicleName();
                } else if (vehicleType != null) {
                    vName = vehicleType.name;
                }
                String vPlate = null;
                if (!TextUtils.isEmpty(driver.getVehiclePlate())) {
                    vPlate = driver.getVehiclePlate();
                } else if (vehicleType != null) {
                    vPlate = "N/A";
                }
                mTvVehicleName.setText(vName);
                mTvVehiclePlate.setText(vPlate);

                String color = driver.getVehicleColor();
                if (color != null) {
                    color = color.trim();
                }
                // A null value, or one that is empty after trimming, hides the view, so the
                // parenthesised text is visible only when a colour exists. The model below follows
                // the same rule.
                mTvVehicleColor.setText(String.format("(%s)", color));
                mTvVehicleColor.setVisibility(TextUtils.isEmpty(color) ? View.GONE : View.VISIBLE);

                String model = driver.getVehicleModel();
                if (model != null) {
                    model = model.trim();
                }
                mTvVehicleModel.setText(String.format("(%s)", model));
                mTvVehicleModel.setVisibility(TextUtils.isEmpty(model) ? View.GONE : View.VISIBLE);
            }

            // Runs for every status so the helper also gets an unassigned state, with no driver
            // and a null ETA, as in setup.
            if (mDriverMoveHelper != null) {
                mDriverMoveHelper.update(TripStatus.isAssigned(trip.getStatus()) ? driver : null, getUpdateTimerMills());
                mDriverMoveHelper.updateEta(etaTimeStr);
            }

            NumberFormat currencyFormat = AppNumberFormats.getCurrencyFormat();
            // The final price wins over the estimate. With neither, the field shows a question
            // mark, and both texts keep the leading space.
            Double price = trip.getPrice();
            if (price == null) {
                price = trip.getEstimatePrice();
            }
            if (price != null) {
                mTvPriceValue.setText(" " + currencyFormat.format(price));
            } else {
                mTvPriceValue.setText(" ?");
            }

            // The ETA suffix is added only to a status message that was actually set, using the
            // minutes figure followed by the short-form minutes string.
            if (mTvStatusMessage != null && statusMessage != null) {
                if (etaTimeStr != null) {
                    statusMessage = statusMessage + " (ETA " + etaTimeStr + ")";
                }
                mTvStatusMessage.setText(statusMessage);
            }
        } catch (Throwable ex) {
            // Any failure is logged and ends the update, leaving the views that had already
            // changed in their new state.
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    public void btnCancel_Clicked(View view) {
        cancelTrip();
    }

    public void btnCallDriver_Clicked(View view) {
        try {
            Trip trip = getTrip();
            if (trip == null) {
                return;
            }
            // Calling works only once a driver is assigned; before that the tap does nothing.
            if (!TripStatus.isAssigned(trip.getStatus())) {
                return;
            }
            Driver driver = trip.getCurrentOrPreviousDriver();
            if (driver == null) {
                return;
            }

            // The phone-masking setting decides between the masking dialog and dialling the
            // driver's number directly. Any error is only printed.
            SettingsResponse settings = UserService.getInstance().getSettings();
            if (BoolUtils.isTrue(settings.is_phone_masking_enabled)) {
                // Call the driver through the masking dialog
                CallDriverMaskingDialogFragment dlg = CallDriverMaskingDialogFragment.create(trip, driver);
                dlg.show(getSupportFragmentManager(), "call-fragment");
            } else {
                // Otherwise open the phone app with the driver's number
                Utils.openPhoneApp(this, driver.getPhone(), false);
            }
        } catch(Throwable ex) {
            ex.printStackTrace();
        }
    }

    public void imgDriverAvatar_Clicked(View view) {
        if (mGoogleMap == null) {
            return;
        }
        try {
            Trip trip = getTrip();
            if (trip == null) {
                return;
            }
            LatLng latLng = null;
            // With a helper, its tracked position is used; without one, the driver's stored one.
            if(mDriverMoveHelper != null) {
                latLng = mDriverMoveHelper.getPosition();
            } else {
                Driver driver = trip.getCurrentOrPreviousDriver();
                if(driver == null || driver.getLat() == null || driver.getLon() == null) {
                    return;
                }
                latLng = new LatLng(driver.getLat(), driver.getLon());
            }
            if(latLng == null) {
                // Data has not been set
                return;
            }

            // Same zoom rule as setup: at least 15, or the current zoom if it is above 14.
            CameraPosition currentPlace = mGoogleMap.getCameraPosition();
            float zoom = 15f;
            if (currentPlace != null && currentPlace.zoom > 14) {
                zoom = currentPlace.zoom;
            }
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
            mGoogleMap.animateCamera(cu);
        } catch (RealmException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
