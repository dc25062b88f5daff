/*
 * Builds a Gson instance with the Joda-Time converters registered, so those date and time types
 * serialize and parse.
 */
package lct.vdispatch.appBase.busServices;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonFactory {
    public static Gson create() {
        GsonBuilder builder = new GsonBuilder();
        Converters.registerAll(builder);

        return builder.create();
    }
}
