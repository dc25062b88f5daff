package lct.vdispatch.appBase.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Times are stored as UTC epoch millis; these convert them to and from Joda DateTimes.
 */
public class DateTimeHelper {

    /**
     * Null in, null out.
     */
    public static Long toMillisUtc(DateTime dateTime) {
        // Returns a boxed Long so a null DateTime stays null instead of failing to unbox.
        return dateTime == null ? null : dateTime.getMillis();
    }

    /**
     * The instant in the UTC zone; callers convert it to the device zone to show it. Null in, null
     * out.
     */
    public static DateTime fromMillisUtc(Long millis) {
        // Millis name the same instant in any zone; fixing UTC makes the result the same on every
        // device.
        return millis == null ? null : new DateTime(millis, DateTimeZone.UTC);
    }

    public static long millisUtcNow() {
        return DateTime.now(DateTimeZone.UTC).getMillis();
    }

    /**
     * Prints in the device zone, for example "Mar 05, 2024".
     */
    public static DateTimeFormatter getDateFormatterForDisplay() {
        // A new formatter on each call, so a change of device zone is picked up. The stored
        // instant is shifted into the device zone only when printed.
        return DateTimeFormat.forPattern("MMM dd, yyyy").withZone(DateTimeZone.getDefault());
    }

    /**
     * Prints in the device zone, for example "09:30 PM".
     */
    public static DateTimeFormatter getTimeFormatterForDisplay() {
        // "hh" is the 12-hour clock, so "a" (AM/PM) is needed to tell morning from evening.
        return DateTimeFormat.forPattern("hh:mm a").withZone(DateTimeZone.getDefault());
    }
}
