/*
 * Collects the last details of a cab booking and submits it, holding them all in one serializable
 * BookCabSessionData. That object comes from the saved state or the launching intent and is
 * written back in onSaveInstanceState. Each control edits a field of that object and then calls
 * updateToViews to redraw the labels and the vehicle list. A map shows the pickup and drop-off
 * markers, and it is drawn only once onMapReady has stored the map and the activity is resumed.
 * Submission runs a chain of checks and hands the data to SubmitTripDialogFragment only when every
 * check passes.
 */
package lct.vdispatch.appBase.activities.submitTrip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.android.material.textfield.TextInputEditText;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import io.realm.Realm;

import java.util.Calendar;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.EstimationDialogFragment;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.utils.AppViewUtils;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.IntegerUtils;
import lct.vdispatch.appBase.utils.ItemClickSupport;
import lct.vdispatch.appBase.utils.KeyboardUtils;
import lct.vdispatch.appBase.utils.TextViewUtils;
import lct.vdispatch.appBase.utils.Utils;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class SubmitTripActivity extends BaseActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, OnMapReadyCallback {

    /**
     * Request code shared by the payment picker launched from the payment row and from the
     * cash-disabled prompt, so onActivityResult handles both the same way.
     */
    private static final int REQUEST_CHOOSE_PAYMENT_METHOD = 1003;
    private GoogleMap mGoogleMap;
    private SupportMapFragment mMapFragment;

    /**
     * The "data" extra key must match the key read in onCreate and written in onSaveInstanceState.
     */
    public static Intent createIntent(Context context, BookCabSessionData data){
        Intent intent = new Intent(context, SubmitTripActivity.class);
        intent.putExtra("data", data);
        return intent;
    }

    private BookCabSessionData mData;
    private RecyclerView mVehicleTypesRecycler;
    private TextView mTvPassengersCount, mTvLuggageCount, mTvPaymentMethod, mTvNote;
    private VehicleTypesAdapter mVehicleTypeAdapter;
    private Button mBtnSubmit;
    /**
     * Holds the day picked in the date dialog until the time dialog completes. It is null whenever
     * no date step has finished since the picker was opened.
     */
    private LocalDate mSelectedDate;
    private Marker mFromMarker, mToMarker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is read before the intent so that edits made before a recreation survive it.
        // The intent is only a fallback.
        if (savedInstanceState != null){
            mData = (BookCabSessionData) savedInstanceState.getSerializable("data");
        }
        if (mData == null && getIntent() != null){
            mData = (BookCabSessionData) getIntent().getSerializableExtra("data");
        }
        // Without session data nothing on this screen can work, so the activity closes before any
        // view is inflated. isViewLoaded then stays false.
        if (mData == null){
            finish();
            return;
        }
        setContentView(R.layout.activity_submit_trip);
        KeyboardUtils.makeHideKeyboardOnTouch(findViewById(R.id.lyRoot));
        mTvPassengersCount = findViewById(R.id.tvPassengersCount);
        mTvLuggageCount = findViewById(R.id.tvLuggageCount);
        mTvPaymentMethod = findViewById(R.id.tvPaymentMethod);
        mTvNote = findViewById(R.id.tvNote);
        mBtnSubmit = findViewById(R.id.btnSubmit);

        mVehicleTypesRecycler = findViewById(R.id.vehicleTypesRecyclerView);
        mVehicleTypeAdapter = new VehicleTypesAdapter(this, mData);
        mVehicleTypesRecycler.setAdapter(mVehicleTypeAdapter);
        ItemClickSupport.addTo(mVehicleTypesRecycler).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                mVehicleTypeAdapter.setSelectedPosition(position);
                updateToViews();
            }
        });
        // getMapAsync returns later through onMapReady. The setupGoogleMap call right after it
        // returns at once because mGoogleMap is still null at this point.
        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mMapFragment.getMapAsync(this);
        setupGoogleMap();

        SettingsResponse settings = UserService.getInstance().getSettings();
        // The shared row is hidden only when both editors are disabled. If either one is enabled,
        // the row stays and only the disabled half is hidden below.
        findViewById(R.id.lyPassengersLuggagesCount).setVisibility(!(BoolUtils.isTrue(settings.is_passengers_editor_enabled) || BoolUtils.isTrue(settings.is_luggages_editor_enabled)) ? View.GONE: View.VISIBLE);
        findViewById(R.id.lyPassengersCount).setVisibility(BoolUtils.isTrue(settings.is_passengers_editor_enabled) ? View.VISIBLE: View.GONE);
        findViewById(R.id.lyLuggagesCount).setVisibility(BoolUtils.isTrue(settings.is_luggages_editor_enabled) ? View.VISIBLE: View.GONE);

        // Starts a price estimate when both ends of the trip are known and none is stored yet.
        // updateToViews then draws the initial state.
        startEstimate();
        updateToViews();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Closes the screen if the user signed out while it was in the background. setupGoogleMap
        // still runs, and its retry loop stops once the activity is no longer resumed.
        if (UserService.getInstance().getCurrentUser() == null){
            finish();
        }
        setupGoogleMap();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mData != null){
            outState.putSerializable("data", mData);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHOOSE_PAYMENT_METHOD:
                    // The returned method replaces any earlier one. A cancel falls through to the
                    // else branch below instead.
                    mData.paymentMethod = SelectPaymentMethodActivity.getPaymentMethod(data);
                    updateToViews();
                    break;
            }
        }
        else {
            // The selected card may have been deleted while choosing; drop it if it no longer exists
            if (requestCode == REQUEST_CHOOSE_PAYMENT_METHOD && Utils.isCreditCardPaymentMethod(mData.paymentMethod)) {
                Long objectId = (Long) mData.paymentMethod.data.get("object_ID");
                if (objectId == null) {
                    return;
                }
                // The Realm instance is opened only for this count and closed straight after, so
                // no Realm objects leave this method.
                Realm realm = Realm.getDefaultInstance();
                long count = realm.where(CreditCard.class)
                        .equalTo("objectId", objectId).count();
                realm.close();
                if (count == 0) {
                    mData.paymentMethod = null;
                    updateToViews();
                }
            }
        }
    }


    /**
     * mTvLuggageCount is set only after setContentView has run, so a non-null value means onCreate
     * got past its early finish.
     */
    private boolean isViewLoaded() {
        return mTvLuggageCount != null;
    }

    private void updateToViews() {
        if (mData == null || !isViewLoaded()) return;
        // A missing passenger count shows as 1 and a missing luggage count as 0. These are the
        // same defaults the counter buttons and submit checks use.
        mTvPassengersCount.setText(String.valueOf(IntegerUtils.get(mData.passengersCount, 1)));
        mTvLuggageCount.setText(String.valueOf(IntegerUtils.get(mData.luggageCount, 0)));

        String vType = "";
        if (mData.vehicleType != null) vType = mData.vehicleType.name;

        if (mData.notes != null && !TextUtils.isEmpty(mData.notes)) {
            mTvNote.setText(R.string.submit_trip_btn_note_edit);
        }
        else {
            mTvNote.setText(R.string.submit_trip_btn_note);

        }
        if (mData.dateTime != null) {
            // Without a vehicle type the name is an empty string. trim removes any space the
            // format string would leave around it.
            mBtnSubmit.setText(getString(R.string.submit_trip_btn_book_later, vType).trim());
        }
        else {
            mBtnSubmit.setText(getString(R.string.submit_trip_btn_book_now, vType).trim());
        }

        String text = null;
        if (mData.paymentMethod != null){
             // A card method shows its own description and any other method shows the cash label.
             // A null description falls through to the generic prompt below.
             text = Utils.isCreditCardPaymentMethod(mData.paymentMethod) ? mData.paymentMethod.description: getString(R.string.cash);
        }
        if (text == null) text = getString(R.string.submit_trip_btn_payment_method);
        mTvPaymentMethod.setText(text);

        mVehicleTypeAdapter.reload();
    }



    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker gives a zero-based month, which is the same convention Calendar.set expects,
        // so the values pass straight through.
        Calendar mycal = Calendar.getInstance();
        mycal.set(year, monthOfYear, dayOfMonth);

        mSelectedDate = LocalDate.fromCalendarFields(mycal);
        // Choosing a date always leads into the time picker, and the booking time is stored only
        // when that second dialog is confirmed.
        openTimePicker();
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        // Ignores a time that arrives without a date from the current picking session, since
        // openDateTimePicker clears the date at its start.
        if (mSelectedDate == null) return;
        // Only the time-of-day fields of this calendar are used. Its date part is taken from
        // mSelectedDate.
        Calendar mycal = Calendar.getInstance();
        mycal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mycal.set(Calendar.MINUTE, minute);
        mycal.set(Calendar.SECOND, second);

        Calendar mycal15 = Calendar.getInstance();
        mycal15.add(Calendar.MINUTE, 15);

        LocalTime localTime = LocalTime.fromCalendarFields(mycal);
        LocalDateTime dateTime = mSelectedDate.toLocalDateTime(localTime);
        // Times less than 15 minutes ahead fall back to booking now
        if (dateTime.isBefore(LocalDateTime.fromCalendarFields(mycal15))){
            // For example, at 10:00 a choice of today at 10:10 is before 10:15, so it becomes an
            // immediate booking. A choice of 10:20 is kept as a scheduled time.
            mData.dateTime = null;
        }
        else {
            mData.dateTime = dateTime;
        }
        updateToViews();
    }

    public void lyPaymentMethod_Clicked(View v) {
        // When card payments are off there is nothing to choose, so a toast explains that only
        // cash is taken.
        if (UserService.getInstance().getSettings().cc_disabled) {
            Toast.makeText(this, R.string.only_accept_cash, Toast.LENGTH_SHORT).show();
        } else {
            startActivityForResult(SelectPaymentMethodActivity.createIntent(this, true), REQUEST_CHOOSE_PAYMENT_METHOD);
        }
    }

    public void openDateTimePicker(View v){
        // Clears any date from an earlier, abandoned picker so a stray time callback cannot pair
        // with it.
        mSelectedDate = null;
        Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.setOkText(R.string.next);
        // Past days cannot be picked. Times earlier today are still possible and are handled by
        // the 15-minute rule in onTimeSet.
        dpd.setMinDate(now);
        dpd.vibrate(true);
        dpd.dismissOnPause(true);
        dpd.show(getSupportFragmentManager(), "DatePickerDialog");
    }


    private void openTimePicker(){
        Calendar now = Calendar.getInstance();
        // Opens in 24-hour mode, starting at the current hour and minute.
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                this,
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                true
        );
        tpd.setThemeDark(false);
        tpd.vibrate(true);
        tpd.dismissOnPause(true);
        tpd.enableMinutes(true);
        tpd.show(getSupportFragmentManager(), "TimePickerDialog");
    }

    /**
     * The checks run in a fixed order and the first one that fails shows its message and stops.
     * The order is vehicle limits, pickup present, estimate ready, note length, booking time, and
     * payment allowed.
     */
    public void btnSubmit_Clicked(View v) {
        UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null) return;
        if (mData.vehicleType != null){
            VehicleTypeResponse vehicleType = mData.vehicleType;
            // A vehicle type with no maximum set skips the check. Missing counts are compared as 1
            // passenger and 0 luggage.
            if (vehicleType.max_passengers != null && IntegerUtils.get(mData.passengersCount, 1) > vehicleType.max_passengers){
                Toast.makeText(this, getString(R.string.submit_trip_max_passengers_out, vehicleType.max_passengers), Toast.LENGTH_SHORT).show();
                return;
            }
            if (vehicleType.max_luggages != null && IntegerUtils.get(mData.luggageCount, 0) > vehicleType.max_luggages){
                Toast.makeText(this, getString(R.string.submit_trip_max_luggages_out, vehicleType.max_luggages), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (mData.fromPlace == null) {
            Toast.makeText(this, R.string.submit_trip_from_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // A trip with a destination needs a price estimate before booking. The user is told to
        // wait, and an estimate is started if none is running.
        if (mData.toPlace != null && mData.estimations == null) {
            DialogUtils.showMessage(SubmitTripActivity.this, R.string.submit_trip_wait_for_estimate_price);
            startEstimate();
            return;
        }
        else if (mData.notes != null && mData.notes.length() > 200) {
            Toast.makeText(this, R.string.submit_trip_notes_so_long, Toast.LENGTH_SHORT).show();
            return;
        }
        else if (mData.dateTime != null && LocalDateTime.now().plusMinutes(15).isAfter(mData.dateTime)){
            Toast.makeText(this, R.string.submit_trip_date_time_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        else if (UserService.getInstance().getSettings().cash_disabled && !Utils.isCreditCardPaymentMethod(mData.paymentMethod)){
            Intent intent = SelectPaymentMethodActivity.createIntent(this, true);
            new AlertDialog.Builder(this)
                    .setMessage(R.string.please_select_payment_method)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(intent, REQUEST_CHOOSE_PAYMENT_METHOD);
                        }
                    })
                    .show();
            return;
        }
        // Reached only when every check above has passed. The dialog receives the signed-in user
        // and the whole session object.
        SubmitTripDialogFragment.create(user, mData).show(getSupportFragmentManager(), "submit-dialog");
    }


    private void startEstimate(){
        // Does nothing once estimations exist or while either end of the trip is missing. A trip
        // with no destination therefore never waits for a price.
        if (mData.estimations == null && mData.fromPlace != null && mData.toPlace != null) {
            // The completion callback only redraws the views. Any stored estimate is whatever the
            // dialog left in mData.
            EstimationDialogFragment dialogFragment = EstimationDialogFragment.create(mData).setOnCompletion(new Runnable() {
                @Override
                public void run() {
                    updateToViews();
                }
            });
            dialogFragment.show(getSupportFragmentManager(), "estimation");
        }
    }

    public void increasePassengersCount(View v) {
        if (mData == null) return;
        // Passengers never go below 1. A missing count is read as 1, so the first tap gives 2.
        mData.passengersCount = Math.max(1, IntegerUtils.get(mData.passengersCount, 1)+ 1);
        updateToViews();
    }

    public void decreasePassengersCount(View v) {
        if (mData == null) return;
        // A missing count is read as 0 here, and the floor of 1 gives 1 after the tap. An existing
        // count of 1 also stays at 1.
        mData.passengersCount = Math.max(1, IntegerUtils.get(mData.passengersCount, 0) - 1);
        updateToViews();
    }

    public void increaseLuggageCount(View v) {
        if (mData == null) return;
        // Adding luggage always gives at least 1. Removing it bottoms out at 0 below.
        mData.luggageCount = Math.max(1, IntegerUtils.get(mData.luggageCount, 0)+ 1);
        updateToViews();
    }

    public void decreaseLuggageCount(View v) {
        if (mData == null) return;
        mData.luggageCount = Math.max(0, IntegerUtils.get(mData.luggageCount, 0)- 1);
        updateToViews();
    }

    public void openNoteEditor(View v){
        LayoutInflater inflater = getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_note_input, null, false);
        final TextInputEditText editText = (TextInputEditText) contentView.findViewById(R.id.edit_text);
        // The dialog starts with the current note, so editing keeps any earlier text.
        editText.setText(mData.notes);

        // Focus is requested after a delay so the keyboard can appear once the dialog is on
        // screen.
        AppViewUtils.requestFocusDelayed(editText, 500);

        new AlertDialog.Builder(this)
                .setTitle(R.string.submit_trip_enter_notes)
                .setView(contentView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        KeyboardUtils.hideKeyboardDelayed(SubmitTripActivity.this, 500);
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is saved trimmed. Its 200-character limit is enforced only when
                        // submitting, not here.
                        mData.notes = TextViewUtils.getTextString(editText).trim();
                        updateToViews();
                        KeyboardUtils.hideKeyboardDelayed(SubmitTripActivity.this, 500);
                    }
                })
                .setNegativeButton(R.string.clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clear stores null rather than an empty string, and updateToViews treats
                        // both as having no note.
                        mData.notes = null;
                        updateToViews();
                        KeyboardUtils.hideKeyboardDelayed(SubmitTripActivity.this, 500);
                    }
                })
                .show();
    }


    /**
     * Runs from onCreate, onResume and onMapReady, and acts only when the map exists and the
     * activity is resumed. Each run rebuilds both markers from the current places.
     */
    private void setupGoogleMap() {
        try {
            if (mGoogleMap == null || !isActivityResumed()) return;

            // Both markers start hidden at a fixed placeholder position. A marker is moved and
            // shown only when its place is set.
            MarkerOptions fromMarkerOptions = new MarkerOptions().draggable(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon3)).position(new LatLng(37.09024, -95.712891)).visible(false);
            MarkerOptions toMarkerOptions = new MarkerOptions().draggable(false)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon2)).position(new LatLng(37.09024, -95.712891)).visible(false);

            LatLng fromLatLng = null, toLatLng = null;

            if (mData.fromPlace != null) {
                fromLatLng = new LatLng(mData.fromPlace.lat, mData.fromPlace.lon);
                fromMarkerOptions.position(fromLatLng).visible(true);
            }


            if (mData.toPlace != null) {
                toLatLng = new LatLng(mData.toPlace.lat, mData.toPlace.lon);
                toMarkerOptions.position(toLatLng).visible(true);
            }

            // The old marker is removed before a new one is added, so repeated calls do not leave
            // duplicate markers on the map.
            if (mFromMarker != null){
                mFromMarker.remove();
            }
            mFromMarker = mGoogleMap.addMarker(fromMarkerOptions);
            if (mFromMarker != null){
                mFromMarker.setSnippet(getString(R.string.track_driver_marker_from));
            }


            if (mToMarker != null){
                mToMarker.remove();
            }
            mToMarker = mGoogleMap.addMarker(toMarkerOptions);
            if (mToMarker != null){
                mToMarker.setSnippet(getString(R.string.track_driver_marker_to));
            }


            // With both ends known, the camera fits both points with 70 dp of padding on each
            // side.
            if (fromLatLng != null && toLatLng != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(fromLatLng);
                builder.include(toLatLng);

                int padding = (int) Utils.dp2Px(70f, this);
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                mGoogleMap.moveCamera(cu);
            }
            else if (fromLatLng != null){
                CameraPosition position = mGoogleMap.getCameraPosition();

                // Pickup alone centres on it at zoom 15, unless the user is already closer than
                // 14. For example, zoom 16 is kept and zoom 12 becomes 15.
                float zoom = 15f;
                if (position.zoom > 14){
                    zoom = position.zoom;
                }
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(fromLatLng, zoom));
            }
        }
        catch (Throwable throwable) {
            // The map may not be laid out yet; retry shortly
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The retry repeats every second until a run succeeds or the activity stops
                    // being resumed.
                    if (isActivityResumed()) {
                        setupGoogleMap();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map so that later setupGoogleMap calls, including those from onResume, can
        // draw on it.
        mGoogleMap = googleMap;

        setupGoogleMap();
    }

}
