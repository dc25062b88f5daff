/*
 * Base of every request model here: it holds the device, push and location data that Gson sends
 * with each call, and init fills these in. init touches only the base fields, so it can run before
 * or after a subclass sets its own.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import android.content.Context;
import android.location.Location;

import com.google.gson.annotations.SerializedName;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.utils.LocationManagerUtils;

public class RequestModel {

    @SerializedName("device_os")
    public String device_os;

    @SerializedName("device_os_version")
    public String device_os_version;

    @SerializedName("device_model")
    public String device_model;

    @SerializedName("device_manufacturer")
    public String device_manufacturer;

    @SerializedName("device_size")
    public String device_size;

    @SerializedName("device_push_token")
    public String device_push_token;

    @SerializedName("device_push_platform")
    public String device_push_platform;

    @SerializedName("device_app_version")
    public int device_app_version;

    @SerializedName("device_lat")
    public Double device_lat;

    @SerializedName("device_lon")
    public Double device_lon;

    @SerializedName("app_packageBundle")
    public String app_packageBundle;

    /**
     * Leaves device_os_version, device_model, device_manufacturer and device_size untouched, so
     * they stay null unless a caller sets them.
     */
    public void init(Context context) {
        device_app_version = 13;
        device_push_platform = "FCM";
        device_push_token = CloudMessagingHelper.getInstance().getToken(context);
        device_os = "Android";

        // Reads the package name from the app-wide context, not from the context argument, which
        // is used only for the push token.
        app_packageBundle = App.getAppContext().getPackageName();

        Location lastLocation = LocationManagerUtils.getInstance().getLastLocation();
        // With no last location the boxed coordinates keep their earlier values, which are null on
        // a fresh object.
        if (lastLocation != null) {
            device_lat = lastLocation.getLatitude();
            device_lon = lastLocation.getLongitude();
        }
    }
}
