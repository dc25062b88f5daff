/*
 * Base activity that tracks lifecycle state in three flags and lends views one lazily opened
 * Realm. Started and resumed are set after super on the way up and cleared before super on the way
 * down. onCreate runs app initialization on every creation. The Realm is closed in onDestroy, or
 * by the next getRealmForView call once the activity is finishing.
 */
package lct.vdispatch.appBase.activities.core;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import io.realm.Realm;

import lct.vdispatch.appBase.AppInitializer;

public class BaseActivity extends AppCompatActivity {

    private boolean mIsActivityResumed;
    private boolean mIsActivityStarted;
    private boolean mIsActivityDestroyed;

    private Realm mRealmForView;

    /*
        On create
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsActivityDestroyed = false;
        AppInitializer.initialize(this, false);
    }

    /*
        On start
     */
    @Override
    protected void onStart() {
        super.onStart();
        mIsActivityStarted = true;
    }

    /*
        On stop
     */
    @Override
    protected void onStop() {
        mIsActivityStarted = false;
        super.onStop();
    }

    /*
        On resume
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsActivityResumed = true;
    }

    /*
        On pause
     */
    @Override
    protected void onPause() {
        mIsActivityResumed = false;
        super.onPause();
    }

    /*
        On destroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIsActivityResumed = false;
        mIsActivityStarted = false;
        mIsActivityDestroyed = true;

        if (mRealmForView != null) {
            mRealmForView.close();
            mRealmForView = null;
        }
    }


    /**
     * Repeated calls share one Realm instance. Once the activity is finishing or destroyed, this
     * closes that instance and returns null, so callers must check for null.
     */
    public Realm getRealmForView() {
        if (isActivityFinishingOrDestroyed()) {
            if (mRealmForView != null) {
                mRealmForView.close();
                mRealmForView = null;
            }
            return null;
        }
        if (mRealmForView == null) mRealmForView = Realm.getDefaultInstance();
        return mRealmForView;
    }

    /**
     * The View argument is ignored. The signature fits a layout's android:onClick handler.
     */
    public void onBackPressed(View v) {
        onBackPressed();
    }

    /*
        Is activity resumed for outside
     */
    public boolean isActivityResumed() {
        return mIsActivityResumed;
    }

    /**
     * Is activity started
     */
    public boolean isActivityStarted() {
        return mIsActivityStarted;
    }

    /**
     * Is activity finishing or destroyed
     */
    public boolean isActivityFinishingOrDestroyed() {
        // isFinishing() turns true as soon as finish() is called, before onDestroy runs.
        return mIsActivityDestroyed || isFinishing();
    }
}
