package lct.vdispatch.appBase.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The type App view utils.
 */
public class AppViewUtils {

    /**
     * After the delay, focuses the view and opens the soft keyboard for it. The delay lets a
     * dialog holding the view show first.
     */
    public static void requestFocusDelayed(final View view, int delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // requestFocus fails for a view that is hidden, detached or not focusable, and the
                // keyboard is then not requested.
                if (view.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        }, delayMillis);
    }

    /**
     * Clears the field and types the text in, one character every charDelayMillis, then runs
     * onCompleted (may be null) on the main thread.
     */
    public static void setTextAnimation(final EditText editText, final String text, final int charDelayMillis, final Runnable onCompleted) {
        final Handler handler = new Handler(Looper.getMainLooper());
        editText.setText(null);
        // Each step posts itself again. A 10-character text at 50 ms per character makes 10 waits,
        // so onCompleted runs after about 500 ms.
        handler.post(new Runnable() {
            private int mLength = 0;

            @Override
            public void run() {
                // An empty text skips straight to onCompleted on the first run.
                if (mLength < text.length()) {
                    mLength++;
                    editText.setText(text.substring(0, mLength));
                    editText.setSelection(mLength);
                    handler.postDelayed(this, charDelayMillis);
                } else if (onCompleted != null) {
                    onCompleted.run();
                }
            }
        });
    }
}
