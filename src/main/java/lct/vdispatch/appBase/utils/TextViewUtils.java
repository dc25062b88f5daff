/*
 * Reads a TextView's text as a String, giving "" when the view or text is null.
 */
package lct.vdispatch.appBase.utils;

import android.widget.TextView;

public class TextViewUtils {

    public static String getTextString(TextView textView) {
        if (textView == null) return "";
        CharSequence cs = textView.getText();
        if (cs == null) return "";
        return cs.toString();
    }
}
