/*
 * Shows a map on which the user chooses a pickup and a dropoff place, then hands them to the
 * trip-submit screen. A place can come from the place-picker activity (returned through
 * onActivityResult), from a map tap that is reverse-geocoded into a confirm box, or, for pickup
 * only, from a one-time reverse geocode of the last known location. Both places and any
 * estimations live in mData, which is saved in the instance state and kept across view recreation.
 * Each place change clears the estimations, redraws its text and marker, and opens an estimation
 * dialog once both places are set. While resumed, a self-rescheduling AppUpdateAsyncTask polls the
 * server for nearby drivers, settings and an active trip, and onPause cancels it.
 */
package lct.vdispatch.appBase.activities.bookCab;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.os.HandlerCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.placePicker.PlacePicker;
import lct.vdispatch.appBase.activities.submitTrip.SubmitTripActivity;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DriverResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.commonFragments.LocationConsumerFragment;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PlaceInfo;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.KeyboardUtils;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.Utils;
import retrofit2.Response;

/**
 * Clicks from every registered view arrive in onClick and are told apart by view id; the map calls
 * onMapReady once and then onMapClick for each tap.
 */
public class BookCabFragment extends LocationConsumerFragment implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMapClickListener {
    /**
     * Request codes for the place picker; onActivityResult maps each one back to the pickup or the
     * dropoff field.
     */
    private static final int REQUEST_CHOOSE_FROM_ADDRESS = 1001;
    private static final int REQUEST_CHOOSE_TO_ADDRESS = 1002;
    private static final String TAG = "BookCabFragment";
    /**
     * Handler() binds to the Looper of the thread that builds the fragment; the poll reschedules
     * through it with AppUpdateAsyncTask.class as token, so those posts can be removed as a group.
     */
    private final Handler mHandler = new Handler();
    private View mImgSubmit;
    private TextView mTvHello;
    private GoogleMap mGoogleMap;
    private Marker mFromMarker;
    private TextView mTvFromText;
    /**
     * One-shot flag, cleared when the automatic pickup lookup starts and never set back, so the
     * lookup runs at most once per fragment instance.
     */
    private boolean mCanStartAutomaticSelectFromAddress = true;
    private Button mBtnSetToAddress;
    private Button mBtnCancelSetAddress;
    private View mLySetAddressBox;
    private TextView mTvSetAddressValue;
    private Marker mToMarker;
    /**
     * Runs each task on a new thread, so a slow geocode or network poll never waits behind another
     * AsyncTask; a null runnable is ignored.
     */
    private Executor mLongRunningExecutor = new Executor() {
        @Override
        public void execute(Runnable r) {
            if (r != null) {
                new Thread(r).start();
            }
        }
    };
    /**
     * Geocoded place for the tapped point; null while the lookup is running or after it fails, so
     * the set buttons change nothing until a lookup succeeds.
     */
    private PlaceInfo mSetAddressBoxPlaceInfo;
    /**
     * Kept so that a newer tap or a close of the box can cancel a lookup still running.
     */
    private GetPlaceForSetAddressBoxAsyncTask mLastGetPlaceForSetAddressBoxAsyncTask;
    /**
     * Driver markers keyed by driver id, so each poll can move, add or remove markers instead of
     * redrawing all of them.
     */
    private HashMap<String, Marker> mNearDriverMarkers;
    /**
     * Pending request to fit the camera to the chosen places; set when a place was picked but the
     * map was missing or the fragment was not resumed, and consumed by onResume or onMapReady.
     */
    private boolean mWillAdjustMapToAddresses;
    private TextView mTvToText;
    private BookCabSessionData mData;
    private TextView mTvSetAddressQuestion;
    private Button mBtnSetFromAddress;
    private SupportMapFragment mMapFragment;
    /**
     * Keeps the camera from being snapped to the user's location more than once per view.
     */
    private boolean mMovedMapToMyLocation;
    private View mLyFrom;
    private View mLyTo;
    /**
     * Pin shown at the tapped point while the confirm box is open; hidden rather than removed, so
     * it can be reused.
     */
    private Marker mSetAddressMarker;
    private ImageView mImgClearFrom;
    private ImageView mImgClearTo;
    private AppUpdateAsyncTask mLastAppUpdateAsyncTask;
    /**
     * Last driver list from the server; null means no markers should be shown.
     */
    private ArrayList<DriverResponse> mNearDrivers;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps the soft keyboard hidden whenever this screen's window gets focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View ret = inflater.inflate(R.layout.fragment_book_cab, container, false);

