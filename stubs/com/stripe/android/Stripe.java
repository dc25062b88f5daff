// Stand-in for the Stripe Android SDK's Stripe client: tokenizes a card locally, with no network.
// It answers unpaid (declines every card) unless a test has called setAcceptCardsForTests(true).
package com.stripe.android;

import android.content.Context;

import com.stripe.android.exception.CardException;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {
    private static volatile boolean sAcceptCardsForTests = false;

    /**
     * For tests only: nothing in the app or its settings calls this. Off by default, so every
     * card is declined.
     */
    public static void setAcceptCardsForTests(boolean accept) {
        sAcceptCardsForTests = accept;
    }

    /**
     * Key ignored; the real client rejects a blank or secret key.
     */
    public Stripe(Context context, String publishableKey) {
    }

    /**
     * Declines unless accepting; then checks number, expiry and CVC and returns a new token.
     */
    public Token createCardTokenSynchronous(CardParams cardParams) throws CardException {
        if (!sAcceptCardsForTests) {
            throw new CardException("Your card was declined.");
        }
        cardParams.validate();
        return new Token("tok_" + UUID.randomUUID().toString().replace("-", ""));
    }
}
