/*
 * Shows the signed-in user's name, email, phone, dial-code country and avatar, and lets them edit
 * and save these, replace the avatar, log out or delete the account. onCreate fills the fields
 * from UserService's current user and attaches MonitorChangeTextWatchers, which keep the shared
 * mChangeCounter equal to the number of fields that differ from their saved values.
 * updateChangesState shows the save button when that count is above zero or the picked country
 * code differs from mOriginCountry. Saving validates the input, asks for confirmation if the phone
 * changed, and then hands a request to UpdateProfileDialogFragment. That dialog's success callback
 * resets the baselines. For the avatar, storage permissions are checked, then ImageChooserManager
 * runs, onImageChosen previews the thumbnail, and the upload button opens
 * UploadAvatarFragmentDialog.
 */
package lct.vdispatch.appBase.activities.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.redmadrobot.inputmask.MaskedTextChangedListener;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.Realm;

import java.io.File;
import java.lang.ref.WeakReference;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.countryPicker.CountryPickerActivity;
import lct.vdispatch.appBase.activities.history.RidesFragment;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.Country;
import lct.vdispatch.appBase.utils.KeyboardUtils;
import lct.vdispatch.appBase.utils.Utils;

import ls.imagechooser.api.ChooserType;
import ls.imagechooser.api.ChosenImage;
import ls.imagechooser.api.ChosenImages;
import ls.imagechooser.api.ImageChooserListener;
import ls.imagechooser.api.ImageChooserManager;

/**
 * Implements the image chooser and both dialog listener interfaces, so the chooser and the update
 * and upload dialogs report their results back to this activity.
 */