        mImgClearFrom = (ImageView) ret.findViewById(R.id.imgClearFrom);
        mImgClearTo = (ImageView) ret.findViewById(R.id.imgClearTo);
        mLySetAddressBox = ret.findViewById(R.id.lySetAddressBox);
        mBtnSetFromAddress = (Button) ret.findViewById(R.id.btnSetFromAddress);
        mBtnSetToAddress = (Button) ret.findViewById(R.id.btnSetToAddress);
        mBtnCancelSetAddress = (Button) ret.findViewById(R.id.btnCancelSetAddress);
        mTvSetAddressQuestion = (TextView) ret.findViewById(R.id.tvSetAddressQuestion);
        mTvSetAddressValue = (TextView) ret.findViewById(R.id.tvSetAddressValue);
        mLyFrom = ret.findViewById(R.id.lyFrom);
        mLyTo = ret.findViewById(R.id.lyTo);
        mTvHello = (TextView) ret.findViewById(R.id.tvHello);
        mTvFromText = (TextView) ret.findViewById(R.id.tvFromText);
        mTvToText = (TextView) ret.findViewById(R.id.tvToText);
        mImgSubmit = ret.findViewById(R.id.btnSubmit);

        mImgClearFrom.setOnClickListener(this);
        mImgClearTo.setOnClickListener(this);

        mTvFromText.setOnClickListener(this);
        mTvToText.setOnClickListener(this);
        mBtnCancelSetAddress.setOnClickListener(this);
        mBtnSetFromAddress.setOnClickListener(this);
        mBtnSetToAddress.setOnClickListener(this);
        mImgSubmit.setOnClickListener(this);

        // Starts with the confirm box and its buttons hidden; the null argument avoids the branch
        // that needs the map.
        initializeSetAddressBox(null);

        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // Reset so that the new map, once ready, is centered on the user or on the chosen places
        // again.
        mMovedMapToMyLocation = false;
        // onMapReady runs later, once the map is ready; until then mGoogleMap is null and marker
        // drawing is skipped.
        mMapFragment.getMapAsync(this);

