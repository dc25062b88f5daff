package lct.vdispatch.appBase.utils;

import android.os.Handler;

import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartResponseModel;

import retrofit2.Call;

/**
 * The type Retrofit utils.
 */
public class RetrofitUtils {

    /**
     * Cancel the call after a delay.
     *
     * @param call  the call
     * @param delay the delay (millis)
     */
    public static void cancelDelayed(final Call<AppStartResponseModel> call, long delay) {
        // The handler binds to the calling thread's looper. Cancelling a call that has already
        // finished is harmless, and any exception is printed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    call.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

}
