// Stand-in for the Facebook SDK's LoginManager: nobody can sign in to Facebook here, so a login
// attempt ends at once in each registered callback's onCancel.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();
    private final Map<CallbackManager, FacebookCallback<LoginResult>> mCallbacks = new LinkedHashMap<>();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallbacks.put(callbackManager, callback);
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        mCallbacks.remove(callbackManager);
    }

    /** No one is logged in, so there is nothing to drop. */
    public void logOut() {
    }

    /**
     * Activity and permissions are ignored; the SDK starts a login activity instead.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        for (FacebookCallback<LoginResult> callback : new ArrayList<>(mCallbacks.values())) {
            callback.onCancel();
        }
    }
}
