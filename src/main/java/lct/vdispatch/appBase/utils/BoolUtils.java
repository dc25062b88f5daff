package lct.vdispatch.appBase.utils;

/**
 * The type Bool utils.
 */
public class BoolUtils {

    /**
     * Null counts as false.
     */
    public static boolean isTrue(Boolean value) {
        // Unboxing a null Boolean would throw, so the null check must come first.
        return value != null && value;
    }
}
