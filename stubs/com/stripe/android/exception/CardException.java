// Stand-in for the Stripe Android SDK's CardException: a checked error for a declined or invalid
// card, carrying only its message.
package com.stripe.android.exception;

public class CardException extends Exception {
    public CardException(String message) {
        super(message);
    }
}
