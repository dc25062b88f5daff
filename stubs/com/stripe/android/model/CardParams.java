// Stand-in for the Stripe Android SDK's CardParams: the card the widget read, with the local
// checks (Luhn, length, expiry, CVC) that the Stripe stand-in runs before giving a token.
package com.stripe.android.model;

import com.stripe.android.exception.CardException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CardParams {
    private final String mNumber;
    private final int mExpMonth;
    private final int mExpYear;
    private final String mCvc;
    private final String mAddressZip;

    /**
     * @param expYear the four-digit year
     * @param addressZip null when no postal code was asked for
     */
    public CardParams(String number, int expMonth, int expYear, String cvc, String addressZip) {
        mNumber = number;
        mExpMonth = expMonth;
        mExpYear = expYear;
        mCvc = cvc;
        mAddressZip = addressZip;
    }

    public String getLast4() {
        return mNumber.length() < 4 ? mNumber : mNumber.substring(mNumber.length() - 4);
    }

    public CardBrand getBrand() {
        return CardBrand.fromCardNumber(mNumber);
    }

    public Map<String, Object> getTypeDataParams() {
        // Number and CVC are left out; the real map also carries them.
        Map<String, Object> result = new HashMap<>();
        result.put("exp_month", mExpMonth);
        result.put("exp_year", mExpYear);
        result.put("address_zip", mAddressZip);
        return result;
    }

    /**
     * Throws a CardException naming the first field that is wrong.
     */
    public void validate() throws CardException {
        if (!mNumber.matches("\\d+") || !isLuhnValid(mNumber) || !getBrand().isValidLength(mNumber.length())) {
            throw new CardException("Your card's number is invalid.");
        }
        if (mExpMonth < 1 || mExpMonth > 12) {
            throw new CardException("Your card's expiration month is invalid.");
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        if (mExpYear < thisYear || (mExpYear == thisYear && mExpMonth < now.get(Calendar.MONTH) + 1)) {
            throw new CardException("Your card has expired.");
        }
        if (mCvc == null || !mCvc.matches("\\d{3,4}")) {
            throw new CardException("Your card's security code is invalid.");
        }
    }

    private static boolean isLuhnValid(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
