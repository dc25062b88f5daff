/*
 * Implements press-back-twice-to-exit. The first press arms a flag and shows a toast. A second
 * press within 2000 ms closes this activity and those below it that share its affinity.
 */
package lct.vdispatch.appBase.utils;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import lct.vdispatch.appBase.R;

public class DoubleBackPressedToExitHelper {

    private boolean mWillExitOnBackPressed;

    public void onBackPressed(Activity activity) {
        if (mWillExitOnBackPressed) {
            activity.finishAffinity();
        } else {
            mWillExitOnBackPressed = true;
            Toast.makeText(activity, R.string.double_back_to_exit, Toast.LENGTH_SHORT).show();
            // Handler() binds to the calling thread's looper, so the reset runs on that thread.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mWillExitOnBackPressed = false;
                }
            }, 2000);
        }
    }
}
