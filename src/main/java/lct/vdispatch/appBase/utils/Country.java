package lct.vdispatch.appBase.utils;

import java.io.Serializable;
import java.util.Locale;

import lct.vdispatch.appBase.App;

/**
 * A country of the phone number pickers: its ISO code, name and dial code. Serializable, so it
 * travels as an intent extra.
 */
public class Country implements Serializable {

    /**
     * Each field stays null until its setter is called; getDrawableId checks for a null code.
     */
    private String mCode;
    private String mName;
    private String mDialCode;

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDialCode() {
        return mDialCode;
    }

    public void setDialCode(String dialCode) {
        mDialCode = dialCode;
    }

    /**
     * The flag drawable named "flag_" plus the lower-case code, such as flag_us. 0 when the code is
     * missing or the app has no such drawable, which clears the image it is set on.
     */
    public int getDrawableId() {
        App app = App.getAppContext();
        if (mCode == null || app == null) {
            return 0;
        }
        // Locale.ENGLISH keeps the lower-casing the same on every device; under a Turkish locale
        // "I" would not become "i". getIdentifier gives 0 when no such drawable exists.
        return app.getResources().getIdentifier("flag_" + mCode.toLowerCase(Locale.ENGLISH), "drawable", app.getPackageName());
    }
}
