/*
 * Splash screen that fetches app-start settings and, once both a successful load and a minimum
 * display time have passed, opens the booking, login-options or login screen and finishes.
 * mIsLoadedSuccess, set by the load callback, and mIsPending, which marks a scheduled startupImpl
 * run, coordinate the two. If the load succeeds within 2000 ms, the first scheduled run proceeds.
 * If it succeeds later, that run has already cleared mIsPending and returned, so the success
 * schedules a new run 500 ms later. Failures and a 40-second timer reveal an error layout whose
 * retry button calls load again.
 */
package lct.vdispatch.appBase.activities.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.login.LoginActivity;
import lct.vdispatch.appBase.activities.loginOptions.LoginOptionsActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashScreen extends AppCompatActivity {

    private TextView mTvCompanyName;
    private View mLyError;

    /**
     * mIsPending means a startupImpl run is queued, mIsLoading means an app-start call is in
     * flight, and mIsLoadedSuccess means the settings were saved with at least one vehicle type.
     */
    private boolean mIsPending;
    private boolean mIsLoading;
    private boolean mIsLoadedSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash_screen);

        mTvCompanyName = (TextView) findViewById(R.id.tvCompanyName);
        mLyError = findViewById(R.id.lyError);

        // The company name starts hidden and fades in over 700 ms, beginning 1000 ms after
        // creation.
        mTvCompanyName.setAlpha(0);

        load();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                mTvCompanyName.animate().alpha(1.0f).setDuration(700).start();
            }
        }, 1000);

        // 2000 ms is the minimum time the splash stays on screen.
        startupDelayed(2000);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void startupDelayed(long delayMillis) {

        // Only one run is queued at a time; postDelayed returns true when the runnable was queued.
        if (mIsPending) {
            return;
        }

        mIsPending = new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                startupImpl();
            }
        }, delayMillis);
    }

    private void startupImpl() {

        try {
            if (!mIsPending) {
                return;
            }
            // Clearing the flag before the loaded check lets a later successful load schedule a
            // fresh run.
            mIsPending = false;

            if (!mIsLoadedSuccess) {
                return;
            }

            UserService userService = UserService.getInstance();
            // A logged-in user goes straight to booking; otherwise the login settings choose
            // between the options screen and the plain login screen.
            if (userService.isLoggedIn()) {
                startActivity(new Intent(this, BookCabActivity.class));
            }
            else {
                SettingsResponse settings = userService.getSettings();

                // Google sign-in or Facebook login...
                if (settings.can_login_by_google || settings.can_login_by_facebook)
                {
                    startActivity(new Intent(this, LoginOptionsActivity.class));
                }
                else
                {
                    startActivity(new Intent(this, LoginActivity.class));
                }
            }

            // Finishing removes the splash, so Back does not return to it.
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void btnTryAgain_Clicked(View sender) {

        load();
    }

    private void load() {

        // Repeated retry clicks are ignored while a request is outstanding.
        if (mIsLoading) {
            return;
        }

        final UserService userService = UserService.getInstance();
        final UserResponse user = userService.getCurrentUser();
        final Principal principal = UserService.getInstance().getPrincipal(SplashScreen.this, user);

        final AppStartRequestModel requestModel = new AppStartRequestModel();
        requestModel.init(SplashScreen.this);

        // Set before enqueueing and cleared in both callbacks, so a retry becomes possible once
        // the call ends.
        mIsLoading = true;

        final Call<AppStartResponseModel> call = PlexsussServiceFactory.create(principal).appStart(requestModel);
        call.enqueue(new Callback<AppStartResponseModel>() {
            @Override
            public void onResponse(Call<AppStartResponseModel> call, Response<AppStartResponseModel> res) {

                try {
                    mIsLoading = false;

                    AppStartResponseModel responseModel = res != null ? res.body() : null;
                    // A missing body or missing settings counts as a failed load.
                    if (responseModel == null || responseModel.settings == null) {
                        showError();
                        return;
                    }

                    if (responseModel.code == ResponseCodes.OK || responseModel.code == ResponseCodes.UNAUTHORIZED) {

                        // UNAUTHORIZED still carries usable settings; it is saved with the second
                        // argument set to true rather than treated as an error.
                        userService.saveAppStartResponse(responseModel, responseModel.code == ResponseCodes.UNAUTHORIZED);

                        // Need to have at least 1 cab type to continue...
                        if (responseModel.settings.vehicle_types != null && responseModel.settings.vehicle_types.size() > 0) {
                            // If the 2000 ms run is still queued, this 500 ms request is ignored
                            // and the queued run performs the start.
                            mIsLoadedSuccess = true;
                            startupDelayed(500);
                        }
                        else {
                            showError();
                        }

                        // Re-register when the server reports this device's push token as expired
                        if (!TextUtils.isEmpty(responseModel.settings.device_push_token_expired) &&
                                TextUtils.equals(responseModel.settings.device_push_token_expired, CloudMessagingHelper.getInstance().getToken(SplashScreen.this)))
                        {
                            // The token is force-registered only when the expired token the server
                            // reports equals this device's current token.
                            CloudMessagingHelper.getInstance().registerPushNotification(SplashScreen.this, true);
                        }
                    }
                    else {
                        showError();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<AppStartResponseModel> call, Throwable t) {
                mIsLoading = false;
                showError();
            }
        });

        final int NETWORK_TIMEOUT = 40; // seconds
        // The runnable is never removed, so it runs 40000 ms after each load call whatever the
        // outcome, cancelling the call and showing the error layout.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    call.cancel();
                    showError();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, NETWORK_TIMEOUT * 1000);
    }


    /**
     * Besides revealing the retry layout, this makes the name visible at once if its fade has not
     * begun; a fade already under way (alpha above 0) is left running.
     */
    private void showError() {

        if (mLyError != null) {
            mLyError.setVisibility(View.VISIBLE);
        }

        if (mTvCompanyName != null && mTvCompanyName.getAlpha() == 0) {
            mTvCompanyName.setAlpha(1);
        }
    }
}