        // mData is filled either from the saved state or, when only the view was recreated, from
        // the field kept on this fragment instance.
        if (savedInstanceState != null) {
            mData = (BookCabSessionData) savedInstanceState.getSerializable("data");
        }
        if (mData != null) {
            // Restores the address texts; markers are not drawn here because mGoogleMap is still
            // null.
            updateFromPlaceToViews();
            updateToPlaceToViews();
        } else {
            mData = new BookCabSessionData();
        }
        mData.refresh();
        updateHelloText();
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardUtils.hideKeyboard(getActivity());
        // Passing false keeps a poll that is still running instead of restarting it; a new one
        // starts only if none is tracked.
        startAppUpdateAsyncTask(false);
        // Retried here because the earlier try, from onLocationChanged, can fail while the
        // fragment is not resumed.
        tryStartAutomaticUpdateFromLocation();
        // A place picked while paused is applied 500 ms after resume; if the fit still fails, the
        // flag stays set for onMapReady.
        if (mWillAdjustMapToAddresses) {
            // A fresh Handler, not mHandler, so this post is not removed along with the poll
            // posts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tryAdjustViewPortOfMapViewToAddresses();
                }
            }, 500);
        }
        if (mData != null) {
            mData.refresh();
        }
        updateHelloText();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "data" key must match the one read back in onCreateView.
        outState.putSerializable("data", mData);
    }

    @Override
    public void onPause() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the stopped poll
        // does not reschedule itself; a post already waiting does nothing, because starting a poll
        // requires isResumed().
        stopAppUpdateAsyncTask();
        super.onPause();
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onDestroyView() {
        // With the map reference cleared, later callbacks skip map work through their null checks;
        // the old tap pin is removed in onMapReady instead.
        mGoogleMap = null;
        // The markers belong to that map, so the next map gets new ones.
        mFromMarker = null;
        mToMarker = null;
        mNearDriverMarkers = null;
        stopAppUpdateAsyncTask();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mGoogleMap = null;
        stopAppUpdateAsyncTask();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves both places as they were.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CHOOSE_FROM_ADDRESS: {
                PlaceInfo place = PlacePicker.getPlace(data);
                setFromPlace(place);
                // The fragment is usually not resumed yet when a result arrives, so the fit fails
                // and the flag hands it to onResume's delayed retry.
                if (!tryAdjustViewPortOfMapViewToAddresses()) {
                    mWillAdjustMapToAddresses = true;
                }
                break;
            }
            case REQUEST_CHOOSE_TO_ADDRESS: {
                PlaceInfo place = PlacePicker.getPlace(data);
                setToPlace(place);
                if (!tryAdjustViewPortOfMapViewToAddresses()) {
                    mWillAdjustMapToAddresses = true;
                }
                break;
            }
        }
    }

    /**
     * Picks the greeting from the device's local hour and the current user's name.
     */
    private void updateHelloText() {
        try {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            String name = UserService.getInstance().getCurrentUser().name;
            String helloStr;
            // Hours 12 to 16 give afternoon, 17 to 23 evening, and 0 to 11 morning; for example,
            // 16:59 is afternoon and 17:00 is evening.
            if (hour >= 12 && hour < 17) {
                //afternoon
                helloStr = getString(R.string.good_afternoon, name);
            } else if (hour >= 17) {
                //evening
                helloStr = getString(R.string.good_evening, name);
            } else {
                //morning
                helloStr = getString(R.string.good_morning, name);
            }
            mTvHello.setText(helloStr);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the camera was moved; a false result leaves mWillAdjustMapToAddresses
     * as it was, so callers can defer the fit.
     */
    private boolean tryAdjustViewPortOfMapViewToAddresses() {
        try {
            if (mGoogleMap == null || !isResumed()) {
                return false;
            }

            LatLng fromLatLng = null;
            LatLng toLatLng = null;
            if (mData.fromPlace != null) {
                fromLatLng = new LatLng(mData.fromPlace.lat, mData.fromPlace.lon);
            }
            if (mData.toPlace != null) {
                toLatLng = new LatLng(mData.toPlace.lat, mData.toPlace.lon);
            }

            if (fromLatLng == null && toLatLng == null) {
                return false;
            }

            // With both places, the camera jumps at once to the smallest bounds holding both
            // points, inset by 70 dp on each side.
            if (fromLatLng != null && toLatLng != null) {
                LatLngBounds.Builder pathBuilder = new LatLngBounds.Builder();
                pathBuilder.include(fromLatLng);
                pathBuilder.include(toLatLng);
                // 70 dp becomes about 210 px on a screen with density 3.
                int padding = (int) Utils.dp2Px(70, getActivity());

                LatLngBounds bounds = pathBuilder.build();
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                mGoogleMap.moveCamera(cu);
            } else {
                CameraPosition position = mGoogleMap.getCameraPosition();
                // With a single place, the camera animates to it at the current zoom, or at zoom
                // 15 if the current zoom is not positive.
                float zoom = position.zoom > 0 ? position.zoom : 15;
                if (fromLatLng != null) {
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(fromLatLng, zoom));
                } else {
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(toLatLng, zoom));
                }
            }
            // Cleared only after a successful move, so a failed try can be repeated later.
            mWillAdjustMapToAddresses = false;
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "AdjustViewPort", e);
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnSubmit) {
            startSubmit();
        } else if (id == R.id.imgClearFrom) {
            setFromPlace(null);
        } else if (id == R.id.imgClearTo) {
            setToPlace(null);
        } else if (id == R.id.btnSetFromAddress) {
            // The set buttons apply the place only after the lookup has filled it; the box closes
            // either way.
            if (mSetAddressBoxPlaceInfo != null) {
                setFromPlace(mSetAddressBoxPlaceInfo);
            }
            initializeSetAddressBox(null);
        } else if (id == R.id.btnSetToAddress) {
            if (mSetAddressBoxPlaceInfo != null) {
                setToPlace(mSetAddressBoxPlaceInfo);
            }
            initializeSetAddressBox(null);
        } else if (id == R.id.btnCancelSetAddress) {
            initializeSetAddressBox(null);
        } else if (id == R.id.tvFromText) {
            // Tapping an address text opens the picker, and the request code tells
            // onActivityResult which field to fill.
            startPlacePicker(REQUEST_CHOOSE_FROM_ADDRESS);
        } else if (id == R.id.tvToText) {
            startPlacePicker(REQUEST_CHOOSE_TO_ADDRESS);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // A pin from an earlier map belongs to that map, so it is removed and a new one is made on
        // the next tap.
        if (mSetAddressMarker != null) {
            mSetAddressMarker.remove();
            mSetAddressMarker = null;
        }
        if (mMapFragment != null) {
            View mapView = mMapFragment.getView();
            // Looks up views by ids parsed from strings, then changes the found button's layout
            // rules from top-aligned to bottom-aligned with 30 px right and bottom margins.
            if (mapView != null &&
                    mapView.findViewById(Integer.parseInt("1")) != null) {

                // move the map's my-location button to the bottom right corner
                View locationModeButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationModeButton.getLayoutParams();
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rlp.setMargins(0, 0, 30, 30);
            }
        }
        try {
            // The my-location layer is turned on only when either location permission is granted,
            // because setMyLocationEnabled throws a SecurityException without one.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGoogleMap.setMyLocationEnabled(true);
            }
            mGoogleMap.getUiSettings().setCompassEnabled(true);
            mGoogleMap.setOnMapClickListener(this);

            // A pending fit to the chosen places wins over centering on the user, and
            // mMovedMapToMyLocation is set either way so later location fixes do not move the
            // camera.
            if (mWillAdjustMapToAddresses) {
                mMovedMapToMyLocation = true;
                tryAdjustViewPortOfMapViewToAddresses();
            } else {
                // If no fix is known yet, the first onLocationChanged does the centering instead.
                Location location = getCurrentLocation();
                if (location != null) {
                    mMovedMapToMyLocation = true;
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "OnMapReady", e);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (mGoogleMap == null) {
            return;
        }
        // A tap that gives no point closes the confirm box.
        if (latLng == null) {
            initializeSetAddressBox(null);
        } else {
            // Centers on the tapped point and opens the confirm box, which starts a reverse
            // geocode for it.
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            initializeSetAddressBox(latLng);
        }
    }

    @Override
    protected void onLocationChanged(Location location) {
        super.onLocationChanged(location);

        // Only the first fix after the map is ready moves the camera; later fixes are ignored
        // here.
        if (mMovedMapToMyLocation) {
            return;
        }
        if (mGoogleMap == null || location == null) {
            return;
        }
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
        mMovedMapToMyLocation = true;
        // Restarts the poll, cancelling any one in flight, and retries the automatic pickup fill
        // now that a location is known.
        startAppUpdateAsyncTask(true);
        tryStartAutomaticUpdateFromLocation();
    }

    private void startSubmit() {
        if (mData == null) {
            return;
        }
        // A pickup place is always required before submitting.
        if (mData.fromPlace == null) {
            Toast.makeText(getActivity(), R.string.book_cab_please_select_pickup, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mData.toPlace == null) {
            // A missing dropoff blocks submit only when the saved settings mark it as required.
            boolean isDropOffAddressRequired = BoolUtils.isTrue(UserService.getInstance().getSettings().is_dropoff_address_required);
            if (isDropOffAddressRequired) {
                Toast.makeText(getActivity(), R.string.book_cab_please_select_dropoff, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Intent intent = SubmitTripActivity.createIntent(getActivity(), mData);
        startActivity(intent);
    }

    private void startPlacePicker(int requestCode) {
        try {
            Intent intent = PlacePicker.createIntent(getActivity());
            startActivityForResult(intent, requestCode);
            // Runs after startActivityForResult, once the picker has been launched.
            PlacePicker.afterStartIntent(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing null clears the dropoff. Any place change drops the old estimations, closes the
     * confirm box and asks for a new estimate.
     */
    private void setToPlace(PlaceInfo placeInfo) {
        mData.toPlace = placeInfo;
        mData.estimations = null;
        updateToPlaceToViews();
        initializeSetAddressBox(null);
        startEstimate();
    }

    /**
     * Same steps as setToPlace for the pickup; null clears it.
     */
    private void setFromPlace(PlaceInfo placeInfo) {
        mData.fromPlace = placeInfo;
        mData.estimations = null;
        updateFromPlaceToViews();
        initializeSetAddressBox(null);
        startEstimate();
    }

    private void setNearDrivers(ArrayList<DriverResponse> drivers) {
        mNearDrivers = drivers;
        updateNearDriversToViews();
    }

    /**
     * When there is no pickup, the text is emptied and the marker is hidden, not removed, so it
     * can be reused later. The marker is created only when the map exists.
     */
    private void updateFromPlaceToViews() {
        if (mTvFromText == null) {
            return;
        }
        if (mData == null || mData.fromPlace == null) {
            mTvFromText.setText(null);
            if (mFromMarker != null) {
                mFromMarker.setVisible(false);
            }
        } else {
            mTvFromText.setText(mData.fromPlace.address);
            if (mGoogleMap != null) {
                LatLng latLng = new LatLng(mData.fromPlace.lat, mData.fromPlace.lon);
                if (mFromMarker == null) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(latLng).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon3));
                    mFromMarker = mGoogleMap.addMarker(options);
                } else {
                    mFromMarker.setPosition(latLng);
                    mFromMarker.setVisible(true);
                }
            }
        }
    }

    private void startEstimate() {
        if (mData == null) {
            return;
        }

        // Old estimations are dropped even when a place is missing, so stale prices never outlive
        // a place change.
        mData.estimations = null;

        if (mData.fromPlace == null || mData.toPlace == null) {
            return;
        }

        // Shown only with both places set; each call shows a new dialog under the tag
        // "estimation".
        EstimationDialogFragment dialog = EstimationDialogFragment.create(mData);
        dialog.show(getParentFragmentManager(), "estimation");
    }

    /**
     * Mirrors updateFromPlaceToViews for the dropoff field, using a different marker icon.
     */
    private void updateToPlaceToViews() {
        if (mTvToText == null) {
            return;
        }
        if (mData == null || mData.toPlace == null) {
            mTvToText.setText(null);
            if (mToMarker != null) {
                mToMarker.setVisible(false);
            }
        } else {
            mTvToText.setText(mData.toPlace.address);
            if (mGoogleMap != null) {
                LatLng latLng = new LatLng(mData.toPlace.lat, mData.toPlace.lon);
                if (mToMarker == null) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(latLng).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon2));
                    mToMarker = mGoogleMap.addMarker(options);
                } else {
                    mToMarker.setPosition(latLng);
                    mToMarker.setVisible(true);
                }
            }
        }
    }

    /**
     * A non-null point opens the confirm box for that point; null closes the box and hides the
     * pin.
     */
    private void initializeSetAddressBox(LatLng latLng) {
        // Cancels the earlier lookup so that its result cannot fill the box for a newer tap.
        if (mLastGetPlaceForSetAddressBoxAsyncTask != null) {
            mLastGetPlaceForSetAddressBoxAsyncTask.cancel(true);
            mLastGetPlaceForSetAddressBoxAsyncTask = null;
        }

        // The set and cancel buttons stay hidden until a lookup succeeds and shows them.
        mBtnSetFromAddress.setVisibility(View.INVISIBLE);
        mBtnSetToAddress.setVisibility(View.INVISIBLE);
        mBtnCancelSetAddress.setVisibility(View.INVISIBLE);
        if (latLng != null) {
            mTvSetAddressValue.setText(R.string.busy_loading);
            mLySetAddressBox.setVisibility(View.VISIBLE);

            if (mSetAddressMarker == null) {
                MarkerOptions options = new MarkerOptions();
                options.position(latLng).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
                // Needs mGoogleMap to be non-null; a point is passed only from onMapClick, which
                // checks the map first.
                mSetAddressMarker = mGoogleMap.addMarker(options);
            } else {
                mSetAddressMarker.setPosition(latLng);
                mSetAddressMarker.setVisible(true);
            }
            mSetAddressBoxPlaceInfo = null;

            mLastGetPlaceForSetAddressBoxAsyncTask = new GetPlaceForSetAddressBoxAsyncTask();
            // Runs on its own thread through mLongRunningExecutor, so it does not wait behind the
            // poll.
            mLastGetPlaceForSetAddressBoxAsyncTask.executeOnExecutor(mLongRunningExecutor, latLng);
        } else {
            mLySetAddressBox.setVisibility(View.INVISIBLE);
            if (mSetAddressMarker != null) {
                mSetAddressMarker.setVisible(false);
            }
        }
    }

    /**
     * Syncs the driver markers with mNearDrivers by driver id.
     */
    private void updateNearDriversToViews() {
        if (mGoogleMap == null) {
            return;
        }
        // A null list removes every driver marker and drops the map of markers.
        if (mNearDrivers == null) {
            if (mNearDriverMarkers != null) {
                for (Marker m : mNearDriverMarkers.values()) {
                    m.remove();
                }
                mNearDriverMarkers = null;
            }
            return;
        }

        if (mNearDriverMarkers == null) {
            mNearDriverMarkers = new HashMap<>();
        }

        BitmapDescriptor mapIcon = BitmapDescriptorFactory.fromResource(R.drawable.location_icon);

        // Ids seen in this response. For example, with markers for a and b and a response of [b,
        // c], b is moved, c is added and a is removed; a repeated id simply moves the same marker
        // again.
        HashSet<String> updatedIds = new HashSet<>();
        for (DriverResponse driverResponse : mNearDrivers) {
            updatedIds.add(driverResponse.id);
            Marker marker = mNearDriverMarkers.get(driverResponse.id);
            if (marker == null) {
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(driverResponse.lat, driverResponse.lon)).icon(mapIcon);
                marker = mGoogleMap.addMarker(options);
                mNearDriverMarkers.put(driverResponse.id, marker);
            } else {
                marker.setPosition(new LatLng(driverResponse.lat, driverResponse.lon));
            }
        }

        // Iterates over a copy of the keys, because removing from the map while iterating its key
        // set would throw ConcurrentModificationException.
        for (String key : new ArrayList<>(mNearDriverMarkers.keySet())) {
            if (!updatedIds.contains(key)) {
                Marker marker = mNearDriverMarkers.remove(key);
                marker.remove();
            }
        }
    }

    /**
     * With cancelRunning true, any tracked poll is cancelled and a new one starts; with false, a
     * poll that has not finished is left alone.
     */
    private void startAppUpdateAsyncTask(boolean cancelRunning) {
        if (mLastAppUpdateAsyncTask != null) {
            if (cancelRunning) {
                mLastAppUpdateAsyncTask.cancel(true);
                mLastAppUpdateAsyncTask = null;
            } else {
                if (mLastAppUpdateAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                    return;
                }
            }
        }
        // Starts a poll only when none is tracked and the fragment is resumed.
        if (mLastAppUpdateAsyncTask == null && isResumed()) {
            // The new task posts the next poll when it ends, so a poll still waiting from an
            // earlier chain is dropped.
            mHandler.removeCallbacksAndMessages(AppUpdateAsyncTask.class);
            mLastAppUpdateAsyncTask = new AppUpdateAsyncTask();
            mLastAppUpdateAsyncTask.executeOnExecutor(mLongRunningExecutor);
        }
    }

    private void stopAppUpdateAsyncTask() {
        if (mLastAppUpdateAsyncTask != null) {
            mLastAppUpdateAsyncTask.cancel(true);
            mLastAppUpdateAsyncTask = null;
        }
    }

    /**
     * Needs the one-shot flag, a resumed fragment and a known last location.
     */
    private void tryStartAutomaticUpdateFromLocation() {
        if (mCanStartAutomaticSelectFromAddress
                && isResumed()
                && null != LocationManagerUtils.getInstance().getLastLatLng()) {
            mCanStartAutomaticSelectFromAddress = false;
            // Uses the default AsyncTask executor, not mLongRunningExecutor.
            new AutomaticSetFromAddressBoxAsyncTask().execute();
        }
    }

    /**
     * Reverse-geocodes the last known location into a pickup place.
     */
    private class AutomaticSetFromAddressBoxAsyncTask extends AsyncTask<Void, Void, PlaceInfo> {
        @Override
        protected PlaceInfo doInBackground(Void... params) {
            try {
                LatLng latLng = LocationManagerUtils.getInstance().getLastLatLng();
                if (latLng == null) {
                    return null;
                }

                Geocoder geoCoder = new Geocoder(App.getAppContext());
                // Asks the Geocoder for one address only; an empty or null list gives no place.
                List<Address> list = geoCoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (list != null && list.size() != 0) {
                    Address address = list.get(0);
                    if (address == null) {
                        return null;
                    }
                    PlaceInfo placeInfo = new PlaceInfo();
                    // The place keeps the exact location coordinates instead of the address's
                    // coordinates, and only when updateFromAddress accepts the address.
                    if (placeInfo.updateFromAddress(address)) {
                        placeInfo.lat = latLng.latitude;
                        placeInfo.lon = latLng.longitude;
                        return placeInfo;
                    }
                }
                return null;
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(PlaceInfo placeInfo) {
            if (placeInfo != null) {
                // Fills the pickup only if it is still empty, so a place the user chose during the
                // lookup is not overwritten.
                if (mData != null && mData.fromPlace == null) {
                    setFromPlace(placeInfo);
                }
            }
        }
    }

    /**
     * Reverse-geocodes the tapped point for the confirm box; any failure gives null.
     */
    private class GetPlaceForSetAddressBoxAsyncTask extends AsyncTask<LatLng, Void, PlaceInfo> {
        @Override
        protected PlaceInfo doInBackground(LatLng... params) {
            try {
                Geocoder geoCoder = new Geocoder(App.getAppContext());
                // Gives up when no point was passed or the fragment is no longer attached to an
                // activity.
                if (params == null || params.length < 1 || getActivity() == null) {
                    return null;
                }
                LatLng latLng = params[0];

                List<Address> list = geoCoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (list == null || list.size() == 0) {
                    return null;
                }

                Address address = list.get(0);
                if (address == null) {
                    return null;
                }

                PlaceInfo placeInfo = new PlaceInfo();
                if (placeInfo.updateFromAddress(address)) {
                    placeInfo.lat = latLng.latitude;
                    placeInfo.lon = latLng.longitude;
                    return placeInfo;
                }
                return null;
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(PlaceInfo placeInfo) {
            // On failure, the box closes and a toast is shown after 500 ms, unless a newer tap or
            // a close has cancelled this task.
            if (placeInfo == null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCancelled()) {
                            try {
                                initializeSetAddressBox(null);
                                Toast.makeText(getActivity(), R.string.cannot_found_address, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 500);
            } else {
                // Fills the box only if it is still open, and only then shows the buttons and
                // stores the place for them.
                if (mLySetAddressBox.getVisibility() == View.VISIBLE) {
                    mTvSetAddressValue.setText(placeInfo.address);
                    mBtnCancelSetAddress.setVisibility(View.VISIBLE);
                    mBtnSetFromAddress.setVisibility(View.VISIBLE);
                    mBtnSetToAddress.setVisibility(View.VISIBLE);
                    mSetAddressBoxPlaceInfo = placeInfo;
                }
            }

            // Clear the field only if it still points at this task; a newer lookup started since
            // must stay tracked so the next one can cancel it. A failed lookup stays tracked until
            // its delayed close, so a tap before then cancels it.
            if (placeInfo != null && mLastGetPlaceForSetAddressBoxAsyncTask == this) {
                mLastGetPlaceForSetAddressBoxAsyncTask = null;
            }
        }
    }

    /**
     * Polls the server once, then applies drivers, settings and the active trip, and schedules the
     * next poll.
     */
    private class AppUpdateAsyncTask extends AsyncTask<Void, Void, AppUpdateResponseModel> {

        @Override
        protected AppUpdateResponseModel doInBackground(Void... params) {
            try {
                App appContext = App.getAppContext();
                Principal principal = UserService.getInstance().getCurrentPrincipal(appContext);
                // Without an access token nothing is requested; the null result still reschedules
                // the poll in onPostExecute.
                if (principal.access_token == null) {
                    return null;
                }
                AppUpdateRequestModel request = new AppUpdateRequestModel();
                request.init(appContext);
                // Stops before the network call if the poll was cancelled while the request was
                // built.
                if (isCancelled()) {
                    return null;
                }
                // A synchronous Retrofit call, which is allowed here because doInBackground runs
                // off the main thread.
                Response<AppUpdateResponseModel> response = PlexsussServiceFactory.create(principal).appUpdate(request).execute();
                return response.body();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(AppUpdateResponseModel result) {
            // Driver markers change only on an OK response code.
            if (result != null && result.code == ResponseCodes.OK) {
                setNearDrivers(result.drivers);
            }
            if (result != null && result.settings != null) {
                // When the server reports that the device's current push token has expired, push
                // registration is run again; an empty token value is ignored.
                String expiredToken = result.settings.device_push_token_expired;
                if (!TextUtils.isEmpty(expiredToken)
                        && TextUtils.equals(CloudMessagingHelper.getInstance().getToken(getActivity()), expiredToken)) {
                    CloudMessagingHelper.getInstance().registerPushNotification(getActivity(), true);
                }
                // Settings are saved only when the response carries the full set.
                if (result.settings.is_all) {
                    UserService.getInstance().saveSettings(result.settings);
                }
            }

            // Navigation to an active trip happens only while this screen is resumed.
            if (isResumed() && result != null && result.hasActiveTripId) {
                TrackingTripNavigator.getInstance().onActiveTripIdChanged(getActivity(), result.activeTripId);
            }

            if (isResumed()) {
                // The next poll comes 30000 ms after this one ends, unless the saved settings give
                // another value; for example, 10000 sets a 10 s interval.
                int deplayMiliseconds = 30000;
                SettingsResponse settings = UserService.getInstance().getSettings();
                if (settings != null && settings.app_update_timer_millis != null) {
                    deplayMiliseconds = settings.app_update_timer_millis.intValue();
                }

                // Posted with AppUpdateAsyncTask.class as token, so startAppUpdateAsyncTask can
                // drop it, and it restarts the poll with cancelRunning true.
                HandlerCompat.postDelayed(mHandler, new Runnable() {
                    @Override
                    public void run() {
                        startAppUpdateAsyncTask(true);
                    }
                }, AppUpdateAsyncTask.class, deplayMiliseconds);
            }
            // Cleared only if this task is still the tracked one, so a newer poll stays tracked
            // and can still be cancelled.
            if (mLastAppUpdateAsyncTask == this) {
                mLastAppUpdateAsyncTask = null;
            }

        }
    }
}