public class ProfileScreenActivity extends BaseActivity implements
        ImageChooserListener,
        UpdateProfileDialogFragment.Listener,
        UploadAvatarFragmentDialog.Listener{

    private ImageButton mBtnUploadAvatar;
    private RelativeLayout mLyBackButton;
    private EditText mEtName;
    private EditText mEtEmail;
    private EditText mEtPhone;
    private TextView mTvCountry;
    private RelativeLayout mLyCountryPicker;
    private TextView mTvRemoveAccount;
    private LinearLayout mLyProfile;
    private ImageView mImgCountryFlag;
    private CircleImageView mImgAvatar;
    private RelativeLayout mLySaveButton;
    private ProgressBar mPgbAvatar;
    /**
     * Thumbnail chosen but not yet uploaded; it is set in onImageChosen and cleared after a
     * successful upload, and btnUploadAvatar_Clicked uploads only while it is set and the file
     * still exists.
     */
    private File mNewAvatarFile;

    /**
     * Country last loaded or saved; updateChangesState compares its region code with the Country
     * held in the tag of mTvCountry.
     */
    private Country mOriginCountry;
    /**
     * The watchers are kept in fields so that setupMonitorEditTexts can detach the old ones before
     * attaching new ones with fresh baselines.
     */
    private MonitorChangeTextWatcher mNameMonitorTextWatcher;
    private MonitorChangeTextWatcher mEmailMonitorTexWatcher;
    private MonitorChangeTextWatcher mPhoneMonitorChangeTextWatcher;
    private MonitorChangeTextWatcher mDialCodeMonitorChangeTextWatcher;
    /**
     * Number of watched fields whose text currently differs from its baseline; each of the four
     * watchers adds at most 1, so it stays between 0 and 4. For example, editing name and email
     * gives 2, and reverting the email gives 1.
     */
    private int mChangeCounter;

    private ImageChooserManager imageChooserManager;
    // The file the camera was told to write, kept across recreation for reinitializeImageChooser.
    private String mCapturePath;

    /**
     * A case label in the same switch as the chooser codes, so it is necessarily distinct from
     * them.
     */
    private final static int REQUEST_COUNTRY_PICKER = 1001;

    // request codes used by the image chooser library
    private final static int REQUEST_PICK_PICTURE = ChooserType.REQUEST_PICK_PICTURE;
    private final static int REQUEST_CAPTURE_PICTURE = ChooserType.REQUEST_CAPTURE_PICTURE;

    /**
     * Permission request codes that tell onRequestPermissionsResult which action, gallery or
     * camera, to resume once access is granted.
     */
    private final int REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_GALLERY = 10001;
    private final int REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_CAMERA = 10002;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring the capture path lets reinitializeImageChooser find the camera output if the
        // activity was recreated while the camera was open.
        if (savedInstanceState != null)
            mCapturePath = savedInstanceState.getString("capture_path");

        final UserResponse user = UserService.getInstance().getCurrentUser();
        // Without a signed-in user there is nothing to show, so the screen closes before the
        // layout is inflated.
        if (user == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_profile_screen);

        mLyBackButton = findViewById(R.id.lyBackButton);
        mEtName = findViewById(R.id.etPassengerName);
        mEtEmail = findViewById(R.id.email_edt_txt);
        mEtPhone = findViewById(R.id.etPassengerPhone);
        mImgAvatar = findViewById(R.id.profile_image);
        mTvCountry = findViewById(R.id.et_country);
        mLyCountryPicker = findViewById(R.id.text_country_picker);
        mTvRemoveAccount = findViewById(R.id.btnLogout);
        mPgbAvatar = findViewById(R.id.progressBarAvatarImage);
        mLyProfile = findViewById(R.id.profile_layout);
        mImgCountryFlag = findViewById(R.id.image);
        mLySaveButton = findViewById(R.id.btnSave);
        mBtnUploadAvatar = findViewById(R.id.btnUploadAvatar);

        mEtName.setText(user.name);
        mEtEmail.setText(user.email);
        mEtPhone.setText(user.phone_national);

        // This Country is stored as the tag of mTvCountry; btnSave_Clicked and updateChangesState
        // read the selected country from that tag, while the text shows only the dial code.
        mOriginCountry = new Country();
        mOriginCountry.setCode(user.phone_region_code);
        mOriginCountry.setDialCode(user.phone_dial_code);

        mTvCountry.setTag(mOriginCountry);
        mTvCountry.setText(mOriginCountry.getDialCode());
        mImgCountryFlag.setImageResource(mOriginCountry.getDrawableId());

        SettingsResponse settings = UserService.getInstance().getSettings();
        String userAvatarUrl = PlexussUtils.getPassengerAvatarUrl(user.avatar, settings);
        // With no avatar URL, the avatar view keeps its default image.
        if (!TextUtils.isEmpty(userAvatarUrl)) {
            Glide.with(this).load(userAvatarUrl).into(mImgAvatar);
        }

        // The watchers are attached only after the fields hold the stored values, so filling the
        // fields above is not counted as an edit.
        mChangeCounter = 0;
        setupMonitorEditTexts(user);

        // Hides the account control while a previous trip has to be resumed; the logout and delete
        // handlers also return early in that case.
        if (TrackingTripNavigator.getInstance().isResumePreviousTripNeeded(this))
            mTvRemoveAccount.setVisibility(View.GONE);

        // The mask groups ten digits as "([000]) [000]-[0000]", so "5551234567" shows as "(555)
        // 123-4567". Running setText through the listener redisplays the stored number in that
        // format.
        if (!UserService.getInstance().getSettings().phone_mask_disabled) {
            MaskedTextChangedListener phoneMaskTextChangeListener = MaskedTextChangedListener.Companion.installOn(mEtPhone, "([000]) [000]-[0000]", null);
            phoneMaskTextChangeListener.setText(user.phone_national, mEtPhone, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the camera output path so onCreate can restore it after recreation.
        outState.putString("capture_path", mCapturePath);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks on every resume, so the screen closes if the stored user was cleared while it
        // was in the background, for instance by performLogout.
        final UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return;
        }
    }

    private void setupMonitorEditTexts(UserResponse user) {
        // The views are unbound when onCreate returned early, so there is nothing to attach to.
        if (mEtName == null) return;

        // Old watchers are removed first; otherwise reinstalling after a save would stack
        // watchers, and a single edit would be counted twice.
        if (mNameMonitorTextWatcher != null)
            mEtName.removeTextChangedListener(mNameMonitorTextWatcher);

        if (mEmailMonitorTexWatcher != null)
            mEtEmail.removeTextChangedListener(mEmailMonitorTexWatcher);

        if (mPhoneMonitorChangeTextWatcher != null)
            mEtPhone.removeTextChangedListener(mPhoneMonitorChangeTextWatcher);

        if (mDialCodeMonitorChangeTextWatcher != null)
            mTvCountry.removeTextChangedListener(mDialCodeMonitorChangeTextWatcher);

        // With a null user no watchers are attached, so mChangeCounter stops changing.
        if (user != null) {
            mNameMonitorTextWatcher = new MonitorChangeTextWatcher(user.name);
            mEmailMonitorTexWatcher = new MonitorChangeTextWatcher(user.email);
            mPhoneMonitorChangeTextWatcher = new MonitorChangeTextWatcher(user.phone_national);
            // The dial-code watcher observes mTvCountry, whose text changes only when the country
            // picker returns.
            mDialCodeMonitorChangeTextWatcher = new MonitorChangeTextWatcher(user.phone_dial_code);

            mEtName.addTextChangedListener(mNameMonitorTextWatcher);
            mEtEmail.addTextChangedListener(mEmailMonitorTexWatcher);
            mEtPhone.addTextChangedListener(mPhoneMonitorChangeTextWatcher);
            mTvCountry.addTextChangedListener(mDialCodeMonitorChangeTextWatcher);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results, including a cancelled camera capture, are ignored.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_PICK_PICTURE:
            case REQUEST_CAPTURE_PICTURE:
                try {
                    // The manager is null if the activity was recreated between launching the
                    // chooser and receiving the result, so it is rebuilt from mCapturePath.
                    if (imageChooserManager == null)
                        reinitializeImageChooser(requestCode);
                    // submit processes the returned intent; the outcome arrives through
                    // onImageChosen, onImagesChosen or onError.
                    imageChooserManager.submit(requestCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_COUNTRY_PICKER:
                Country country = CountryPickerActivity.getCountry(data);
                if (country != null) {
                    try {
                        mImgCountryFlag.setImageResource(country.getDrawableId());
                        // Setting the dial code text fires the dial-code watcher, and the tag
                        // holds the full Country for saving.
                        mTvCountry.setText(country.getDialCode());
                        mTvCountry.setTag(country);

                        // Still needed after the watcher: two countries that share a dial code
                        // differ only by region code, which the text watcher cannot see.
                        updateChangesState();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// events

    public void imgAvatar_Clicked(View view) {
        // Index 2 (cancel) matches no case below, so choosing it only closes the dialog.
        String[] itemLabels = {
                getString(R.string.photo_take_from_camera),
                getString(R.string.photo_take_from_gallery),
                getString(R.string.cancel)};

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.photo_select_title);
        alert.setItems(itemLabels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        startTakePicture();
                        break;
                    case 1:
                        startChoosePictureFromGallery();
                        break;
                }
            }
        });
        alert.show();
    }

    public void btnUploadAvatar_Clicked(View view) {
        UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return;
        }

        // Uploads only if the chosen file still exists; otherwise the button is hidden because
        // there is nothing to send.
        if (mNewAvatarFile != null && mNewAvatarFile.exists()) {
            UploadAvatarFragmentDialog.createAndShow(this, "upload-dialog",
                    UserService.getInstance().getPrincipal(this, user), mNewAvatarFile);
        } else {
            if (mBtnUploadAvatar != null)
                mBtnUploadAvatar.setVisibility(View.INVISIBLE);
        }
    }

    public void btnSave_Clicked(View view) {
        KeyboardUtils.hideKeyboard(this);

        final UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return;
        }

        // Email is checked before phone, and the first failure shows a toast and stops the save.
        final String email = mEtEmail.getText().toString();
        if (!Utils.isValidEmail(email)) {
            Toast.makeText(this, R.string.email_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        final String phone = mEtPhone.getText().toString();
        // The tag is set in onCreate and replaced only by a picked country, so it holds the
        // country currently shown.
        final Country country = (Country) mTvCountry.getTag();
        if (!Utils.isValidPhoneNumber(country, phone)) {
            Toast.makeText(this, R.string.phone_wrong, Toast.LENGTH_LONG).show();
            return;
        }

        final String name = mEtName.getText().toString();

        // The runnable holds the activity only weakly while the confirmation dialog waits; if the
        // activity has been collected, run does nothing.
        final WeakReference<ProfileScreenActivity> weakThis = new WeakReference<>(this);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ProfileScreenActivity thisRef = weakThis.get();
                if (thisRef == null)
                    return;

                final ProfileUpdateRequestModel request = new ProfileUpdateRequestModel();
                // init runs first, then the fields are set from values captured at click time, so
                // edits made while the dialog is open are not sent.
                request.init(thisRef);
                request.name = name;
                request.email = email;
                request.phone_national = phone;
                request.phone_dial_code = country.getDialCode();
                request.phone_region_code = country.getCode();

                final Principal principal = UserService.getInstance().getPrincipal(thisRef, user);
                // The dialog performs the update and reports back through onUpdateProfileSuccess
                // or onUpdateProfileFailedAuthentication, which this activity implements.
                UpdateProfileDialogFragment dialog = UpdateProfileDialogFragment.create(thisRef, getString(R.string.busy_saving), principal, request);
                dialog.show(getSupportFragmentManager(), "update-dialog");
            }
        };

        // The phone counts as changed if the national number or the dial code differs; a region
        // code change alone skips the confirmation.
        boolean isChangedPhone = !TextUtils.equals(phone, user.phone_national)
                || !TextUtils.equals(country.getDialCode(), user.phone_dial_code);
        if (!isChangedPhone) {
            runnable.run();
        } else {
            // The confirmation's title shows the number formatted for the chosen country; "no"
            // drops the save and "yes" runs the same runnable.
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(Utils.formatPhoneNumber(country, phone))
                    .setMessage(R.string.confirm_phone_number_correct)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runnable.run();
                        }
                    })
                    .show();
        }
    }

    public void startCountryPicker(View view) {
        Intent countryPickerIntent = new Intent(this, CountryPickerActivity.class);
        // The chosen country comes back in the REQUEST_COUNTRY_PICKER case of onActivityResult.
        startActivityForResult(countryPickerIntent, REQUEST_COUNTRY_PICKER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Checks the current state of both permissions instead of grantResults. If either is
        // missing, only the two storage request codes get a toast, and any other code is ignored.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_GALLERY
                    || requestCode == REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_CAMERA) {
                Toast.makeText(this, R.string.photo_access_failed, Toast.LENGTH_SHORT).show();
            }

            return;
        }

        // Both permissions are now held, so the method that asked is called again and passes its
        // own check this time.
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_GALLERY:
                startChoosePictureFromGallery();
                break;
            case REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_CAMERA:
                startTakePicture();
                break;
        }
    }

    public void btnDeleteAccount_Clicked(View view) {
        KeyboardUtils.hideKeyboard(this);
        if (TrackingTripNavigator.getInstance().isResumePreviousTripNeeded(this)) return;

        // An account with any ride matching the rides query cannot be deleted.
        final long count = getRideTripsCount();
        if (count > 0) {
            Toast.makeText(this, R.string.profile_logout_error_remaining_trips, Toast.LENGTH_SHORT).show();
            return;
        }

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.profile_delete_account_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The deletion itself is left to DeleteAccountFragmentDialog.
                        DeleteAccountFragmentDialog.create(ProfileScreenActivity.this)
                                .show(getSupportFragmentManager(), "delete-account");
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void btnLogout_Clicked(View view) {
        KeyboardUtils.hideKeyboard(this);
        if (TrackingTripNavigator.getInstance().isResumePreviousTripNeeded(this)) return;

        // The same rule as for deleting: logout is refused while any ride remains.
        final long count = getRideTripsCount();
        if (count > 0) {
            Toast.makeText(this, R.string.profile_logout_error_remaining_trips, Toast.LENGTH_SHORT).show();
            return;
        }

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.profile_logout_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performLogout();
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Static, so it can be called without this screen. The Realm tables are cleared in one
     * transaction, and the instance is closed in finally even if the transaction throws. Then the
     * messaging token is marked as not sent and the stored user is cleared, which makes the
     * getCurrentUser checks on this screen finish it.
     */
    public static void performLogout() {
        final Realm localRealm = Realm.getDefaultInstance();
        try {
            localRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.delete(CreditCard.class);
                    realm.delete(Trip.class);
                    realm.delete(Driver.class);
                }
            });
        } finally {
            localRealm.close();
        }

        CloudMessagingHelper.getInstance().markAsNotSentTokenToServer(App.getAppContext());

        UserService.getInstance().saveCurrentUser(null);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// helper methods

    private long getRideTripsCount() {
        // Counts the rows returned by the query RidesFragment uses, run on this activity's view
        // Realm.
        return RidesFragment.getRidesQuery(this, getRealmForView()).count();
    }

    private void startChoosePictureFromGallery() {
        try {
            // Both storage permissions are needed. If either is missing, the request is made and
            // this method returns; onRequestPermissionsResult calls it again after a grant.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_GALLERY);
                return;
            }

            // A new manager is created each time and old files are cleared before the gallery
            // opens.
            imageChooserManager = new ImageChooserManager(this, REQUEST_PICK_PICTURE, true);
            imageChooserManager.setImageChooserListener(this);
            imageChooserManager.clearOldFiles();
            imageChooserManager.choose();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startTakePicture() {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_CAMERA);
                return;
            }

            imageChooserManager = new ImageChooserManager(this, REQUEST_CAPTURE_PICTURE, true);
            imageChooserManager.setImageChooserListener(this);
            imageChooserManager.clearOldFiles();
            // For the camera, choose returns the output path; it is saved so onSaveInstanceState
            // can persist it for reinitializeImageChooser.
            mCapturePath = imageChooserManager.choose();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// delegates ImageChooserListener

    @Override
    public void onError(String reason) {
        // The toast is posted to the UI thread, so it works from whatever thread the chooser calls
        // back on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ProfileScreenActivity.this, reason, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onImageChosen(ChosenImage image) {
        // Only the thumbnail is used, and a missing image, path or file is ignored without a
        // message.
        if (image == null) return;

        String thumbnailPath = image.getFileThumbnail();
        if (thumbnailPath == null) return;

        final File file = new File(thumbnailPath);
        if (!file.exists()) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Existence is checked again because the file could be removed between posting and
                // running.
                if (file.exists()) {
                    mNewAvatarFile = file;
                    Glide.with(ProfileScreenActivity.this).load(file).into(mImgAvatar);

                    if (mBtnUploadAvatar != null)
                        mBtnUploadAvatar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onImagesChosen(ChosenImages images) {
        // Only the first of several images is used; an empty set does nothing.
        if (images != null && images.size() > 0)
            onImageChosen(images.getImage(0));
    }

    /**
     * Rebuilds the manager for the same request type with multiple selection off; reinitialize
     * gets the saved capture path so a camera result can still be found.
     */
    private void reinitializeImageChooser(int chooserType) {
        imageChooserManager = new ImageChooserManager(this,
                chooserType, true);
        Bundle extras = new Bundle();
        extras.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
        imageChooserManager.setExtras(extras);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(mCapturePath);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// delegates UpdateProfileDialogFragment.Listener

    @Override
    public void onUpdateProfileSuccess(UpdateProfileDialogFragment dialog,
                                       ProfileUpdateResponseModel response,
                                       Intent startTripIntent) {

        try {
            // Reattaches the watchers using whatever UserService now reports as the current user,
            // so the saved values become the new baselines.
            setupMonitorEditTexts(UserService.getInstance().getCurrentUser());
            // The saved country becomes the one that later edits are compared with.
            mOriginCountry = (Country) mTvCountry.getTag();
            // The counter is reset by hand because the new watchers have not counted anything yet,
            // and the save button is hidden to match.
            mChangeCounter = 0;
            mLySaveButton.setVisibility(View.INVISIBLE);

            // If the response carries an intent to start a trip, it is opened instead of showing
            // the success toast.
            if (startTripIntent == null)
                Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
            else
                startActivity(startTripIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdateProfileFailedAuthentication(UpdateProfileDialogFragment dialog, ProfileUpdateResponseModel response) {
        // An authentication failure closes the screen.
        finish();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// delegates UploadAvatarFragmentDialog.Listener

    @Override
    public void onUploadAvatarSuccess(UploadAvatarFragmentDialog dialog) {
        try {
            // Clearing the pending file means the upload button has nothing left to send.
            mNewAvatarFile = null;
            if (mBtnUploadAvatar != null)
                mBtnUploadAvatar.setVisibility(View.INVISIBLE);

            Toast.makeText(this, R.string.upload_success, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A separate try block, so a failure in the first block does not stop the avatar from
        // reloading.
        try {
            UserResponse user = UserService.getInstance().getCurrentUser();
            if (user == null || TextUtils.isEmpty(user.avatar)) return;

            SettingsResponse settings = UserService.getInstance().getSettings();
            String userAvatarUrl = PlexussUtils.getPassengerAvatarUrl(user.avatar, settings);
            if (TextUtils.isEmpty(userAvatarUrl)) return;

            // The current drawable, the local preview, stays visible as a placeholder until the
            // server image loads.
            Glide.with(this).load(userAvatarUrl)
                    .placeholder(mImgAvatar.getDrawable())
                    .into(mImgAvatar);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUploadAvatarFailedUnauthorized(UploadAvatarFragmentDialog dialog) {
        // An unauthorized upload closes the screen.
        finish();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// helper classes

    private void updateChangesState() {
        // Changed if any watched text differs or the region code differs. For example, a counter
        // of 0 with the same code hides the button; INVISIBLE keeps its layout space.
        boolean hasChanged = mChangeCounter > 0
                || !TextUtils.equals(mOriginCountry.getCode(), ((Country) mTvCountry.getTag()).getCode());

        if (mLySaveButton != null) {
            if (hasChanged)
                mLySaveButton.setVisibility(View.VISIBLE);
            else
                mLySaveButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Non-static inner class, so it can update the activity's mChangeCounter and call
     * updateChangesState.
     */
    class MonitorChangeTextWatcher implements TextWatcher {
        private String mOriginText;
        /**
         * True while this watcher has added its 1 to mChangeCounter.
         */
        private boolean mHasIncreaseChangeCounter;

        MonitorChangeTextWatcher(String originText) {
            // A null stored value becomes "", so an empty field counts as unchanged.
            mOriginText = originText == null ? "" : originText;
            mHasIncreaseChangeCounter = false;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String comparedText = editable.toString();
            // The counter moves only when the text crosses between equal and different. For
            // example, "Ann" to "Anna" adds 1, "Annab" adds nothing, and going back to "Ann"
            // subtracts 1.
            if (TextUtils.equals(mOriginText, comparedText)) {
                if (mHasIncreaseChangeCounter) {
                    mChangeCounter--;
                    mHasIncreaseChangeCounter = false;
                }
            } else {
                if (!mHasIncreaseChangeCounter) {
                    mChangeCounter++;
                    mHasIncreaseChangeCounter = true;
                }
            }

            updateChangesState();
        }
    }
}
