/*
 * Holds the identity values that PlexsussServiceFactory's interceptor copies into headers. create
 * fills only device_id, leaving access_token and client_id null and user_id 0 until callers set
 * them.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.content.Context;

import lct.vdispatch.appBase.utils.DeviceUtils;

/**
 * This goes into headers
 */

public class Principal {
    public String device_id;
    public String access_token;
    public long user_id;
    public String client_id;

    private Principal() {

    }

    public static Principal create(Context context) {
        Principal principal = new Principal();
        principal.device_id = DeviceUtils.getDeviceID(context);
        return principal;
    }
}
