/*
 * Builds the Retrofit client for the company backend. Every request goes through one OkHttp
 * interceptor that adds JSON and no-cache headers and, when a Principal is given, its identity
 * headers, and Gson converts the bodies both ways.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.text.TextUtils;

import java.io.IOException;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.busServices.GsonFactory;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PlexsussServiceFactory {

    public static PlexussService create(final Principal principal) {
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder ongoing = chain.request().newBuilder()
                        .header("Content-type", "application/json")
                        .header("Cache-control", "no-cache");

                // With a null principal only the two fixed headers are sent. Otherwise each
                // identity field is sent only when it is set, so a Principal straight from create
                // carries at most device_id.
                if (principal != null) {
                    if (!TextUtils.isEmpty(principal.device_id))
                        ongoing.header("device_id", principal.device_id);
                    if (!TextUtils.isEmpty(principal.access_token))
                        ongoing.header("access_token", principal.access_token);
                    // A user_id of 0 counts as unset and is left out.
                    if (principal.user_id != 0)
                        ongoing.header("user_id", String.valueOf(principal.user_id));
                    if (!TextUtils.isEmpty(principal.client_id)) {
                        ongoing.header("client_id", principal.client_id);
                    }
                    // packageBundle is added whenever a principal exists, even when all of its
                    // other fields are empty.
                    ongoing.header("packageBundle", App.getAppContext().getPackageName());
                }

                return chain.proceed(ongoing.build());
            }
        };


        // The interceptor keeps the principal reference and reads its fields as each request is
        // sent, so later changes to that object affect later requests. Retrofit rejects a base URL
        // whose path does not end in a slash.
        return new Retrofit.Builder()
                .baseUrl(CompanyConfig.BASE_URL_COMPANY)
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.create()))
                .client(new OkHttpClient.Builder().addInterceptor(headerInterceptor).build())
                .build().create(PlexussService.class);
    }

}
