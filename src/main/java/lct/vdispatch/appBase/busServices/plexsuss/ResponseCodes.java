/*
 * Integer result codes from the backend: OK is 1, general failures run from 999 to 1004, and
 * profile and payment codes start at 2001.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

public final class ResponseCodes {
    public static final int OK = 1;

    public static final int FAILED = 999;
    public static final int UNAUTHORIZED = 1000;
    public static final int INTERNAL_SERVER_ERROR = 1001;
    public static final int NOT_FOUND = 1002;
    public static final int INVALID_FIELDS = 1003;
    public static final int RATE_LIMIT = 1004;

    public static final int API_CODE = 2000;

    /**
     * Two constants share 2001, so its meaning depends on the endpoint, and the two cannot both be
     * case labels in one switch.
     */
    public static final int PROFILE_UNIQUE_PHONE_NUMBER = 2001;
    public static final int PAYMENT_ERROR_UNACCEPTED = 2001;
    public static final int PROFILE_ERROR_VERIFY_CODE = 2002;
    public static final int PROFILE_INVALID_PHONE = 2003;

    public static final int PAYMENT_ERROR_WRONG_CVC = 2100;
    public static final int PAYMENT_ERROR_WRONG_ZIP = 2101;



}
