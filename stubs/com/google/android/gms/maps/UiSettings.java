// Stand-in for Google Maps' UiSettings: keeps the compass setting of a stand-in map.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mCompassEnabled;

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return mCompassEnabled;
    }
}
