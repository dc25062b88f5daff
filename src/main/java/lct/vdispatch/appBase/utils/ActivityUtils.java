package lct.vdispatch.appBase.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.fragment.app.FragmentActivity;

/**
 * The type Activity utils.
 */
public class ActivityUtils {

    /**
     * The activity behind the context, unwrapping ContextWrappers such as a themed view context;
     * null when there is none.
     */
    public static Activity getActivity(Context context) {
        // Follows base contexts until it reaches an activity or a context that wraps nothing, such
        // as the application's base context, and then gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * As getActivity, but null unless the activity is a FragmentActivity.
     */
    public static FragmentActivity getFragmentActivity(Context context) {
        Activity activity = getActivity(context);
        // instanceof is false for null, so a context with no activity gives null here too.
        return activity instanceof FragmentActivity ? (FragmentActivity) activity : null;
    }
}
