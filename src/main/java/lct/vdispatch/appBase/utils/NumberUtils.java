package lct.vdispatch.appBase.utils;

/**
 * The type Number utils.
 */
public class NumberUtils {

    /**
     * Round double.
     *
     * @param value  the value
     * @param places the places
     * @return the double
     */
    public static double round(double value, int places) {
        // For example, round(3.14159, 2) multiplies by 100, rounds to 314 and divides, giving
        // 3.14.
        double p = Math.pow(10, places);
        return Math.round(value * p) / p;
    }

    /**
     * Value of Double.
     *
     * @param val          the val
     * @param defaultValue the default value
     * @return the double
     */
    public static double valueOf(Double val, double defaultValue) {
        if (val == null) {
            return defaultValue;
        } else {
            return val;
        }
    }

    /**
     * Value of int.
     *
     * @param val          the val
     * @param defaultValue the default value
     * @return the int
     */
    public static int valueOf(Integer val, int defaultValue) {
        if (val == null) {
            return defaultValue;
        } else {
            return val;
        }
    }
}
