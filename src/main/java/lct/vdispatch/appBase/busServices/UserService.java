/*
 * Holds the signed-in user and the app settings in two private SharedPreferences files and caches
 * each in memory after its first load. Reads and writes go through one lock. The access token is
 * encrypted with a key derived from the package name and the install ID. getInstance creates the
 * singleton on demand from the app context. saveAppStartResponse stores settings and then, when
 * asked, the user. getPrincipal turns a user into the identity used for requests.
 */
package lct.vdispatch.appBase.busServices;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.security.GeneralSecurityException;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.utils.DeviceUtils;
import lct.vdispatch.appBase.utils.Encryptor;

public class UserService {
    /**
     * These strings are only preference keys; changing one leaves values stored under the old key
     * unread.
     */
    private static final String U_ID = "B6C5-9A05-1";
    private static final String U_NAME = "4BC7-552B-2";
    private static final String U_ACCESS_TOKEN = "763D-4D50-0";
    private static final String U_EMAIL = "4424-A047-4";
    private static final String U_AVATAR = "084A-B186F-3";
    private static final String U_PHONE_NATIONAL = "A37C-4C421-5";
    private static final String U_PHONE_DIAL_CODE = "C2291-32F79-6";
    private static final String U_PHONE_REGION_CODE = "DFF242-FD232-7";

    /**
     * Stored in the app-data file, not the user file, so clearing the user on sign-out keeps the
     * settings.
     */
    private static final String A_SETTINGS_RESPONSE = "7DA4SDF-4B4-0";

    private static UserService sUserService;
    private SharedPreferences mUserPrefs, mAppDataPrefs;
    /**
     * Guards the cached user and settings and their preference writes.
     */
    private final Object mLocker;
    private final Gson mGson;
    private Encryptor mEncryptor;

    private UserResponse mUser;
    private SettingsResponse mSettings;
    /**
     * These flags tell "not loaded yet" apart from "loaded and null", so a signed-out state does
     * not reread preferences on every call.
     */
    private boolean mIsUserLoaded, mIsSettingsLoaded;

    private UserService(Context context) {
        mUserPrefs = context.getSharedPreferences("F873D4C7-F009-444E-8BA0-2412B22ADC3B", Context.MODE_PRIVATE);
        mAppDataPrefs = context.getSharedPreferences("9A8F4536-3655-423A-BFE8-751CD2D4E93D", Context.MODE_PRIVATE);
        mLocker = new Object();
        mGson = GsonFactory.create();

        // The key is derived by joining the package name, a constant and the install ID, taking
        // that string's hashCode, and appending a fixed suffix.
        String password = context.getPackageName() + "&3-42" + DeviceUtils.getInstallID(context);
        password = "" + password.hashCode() + "F9E5$*97";
        // The result is cut to at most 12 characters. For example, a 10-character hash such as
        // -123456789 keeps only the first two suffix characters.
        password = password.substring(0, Math.min(password.length(), 12));

        mEncryptor = new Encryptor(password);
    }

    public static void init(Context context) {
        if (sUserService == null) {
            // A null context falls back to the app context; once the singleton exists, later calls
            // do nothing.
            context = (context == null) ? App.getAppContext() : context;
            sUserService = new UserService(context);
        }
    }

    public static UserService getInstance() {
        if (sUserService == null) {
            init(App.getAppContext());
        }
        return sUserService;
    }

    public boolean isLoggedIn() {
        synchronized (mLocker) {
            return getCurrentUser() != null;
        }
    }

    public UserResponse getCurrentUser(boolean forceCloneObject) {
        synchronized (mLocker) {
            if (!mIsUserLoaded) {
                mUser = loadUser(mUserPrefs);
                mIsUserLoaded = true;
            }

            // The clone lets callers edit the result without changing the cached user.
            if (forceCloneObject) return cloneUser(mUser);
            else return mUser;
        }
    }

    public UserResponse getCurrentUser() {
        return getCurrentUser(false);
    }

    public void saveCurrentUser(UserResponse value) {
        synchronized (mLocker) {
            final SharedPreferences.Editor editor = mUserPrefs.edit();
            if (value == null) {
                editor.clear();
            } else {
                editor
                        .putString(U_NAME, value.name)
                        .putString(U_ACCESS_TOKEN, encrypt(value.access_token))
                        .putLong(U_ID, value.id)
                        .putString(U_EMAIL, value.email)
                        .putString(U_AVATAR, value.avatar)
                        .putString(U_PHONE_NATIONAL, value.phone_national)
                        .putString(U_PHONE_DIAL_CODE, value.phone_dial_code)
                        .putString(U_PHONE_REGION_CODE, value.phone_region_code);
            }
            // commit writes synchronously, so the preferences are on disk before the cache is
            // updated.
            editor.commit();

            // A copy is cached so that later edits to value do not reach it. A null value clears
            // the cache and marks it loaded, which makes isLoggedIn false.
            mUser = cloneUser(value);
            mIsUserLoaded = true;
        }
    }

