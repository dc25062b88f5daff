// Stand-in for Play services' GoogleSignIn: makes clients and reads sign-in result intents.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    /**
     * Options are ignored here, unlike Play services.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** Fails when the intent carries no account (a cancelled or unanswered sign-in). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = GoogleSignInAccount.fromResultIntent(data);
        if (account == null) return Tasks.forException(new Exception("Google sign-in was cancelled"));
        return Tasks.forResult(account);
    }
}
