/*
 * Static helpers that build the intent for the place picker screen, turn off its transition
 * animations and read the chosen place back out of a result intent.
 */
package lct.vdispatch.appBase.activities.placePicker;

import android.app.Activity;
import android.content.Intent;

import lct.vdispatch.appBase.models.PlaceInfo;

public class PlacePicker {
    public static Intent createIntent(Activity activity) {
        Intent intent = new Intent(activity, PlacePickerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.overridePendingTransition(0, 0);
        return intent;
    }

    public static void afterStartIntent(Activity activity) {
        // Zero enter and exit animation resources mean no pending transition is played.
        activity.overridePendingTransition(0, 0);
    }

    public static PlaceInfo getPlace(Intent intent) {
        return PlacePickerActivity.getPlace(intent);
    }
}
