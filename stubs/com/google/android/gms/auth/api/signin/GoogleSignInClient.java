// Stand-in for Play services' GoogleSignInClient: its sign-in intent names an action nothing here
// answers, so nobody is signed in unless a result is handed back.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** No account is kept between sign-ins, so there is nothing to drop. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
