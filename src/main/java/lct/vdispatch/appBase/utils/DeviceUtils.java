package lct.vdispatch.appBase.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The type Device utils.
 */
public class DeviceUtils {

    private static final String PREFS_NAME = "device_utils";
    private static final String INSTALL_ID_KEY = "install_id";

    /**
     * The device's ANDROID_ID, or the install id when the device gives none.
     */
    public static String getDeviceID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings.Secure.getString gives null when the value is unset; TextUtils.isEmpty covers
        // both null and "".
        if (TextUtils.isEmpty(androidId)) {
            return getInstallID(context);
        }
        return androidId;
    }

    /**
     * A random id made on first use and kept in private preferences, so it stays the same for the
     * install and changes when the app is reinstalled or its data cleared.
     */
    public static synchronized String getInstallID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String installId = prefs.getString(INSTALL_ID_KEY, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            // commit writes before it returns, so a call after this one reads the same id.
            prefs.edit().putString(INSTALL_ID_KEY, installId).commit();
        }
        return installId;
    }
}
