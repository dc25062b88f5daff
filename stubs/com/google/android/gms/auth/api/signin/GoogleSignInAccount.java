// Stand-in for Play services' GoogleSignInAccount: the account a sign-in result intent carries;
// createResultIntent builds such an intent (what a test hands back as the sign-in activity's result).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInAccount {
    private static final String EXTRA_ID = "googleSignInAccount.id";
    private static final String EXTRA_DISPLAY_NAME = "googleSignInAccount.displayName";
    private static final String EXTRA_EMAIL = "googleSignInAccount.email";
    private static final String EXTRA_ID_TOKEN = "googleSignInAccount.idToken";

    private final String mId, mDisplayName, mEmail, mIdToken;

    private GoogleSignInAccount(String id, String displayName, String email, String idToken) {
        mId = id;
        mDisplayName = displayName;
        mEmail = email;
        mIdToken = idToken;
    }

    public static Intent createResultIntent(String id, String displayName, String email, String idToken) {
        return new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_DISPLAY_NAME, displayName)
                .putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_ID_TOKEN, idToken);
    }

    /** Null when the intent carries no account id. */
    static GoogleSignInAccount fromResultIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) return null;
        return new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_DISPLAY_NAME),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN));
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
