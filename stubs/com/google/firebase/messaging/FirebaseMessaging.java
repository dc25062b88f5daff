// Stand-in for Firebase's FirebaseMessaging: this install's push token, made once per process and
// kept until deleteToken drops it (the next getToken then makes a new one).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging sInstance = new FirebaseMessaging();
    private String mToken;

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public synchronized Task<String> getToken() {
        // Lost on restart; a real token persists.
        if (mToken == null) mToken = UUID.randomUUID().toString();
        return Tasks.forResult(mToken);
    }

    public synchronized Task<Void> deleteToken() {
        mToken = null;
        return Tasks.forResult(null);
    }
}
