// Stand-in for the Stripe Android SDK's CardBrand: the brand codes, detected from the number's
// prefix, with the number lengths each brand allows.
package com.stripe.android.model;

/**
 * Has no UnionPay brand, so numbers starting 62, which Stripe reports as UnionPay, come out
 * Unknown here.
 */
public enum CardBrand {
    AmericanExpress("amex", 15),
    Discover("discover", 16, 19),
    JCB("jcb", 16, 19),
    DinersClub("diners", 14, 16),
    Visa("visa", 13, 16, 19),
    MasterCard("mastercard", 16),
    Unknown("unknown", 16);

    private final String mCode;
    private final int[] mLengths;

    CardBrand(String code, int... lengths) {
        mCode = code;
        mLengths = lengths;
    }

    public String getCode() {
        return mCode;
    }

    boolean isValidLength(int length) {
        for (int l : mLengths) {
            if (l == length) {
                return true;
            }
        }
        return false;
    }

    static CardBrand fromCardNumber(String number) {
        if (!number.matches("\\d*")) {
            return Unknown;
        }
        int p2 = prefix(number, 2);
        int p3 = prefix(number, 3);
        int p4 = prefix(number, 4);
        if (p2 == 34 || p2 == 37) {
            return AmericanExpress;
        }
        if (p4 == 6011 || p2 == 65 || (p3 >= 644 && p3 <= 649)) {
            return Discover;
        }
        if (p4 >= 3528 && p4 <= 3589) {
            return JCB;
        }
        if ((p3 >= 300 && p3 <= 305) || p2 == 36 || p2 == 38 || p2 == 39) {
            return DinersClub;
        }
        if (number.startsWith("4")) {
            return Visa;
        }
        if ((p2 >= 51 && p2 <= 55) || (p4 >= 2221 && p4 <= 2720)) {
            return MasterCard;
        }
        return Unknown;
    }

    private static int prefix(String number, int length) {
        return number.length() < length ? -1 : Integer.parseInt(number.substring(0, length));
    }
}
