/*
 * Unboxes an Integer, substituting the given default when it is null.
 */
package lct.vdispatch.appBase.utils;

/**
 * The type Integer utils.
 */
public class IntegerUtils {

    public static int get(Integer value, int deValue) {
        if (value == null)
            return deValue;
        return value;
    }
}
