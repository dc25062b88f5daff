/*
 * Casts a Throwable to Exception, or wraps another kind with its message and cause.
 */
package lct.vdispatch.appBase.utils;

public class ThrowUtils {

    public static Exception toException(Throwable throwable) {
        if (throwable instanceof Exception) return (Exception)throwable;
        return new Exception(throwable.getMessage(), throwable);
    }
}
