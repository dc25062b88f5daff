/*
 * Lifecycle steps a source forwards to subscribers: activity-style create, start, resume, pause,
 * stop and destroy, plus view creation, view destruction and state saving.
 */
package lct.vdispatch.appBase.activities.core;

import android.os.Bundle;

public interface LifeCircleEventSourceListener {

    void onCreate(Bundle savedInstanceState);
    void onCreateView(Bundle savedInstanceState);

    void onStart();
    void onResume();
    void onPause();
    void onStop();

    void onDestroyView();
    void onDestroy();

    void onSaveInstanceState(Bundle outState);
}
