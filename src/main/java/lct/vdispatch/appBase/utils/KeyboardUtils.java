package lct.vdispatch.appBase.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The type Keyboard utils.
 */
public class KeyboardUtils {

    /**
     * Hide keyboard.
     *
     * @param runningView the view, which has focus
     */
    public static void hideKeyboard(View runningView) {
        // A null view does nothing instead of throwing.
        if (runningView != null) {
            hideKeyboard(runningView, runningView.getContext());
        }
    }

    /**
     * Hide keyboard.
     *
     * @param runningView the view, which has focus
     * @param context     the context
     */
    public static void hideKeyboard(View runningView, Context context) {
        if (runningView != null) {
            try {
                // Any failure, including a missing input method service, is printed and swallowed
                // so that hiding the keyboard never crashes the caller.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(runningView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Throwable exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Hide keyboard.
     *
     * @param activity the activity
     */
    public static void hideKeyboard(final Activity activity) {
        // With no focused view, the null passes down to the view overload, which then does
        // nothing.
        if (activity == null) {
            return;
        }
        try {
            View currentFocus = activity.getCurrentFocus();
            hideKeyboard(currentFocus, activity);
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Hide keyboard delayed.
     *
     * @param activity the activity
     * @param delay    the delay (millis)
     */
    public static void hideKeyboardDelayed(final Activity activity, int delay) {
        // Posts on the main looper, so this may be called from any thread. The activity is held
        // until the delay runs out.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideKeyboard(activity);
            }
        }, delay);
    }

    /**
     * Make hide keyboard on touch.
     *
     * @param anyView the any view
     */
    public static void makeHideKeyboardOnTouch(View anyView) {
        if (anyView == null) {
            return;
        }
        // This replaces any touch listener already set on the view.
        anyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Returning true consumes the touch, so the view's own touch handling is skipped
                // whenever an activity is found.
                Activity activity = ActivityUtils.getActivity(v.getContext());
                if (activity != null) {
                    hideKeyboard(activity);
                    return true;
                } else {
                    // Returning false leaves the touch to normal handling when the context leads
                    // to no activity.
                    return false;
                }
            }
        });
    }
}
