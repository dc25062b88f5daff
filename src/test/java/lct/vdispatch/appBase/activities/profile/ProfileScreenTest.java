/*
 * Tests the profile screen of a signed-in rider, opened through BookCab's menu with openFromMenu
 * or built directly. The tests cover edits to name, email and phone, an avatar from the gallery or
 * the camera, sign-out, and account deletion. save taps Save and answers a confirmation if one is
 * showing, and logOutButton finds the sign-out view by its place just before btnLogout. Results of
 * server calls are awaited with waitFor on toasts, visibility or finishing rather than checked
 * right after the tap. PNG supplies the image bytes for both the picked and the captured picture.
 */
package lct.vdispatch.appBase.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import io.realm.Realm;
import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.TripTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.verify.VerificationActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import ls.imagechooser.api.ChooserType;

public class ProfileScreenTest extends TripTestBase {
    /**
     * Decoded once and shared: it is the content of the gallery stream and of the camera's output
     * file.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    @Test
    public void editedNameAndEmailAreSaved() throws Exception {
        signIn("Ann Rider", "2125550123");
        ProfileScreenActivity screen = openFromMenu(R.id.menu_profile, ProfileScreenActivity.class);
        assertEquals("Ann Rider", text(screen, R.id.etPassengerName));
        // The stored national digits are shown masked, and the country code +1 sits in a separate
        // field.
        assertEquals("(212) 555-0123", text(screen, R.id.etPassengerPhone));
        assertEquals("+1", text(screen, R.id.et_country));

        ((EditText) screen.findViewById(R.id.etPassengerName)).setText("Ann Smith");
        ((EditText) screen.findViewById(R.id.email_edt_txt)).setText("ann@example.com");
        // Editing a field reveals Save; after a successful save it goes back to INVISIBLE, as
        // checked at the end.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnSave).getVisibility());
        save(screen);
        waitFor(() -> screen.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
        UserResponse saved = UserService.getInstance().getCurrentUser();
        assertEquals("Ann Smith", saved.name);
        assertEquals("ann@example.com", saved.email);
        // The phone stays as plain digits, because only the name and email changed.
        assertEquals("2125550123", saved.phone_national);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnSave).getVisibility());
    }

    @Test
    public void pictureFromTheGalleryIsUploadedAsAvatar() throws Exception {
        UserResponse user = signIn("Ann Rider", "2125550123");
        ProfileScreenActivity screen = openFromMenu(R.id.menu_profile, ProfileScreenActivity.class);
        screen.findViewById(R.id.profile_image).performClick();
        // Item 1 of the chooser is the gallery, which here starts ACTION_GET_CONTENT; item 0 in
        // the next test is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The gallery waits for the storage permission.
        var asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(App.getAppContext()).grantPermissions(asked.requestedPermissions);
        // Two grant values are passed, one for each of the two permissions the request is expected
        // to hold.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/1");
        // The content URI is served with the PNG bytes, so the app can read the picked picture.
        shadowOf(screen.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(PNG));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        View upload = screen.findViewById(R.id.btnUploadAvatar);
        // The upload button appears only after the picked picture has been processed, so its
        // visibility is polled.
        waitFor(() -> upload.getVisibility() == View.VISIBLE);

        upload.performClick();
        waitFor(() -> screen.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        // The uploaded avatar's name starts with the user's id followed by "-thumb_picked_".
        assertTrue(UserService.getInstance().getCurrentUser().avatar.startsWith(user.id + "-thumb_picked_"));
        assertEquals(View.INVISIBLE, upload.getVisibility());
    }

    @Test
    public void cameraPictureIsKeptWhenTheScreenIsRecreatedMeanwhileAndItsUploadEndsAfterAPause() throws Exception {
        signIn("Ann Rider", "2125550123");
        shadowOf(App.getAppContext()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        var controller = Robolectric.buildActivity(ProfileScreenActivity.class).setup();
        controller.get().findViewById(R.id.profile_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent names an output URI; the test writes the PNG into filesDir/bichooser
        // under that URI's last path segment, where the app then looks for the captured picture.
        Files.write(new File(new File(controller.get().getFilesDir(), "bichooser"), output.getLastPathSegment()).toPath(), PNG);
        // The screen is destroyed and rebuilt before the camera result arrives. The new instance
        // receives REQUEST_CAPTURE_PICTURE with null data, so it must still know the output file
        // to show the upload button.
        controller.recreate();
        shadowOf(controller.get()).callOnActivityResult(ChooserType.REQUEST_CAPTURE_PICTURE, Activity.RESULT_OK, null);
        waitFor(() -> controller.get().findViewById(R.id.btnUploadAvatar).getVisibility() == View.VISIBLE);

        // The upload's reply comes while the screen is paused, and is handled when it resumes.
        controller.get().findViewById(R.id.btnUploadAvatar).performClick();
        // Pausing first lets the reply arrive while paused: the test waits for the server's single
        // call, sleeps 300 ms and runs 50 ms of posted tasks, and only then resumes, after which
        // the success toast must appear.
        controller.pause();
        waitFor(() -> server().calls("profile/upload-avatar") == 1);
        Thread.sleep(300);
        advance(50);
        controller.resume();
        waitFor(() -> controller.get().getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logOutDeletesTheUsersDataAndLeavesTheTokenToSendForTheNextUser() throws Exception {
        // Both sign in before the start's token fetch has come back, so neither sign-in carried it.
        signIn("Bob Other", "2125550199");
        UserResponse user = signIn("Ann Rider", "2125550123");
        CloudMessagingHelper push = CloudMessagingHelper.getInstance();
        // Waits until the app holds a push token and it equals the one the server stored for Ann's
        // phone.
        waitFor(() -> push.getToken(App.getAppContext()) != null && push.getToken(App.getAppContext()).equals(server().pushToken("2125550123")));
        Realm realm = Realm.getDefaultInstance();
        // A completed trip with its driver and a card, all owned by Ann, are stored so that the
        // sign-out can be checked to remove them; the Driver count confirms the driver row exists.
        realm.executeTransaction(db -> {
            Trip ride = new Trip();
            ride.setObjectId(1);
            ride.setUserId(user.id);
            ride.setStatus(TripStatus.Completed);
            ride.setCurrentDriver(db.createObject(Driver.class));
            db.insert(ride);
            CreditCard card = new CreditCard();
            card.setObjectId(1);
            card.setUserId(user.id);
            db.insert(card);
        });
        assertEquals(1, realm.where(Driver.class).count());

        ActivityController<BookCabActivity> book = Robolectric.buildActivity(BookCabActivity.class).setup();
        ProfileScreenActivity screen = openFromMenu(book, R.id.menu_profile, ProfileScreenActivity.class);
        logOutButton(screen).performClick();
        confirm();
        waitFor(screen::isFinishing);
        assertNull(UserService.getInstance().getCurrentUser());
        // The counts of trips, drivers and cards must all be zero, so each one was removed.
        assertEquals(0, realm.where(Trip.class).count() + realm.where(Driver.class).count() + realm.where(CreditCard.class).count());
        // The BookCab screen left behind must finish once it is paused and resumed after the
        // sign-out.
        assertTrue(book.pause().resume().get().isFinishing());

        signIn("Bob Other", "2125550199");
        // Bob signs in again; registering again must send the kept token, so the server ends up
        // holding it for Bob's phone.
        push.registerPushNotification(App.getAppContext());
        waitFor(() -> push.getToken(App.getAppContext()).equals(server().pushToken("2125550199")));
    }

    @Test
    public void newPhoneIsVerifiedBeforeItIsKept() throws Exception {
        signIn("Ann Rider", "2125550123");
        ProfileScreenActivity screen = openFromMenu(R.id.menu_profile, ProfileScreenActivity.class);
        ((EditText) screen.findViewById(R.id.email_edt_txt)).setText("ann@example.com");
        ((EditText) screen.findViewById(R.id.etPassengerPhone)).setText("2125550177");
        save(screen);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent verify = nextStarted(screen, VerificationActivity.class);
        // The new number goes to verification in the args, while the stored phone stays 2125550123
        // until it is verified.
        assertEquals("2125550177", ((VerificationActivity.Arguments) verify.getSerializableExtra("args")).phone_national);
        assertEquals("2125550123", UserService.getInstance().getCurrentUser().phone_national);
    }

    @Test
    public void deleteAccountRemovesItOnTheServerAndLogsOut() throws Exception {
        UserResponse user = signIn("Ann Rider", "2125550123");
        // The principal is taken before the deletion, so the server can still be called as this
        // user afterwards.
        var principal = UserService.getInstance().getPrincipal(App.getAppContext(), user);
        ProfileScreenActivity screen = openFromMenu(R.id.menu_profile, ProfileScreenActivity.class);
        screen.findViewById(R.id.btnLogout).performClick();
        confirm();
        waitFor(screen::isFinishing);
        assertNull(UserService.getInstance().getCurrentUser());
        AppStartRequestModel start = new AppStartRequestModel();
        start.init(App.getAppContext());
        // app/start answering UNAUTHORIZED for the old principal shows that the account is gone on
        // the server.
        assertEquals(ResponseCodes.UNAUTHORIZED, PlexsussServiceFactory.create(principal).appStart(start).execute().body().code);
    }

    @Test
    public void wrongEmailPhoneTakenOrInvalidPhoneOrOpenRideShowItsMessage() throws Exception {
        signIn("Bob Other", "2125550199");
        UserResponse user = signIn("Ann Rider", "2125550123");
        ProfileScreenActivity screen = openFromMenu(R.id.menu_profile, ProfileScreenActivity.class);
        EditText email = screen.findViewById(R.id.email_edt_txt), phone = screen.findViewById(R.id.etPassengerPhone);
        // The first two saves fail the local checks, "ann@" and the two-digit phone, and show
        // their toasts at once, so nothing is sent.
        email.setText("ann@");
        save(screen);
        assertEquals(screen.getString(R.string.email_wrong), ShadowToast.getTextOfLatestToast());
        email.setText("ann@example.com");
        phone.setText("12");
        save(screen);
        assertEquals(screen.getString(R.string.phone_wrong), ShadowToast.getTextOfLatestToast());
        // 2125550199 belongs to Bob, who signed in first, so the server refuses it as taken and
        // Ann's stored phone is unchanged.
        phone.setText("2125550199");
        save(screen);
        waitFor(() -> screen.getString(R.string.update_profile_phone_not_available).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2125550123", UserService.getInstance().getCurrentUser().phone_national);
        // Six digits pass the local check but the server rejects them as invalid, so that toast is
        // polled.
        phone.setText("212555");
        save(screen);
        waitFor(() -> screen.getString(R.string.update_profile_phone_invalid).equals(ShadowToast.getTextOfLatestToast()));

        // With an open trip, both the delete and the sign-out views are refused with the
        // remaining-trips message; the reset keeps the second check from matching the first toast.
        bookTrip(user, false);
        screen.findViewById(R.id.btnLogout).performClick();
        assertEquals(screen.getString(R.string.profile_logout_error_remaining_trips), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        logOutButton(screen).performClick();
        assertEquals(screen.getString(R.string.profile_logout_error_remaining_trips), ShadowToast.getTextOfLatestToast());
    }

    /** The sign-out view, just before the one that removes the account. */
    private static View logOutButton(Activity screen) {
        View delete = screen.findViewById(R.id.btnLogout);
        // Takes the sibling at the index just below btnLogout in the same parent.
        return ((ViewGroup) delete.getParent()).getChildAt(((ViewGroup) delete.getParent()).indexOfChild(delete) - 1);
    }

    /** Save; the masked phone differs from the stored digits, so the screen asks to confirm it. */
    private static void save(Activity screen) {
        screen.findViewById(R.id.btnSave).performClick();
        // When a local check fails first, only a toast shows, so no dialog is answered.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) confirm();
    }
}
