/*
 * Static helpers for checking connectivity, validating and formatting phone numbers and emails,
 * checking Play Services and location providers, converting between dp and pixels, opening the
 * dialer and classifying payment methods. Most helpers catch Throwable and fall back to a fixed
 * answer instead of throwing. Phone formatting strips separators first and then tries three
 * formatters in order, keeping the first non-null result.
 */
package lct.vdispatch.appBase.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.util.PatternsCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.models.PaymentMethodInfo;

public class Utils {

    /**
     * Reports false for a null network info or any state that is not connected or connecting; if
     * reading the state throws, the method returns true.
     */
    public static Boolean checkInternet(Context cont) {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo g_network_info = connectivityManager.getActiveNetworkInfo();
            if (g_network_info != null && g_network_info.isConnectedOrConnecting())
                return true;
            else if (g_network_info != null && (g_network_info.getState() == NetworkInfo.State.DISCONNECTED
                    || g_network_info.getState() == NetworkInfo.State.DISCONNECTING
                    || g_network_info.getState() == NetworkInfo.State.SUSPENDED
                    || g_network_info.getState() == NetworkInfo.State.UNKNOWN)) {

                return false;
            } else {
                return false;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return true;
    }

    public static boolean isValidEmail(String emailStr) {
        try {
            if (TextUtils.isEmpty(emailStr)) return false;
            return PatternsCompat.EMAIL_ADDRESS.matcher(emailStr).matches();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The dial code has its spaces removed and is joined to the number with one space, so a dial
     * code "+ 1" and number "5551234" are matched as "+1 5551234".
     */
    public static boolean isValidPhoneNumber(Country country, String phoneNumberStr) {

        try {
            if (TextUtils.isEmpty(phoneNumberStr)) return false;

            String temp = country.getDialCode().replace(" ", "") + " " + phoneNumberStr;

            return Patterns.PHONE.matcher(temp).matches();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes spaces, '+', '-', '(' and ')' before formatting, so "(012) 345-6789" becomes the ten
     * digits "0123456789" and takes the first formatter's path.
     */
    public static String formatPhoneNumber(Country country, String phoneNumber) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < phoneNumber.length(); i++) {
            char c = phoneNumber.charAt(i);
            if (c != ' ' && c != '+' && c != '-' && c != '(' && c != ')') {
                sb.append(c);
            }
        }
        phoneNumber = sb.toString();
        String ret = formatPhoneNumber1(country, phoneNumber);

        if (ret == null) {
            ret = formatPhoneNumber2(country, phoneNumber);
        }

        if (ret == null) {
            ret = formatPhoneNumber3(country, phoneNumber);
        }

        // Reached only when every formatter above gave null, for example when one of them threw.
        if (ret == null) {
            ret = "(" + country.getDialCode() + ") " + phoneNumber;
        }
        return ret;
    }

    /**
     * Applies only to exactly ten characters, split 3-3-2-2: "0123456789" gives the dial code
     * followed by "(012) 345 67 89"; any other length gives null.
     */
    private static String formatPhoneNumber1(Country country, String phoneNumber) {
        try {

            if (phoneNumber.length() == 10) {

                String s1 = phoneNumber.substring(0, 3);
                String s2 = phoneNumber.substring(3, 6);
                String s3 = phoneNumber.substring(6, 8);
                String s4 = phoneNumber.substring(8, 10);
                return String.format("%s (%s) %s %s %s", country.getDialCode(), s1, s2, s3, s4);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String formatPhoneNumber2(Country country, String phoneNumber) {

        try {

            // getCode is passed where PhoneNumberUtils expects the country's ISO code. A number it
            // cannot format gives null, so the next formatter is tried.
            String formatted = PhoneNumberUtils.formatNumber(phoneNumber, country.getCode());
            return formatted == null ? null : (country.getDialCode() + " " + formatted);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Groups characters in threes from the right but never puts a space before index 2, so the
     * leftmost group can hold four: "1234567" becomes "1234 567" and "123456" becomes "123 456".
     */
    private static String formatPhoneNumber3(Country country, String phoneNumber) {
        try {

            StringBuilder temp = new StringBuilder();
            int digitsInGroup = 0;
            for (int i = phoneNumber.length() - 1; i >= 0; i--) {

                char c = phoneNumber.charAt(i);
                temp.insert(0, c);
                digitsInGroup++;
                if (digitsInGroup == 3 && i > 1) {
                    temp.insert(0, ' ');
                    digitsInGroup = 0;
                }
            }

            return "(" + country.getDialCode() + ") " + temp.toString().trim();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Returns false whenever Play Services is not available; a dialog appears only for errors the
     * user can resolve, with a Toast if no dialog is given, and resultCode is passed as the
     * dialog's request code.
     */
    public static boolean checkPlayServicesWithUi(Activity activity, int resultCode) {

        int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(playServicesStatus)) {
                Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, playServicesStatus, resultCode);
                if (errorDialog != null) {
                    errorDialog.show();
                } else {
                    Toast.makeText(activity, "The app can not working well, Please check install or update  Google Play Service", Toast.LENGTH_LONG).show();
                }
            }
            return false;
        }
        return true;
    }

    /**
     * A null context falls back to the application context, and a provider whose check throws
     * counts as disabled, so the result is true if either GPS or network location is on.
     */
    public static boolean isLocationServiceEnabled(Context context) {
        if (context == null) context = App.getAppContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Throwable t) {
        }

        try {
            network_enabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Throwable t) {
        }
        return gps_enabled || network_enabled;

    }

    public static float dp2Px(float dp, Context context) {
        if (context == null) context = App.getAppContext();
        return dp2Px(dp, context.getResources().getDisplayMetrics());
    }

    public static float px2dp(float px, Context context) {
        if (context == null) context = App.getAppContext();
        return px2dp(px, context.getResources().getDisplayMetrics());
    }

    /**
     * Pixels are dp scaled by densityDpi over the 160 dpi baseline: 10 dp at 480 dpi gives 30 px.
     */
    public static float dp2Px(float dp, DisplayMetrics displayMetrics) {
        int dpi = displayMetrics.densityDpi;
        float px = dp * (dpi / 160f);
        return px;
    }

    /**
     * The inverse of dp2Px: 30 px at 480 dpi gives 10 dp.
     */
    public static float px2dp(float px, DisplayMetrics displayMetrics) {
        int dpi = displayMetrics.densityDpi;
        float dp = px / (dpi / 160f);
        return dp;
    }

    /**
     * Opens the dialer with the number filled in rather than placing the call, and returns true
     * only when the activity started without throwing; Toasts are shown only when showError is
     * set.
     */
    public static boolean openPhoneApp(Context context, String phoneNumber,boolean showError){
        try{
            if (TextUtils.isEmpty(phoneNumber)) {

                if(showError) Toast.makeText(context, R.string.open_phone_app_number_empty, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri uri = Uri.parse("tel:" + phoneNumber);
                if (uri != null) {
                    intent.setData(uri);
                    context.startActivity(intent);
                    return true;
                } else {
                    if(showError) Toast.makeText(context, R.string.open_phone_app_number_empty, Toast.LENGTH_SHORT).show();
                }
            }
        }catch (Throwable t){
            if(showError) Toast.makeText(context,t.getLocalizedMessage() , Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * A null array gives null, while a call with no arguments gives an empty list; the elements
     * are copied into a new ArrayList.
     */
    @SafeVarargs
    public static <T> List<T> toList(T... args) {
        if (args == null) return null;
        ArrayList<T> ret = new ArrayList<>(args.length);

        Collections.addAll(ret, args);

        return ret;
    }

    /**
     * Any non-empty name other than exactly "cash", compared case-sensitively, counts as a card
     * method, so "Cash" counts as a card.
     */
    public static boolean isCreditCardPaymentMethod(String txt) {
        return !TextUtils.isEmpty(txt) && !TextUtils.equals(txt, "cash");
    }

    /**
     * A null method info is treated as not a card method.
     */
    public static boolean isCreditCardPaymentMethod(PaymentMethodInfo methodInfo) {
        if (methodInfo == null) return false;
        return isCreditCardPaymentMethod(methodInfo.name);
    }

}