    public SettingsResponse getSettings() {
        synchronized (mLocker) {
            // Once loaded, preferences are skipped. If the stored JSON is missing or fails to
            // parse, the flag stays false and the next call tries again.
            String settingsJson = mIsSettingsLoaded ? null : mAppDataPrefs.getString(A_SETTINGS_RESPONSE, null);
            if (!TextUtils.isEmpty(settingsJson)) {
                try {
                    mSettings = mGson.fromJson(settingsJson, SettingsResponse.class);
                    mIsSettingsLoaded = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Forced to false on every returned settings object, including one just read from storage.
        if (mSettings != null) mSettings.can_login_by_facebook = false;
        return mSettings;
    }

    public void saveAppStartResponse(AppStartResponseModel source, boolean forceUpdate) {
        synchronized (mLocker) {
            this.saveSettings(source.settings);
            // The user is replaced only when the response has one or forceUpdate is set;
            // forceUpdate with a null user signs out by clearing the user preferences.
            if (source.user != null || forceUpdate) this.saveCurrentUser(source.user);
        }
    }

    public void saveSettings(SettingsResponse value) {
        synchronized (mLocker) {
            mSettings = value;
            mIsSettingsLoaded = true;

            if (value != null) {
                final String settingsJson = mGson.toJson(value);
                final SharedPreferences.Editor editor = mAppDataPrefs.edit();
                editor.putString(A_SETTINGS_RESPONSE, settingsJson);
                editor.commit();
            } else {
                // Unlike the commit above, removal uses apply, which writes to disk in the
                // background.
                mAppDataPrefs.edit().remove(A_SETTINGS_RESPONSE).apply();
            }
        }
    }

    public Principal getPrincipal(Context context, UserResponse user) {
        // A principal is built from the context even for a null user; only the id and token come
        // from the user.
        Principal principal = Principal.create(context);
        if (user != null) {
            principal.user_id = user.id;
            principal.access_token = user.access_token;
        }
        return principal;
    }

    public Principal getCurrentPrincipal(Context context) {
        return getPrincipal(context, getCurrentUser());
    }

    private UserResponse loadUser(SharedPreferences prefs) {
        try {
            String accessToken = prefs.getString(U_ACCESS_TOKEN, null);
            // Without a stored token the user counts as signed out, whatever other fields are
            // stored.
            if (TextUtils.isEmpty(accessToken)) {
                return null;
            } else {
                accessToken = decrypt(accessToken);
                if (TextUtils.isEmpty(accessToken)) {
                    // drop the token that can no longer be decrypted
                    prefs.edit().putString(U_ACCESS_TOKEN, null).apply();
                    // Treated as signed out; the other user fields stay in the preferences until
                    // the next save.
                    return null;
                }
            }

            UserResponse res = new UserResponse();
            res.access_token = accessToken;
            // A missing id reads as 0.
            res.id = prefs.getLong(U_ID, 0);
            res.name = prefs.getString(U_NAME, null);
            res.email = prefs.getString(U_EMAIL, null);
            res.avatar = prefs.getString(U_AVATAR, null);
            res.phone_national = prefs.getString(U_PHONE_NATIONAL, null);
            res.phone_dial_code = prefs.getString(U_PHONE_DIAL_CODE, null);
            res.phone_region_code = prefs.getString(U_PHONE_REGION_CODE, null);
            return res;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Copies only the fields listed here; any other field of UserResponse is left at its default.
     */
    private UserResponse cloneUser(UserResponse source) {
        if (source == null) return null;
        UserResponse res = new UserResponse();
        res.id = source.id;
        res.access_token = source.access_token;
        res.name = source.name;
        res.email = source.email;
        res.avatar = source.avatar;
        res.phone_national = source.phone_national;
        res.phone_dial_code = source.phone_dial_code;
        res.phone_region_code = source.phone_region_code;
        return res;
    }

    private String encrypt(String source) {
        // A null or empty token is stored unchanged, and loadUser then reads it as signed out.
        if (TextUtils.isEmpty(source)) return source;
        try {
            return mEncryptor.encrypt(source);

        } catch (GeneralSecurityException cryptoException) {
            // Wrapped as unchecked, so saveCurrentUser throws before commit is reached and neither
            // the preferences nor the cache change.
            throw new RuntimeException(cryptoException);
        }
    }

    private String decrypt(String encryptedValue) {
        try {
            if (TextUtils.isEmpty(encryptedValue)) return encryptedValue;

            // Any exception gives null, which loadUser handles by dropping the stored token.
            return mEncryptor.decrypt(encryptedValue);

        } catch (Exception ex) {
            return null;
        }
    }
}
