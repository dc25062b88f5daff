// Stand-in for the Stripe Android SDK's Token: only the token id.
package com.stripe.android.model;

public class Token {
    private final String mId;

    public Token(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
