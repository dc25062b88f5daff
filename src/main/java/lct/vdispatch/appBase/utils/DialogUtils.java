package lct.vdispatch.appBase.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import lct.vdispatch.appBase.R;

/**
 * The app's message and error dialogs.
 */
public class DialogUtils {

    /**
     * Shows the no-internet error when there is no connection. Returns true when it showed it, so
     * the caller stops.
     */
    public static boolean showErrorIfInternetNotAvailable(Context context) {
        // Connected: returns false and shows nothing, so the caller goes on with its request.
        if (Utils.checkInternet(context)) {
            return false;
        }
        showErrorInternet(context);
        return true;
    }

    /**
     * For a request that got no usable reply: asks the user to check the connection.
     */
    public static void showErrorInternet(Context context) {
        showMessage(context, R.string.error_internet);
    }

    public static void showErrorUnknown(Context context) {
        showMessage(context, R.string.something_wrong_try_again_later);
    }

    /**
     * The internet error when offline, the unknown error otherwise.
     */
    public static void showErrorInternetOrUnknown(Context context) {
        // Checks the connection at the moment of the error, not when the request was sent.
        if (Utils.checkInternet(context)) {
            showErrorUnknown(context);
        } else {
            showErrorInternet(context);
        }
    }

    public static void showMessage(Context context, int messageResId) {
        // A null context shows nothing and does not throw.
        if (context == null) {
            return;
        }
        showMessage(context, context.getString(messageResId));
    }

    /**
     * A dialog with the message and an OK button. A null context shows nothing; a context with no
     * live activity behind it, where no dialog can be shown, gets a toast instead.
     */
    public static void showMessage(Context context, String message) {
        if (context == null) {
            return;
        }
        Activity activity = ActivityUtils.getActivity(context);
        // A finishing activity gets no dialog. The toast uses the application context so it
        // outlives the activity.
        if (activity == null || activity.isFinishing()) {
            Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            return;
        }
        // A null button listener makes OK only close the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
