package lct.vdispatch.appBase.utils;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;

/**
 * Number formats that follow the company settings. Each call builds a new format from the
 * settings saved now, so a settings change shows up in the next call.
 */
public class AppNumberFormats {

    /**
     * Amounts with the currency symbol in front, for example "$1,234.50", with the settings'
     * separators and fraction digits (2 and 2 when not set).
     */
    public static NumberFormat getCurrencyFormat() {
        SettingsResponse settings = UserService.getInstance().getSettings();
        DecimalFormat format = createFormat(settings);
        String symbol = settings != null && settings.currency_symbol != null ? settings.currency_symbol : "";
        // The symbol replaces the pattern's prefix. With no symbol set, amounts show bare, as in
        // "1,234.50".
        format.setPositivePrefix(symbol);
        // The minus goes in front of the symbol, as in "-$5.00".
        format.setNegativePrefix("-" + symbol);
        format.setMinimumFractionDigits(settings != null ? IntegerUtils.get(settings.currency_min_fraction_digits, 2) : 2);
        format.setMaximumFractionDigits(settings != null ? IntegerUtils.get(settings.currency_max_fraction_digits, 2) : 2);
        return format;
    }

    /**
     * Plain numbers with the settings' separators and up to two fraction digits, for example "2.75"
     * or "3".
     */
    public static NumberFormat getDecimalFormat() {
        DecimalFormat format = createFormat(UserService.getInstance().getSettings());
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(2);
        return format;
    }

    private static DecimalFormat createFormat(SettingsResponse settings) {
        // Locale.US is the base, so any separator the settings leave unset is ',' or '.', whatever
        // the device locale. Example: with "." for thousands and "," for fractions, 1234.5 shows
        // as "$1.234,50".
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        if (settings != null && !TextUtils.isEmpty(settings.number_thousands_separator)) {
            // Only the first character is used; a longer separator is cut down to it.
            symbols.setGroupingSeparator(settings.number_thousands_separator.charAt(0));
        }
        if (settings != null && !TextUtils.isEmpty(settings.number_fraction_separator)) {
            symbols.setDecimalSeparator(settings.number_fraction_separator.charAt(0));
        }
        // Groups of three. The callers replace the pattern's fraction digits with their own.
        return new DecimalFormat("#,##0.##", symbols);
    }
}
