/*
 * Turns file names from the backend into full image URLs using the base URLs in SettingsResponse,
 * and looks up a vehicle type by id. The three URL helpers share one rule. An empty name gives
 * null, and a name starting with http is returned unchanged. Otherwise the matching base is
 * prefixed, or the helper returns null if the settings or that base are missing.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.text.TextUtils;

import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;

public class PlexussUtils {

    public static String getPassengerAvatarUrl(String fileName, SettingsResponse settingsResponse) {
        if (TextUtils.isEmpty(fileName))
            return null;

        // The prefix test also matches https names.
        if (fileName.startsWith("http")) {
            return fileName;
        } else {
            if (settingsResponse == null
                    || TextUtils.isEmpty(settingsResponse.psg_avatar_base_url))
                return null;

            // The two parts are joined with no separator, so base "img/" with "a.jpg" gives
            // "img/a.jpg", and a base without a trailing slash would run into the name.
            return settingsResponse.psg_avatar_base_url + fileName;
        }
    }

    public static String getDriverAvatarUrl(String fileName, SettingsResponse settingsResponse) {
        if (TextUtils.isEmpty(fileName))
            return null;

        if (fileName.startsWith("http")) {
            return fileName;
        } else {
            if (settingsResponse == null
                    || TextUtils.isEmpty(settingsResponse.drv_avatar_base_url))
                return null;

            return settingsResponse.drv_avatar_base_url + fileName;
        }
    }

    public static String getVehicleThumbnailUrl(String fileName, SettingsResponse settingsResponse) {
        if (TextUtils.isEmpty(fileName))
            return null;

        if (fileName.startsWith("http")) {
            return fileName;
        } else {
            if (settingsResponse == null
                    || TextUtils.isEmpty(settingsResponse.vehicle_thumbnail_base_url))
                return null;

            return settingsResponse.vehicle_thumbnail_base_url + fileName;
        }

    }

    /**
     * Returns null both when no type matches the id and when the matching type has an empty
     * thumbnail.
     */
    public static String getVehicleThumbnailUrlById(Integer vehicleId, SettingsResponse settingsResponse) {

        // Look through list types
        VehicleTypeResponse vehicleType = getVehicleTypeResponse(vehicleId, settingsResponse);
        if (vehicleType == null) {
            return null;
        }

        return getVehicleThumbnailUrl(vehicleType.thumbnail, settingsResponse);
    }

    public static VehicleTypeResponse getVehicleTypeResponse(Integer vehicleId, SettingsResponse settingsResponse) {
        if (vehicleId == null)
            return null;


        // Settings not loaded yet give null, as in the sibling helpers.
        if (settingsResponse == null || settingsResponse.vehicle_types == null)
            return null;

        for (VehicleTypeResponse vehicleType : settingsResponse.vehicle_types) {

            // Compares against the unboxed id. If ids repeat, the first match in list order wins,
            // and an unknown id gives null after a full scan.
            if (vehicleType.id == vehicleId.intValue()) {
                return vehicleType;
            }
        }

        return null;
    }


}
