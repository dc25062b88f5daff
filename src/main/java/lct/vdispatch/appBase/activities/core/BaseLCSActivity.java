/*
 * Forwards this activity's lifecycle callbacks to registered listeners in registration order. On
 * create, start, resume and save-state, listeners run after the superclass. On pause, stop and
 * destroy, they run before it, so the activity still reports itself resumed or started and its
 * Realm is still open while they react. onCreateView and onDestroyView are never forwarded here.
 */
package lct.vdispatch.appBase.activities.core;

import android.os.Bundle;

import java.util.ArrayList;

public class BaseLCSActivity extends BaseActivity implements LifeCircleEventSource {

    /**
     * Duplicates are allowed, and a listener added twice is called twice. A listener must not add
     * or remove listeners inside a callback, because the for-each loops would throw
     * ConcurrentModificationException.
     */
    private ArrayList<LifeCircleEventSourceListener> mListeners = new ArrayList<>();

    /*
        On create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (LifeCircleEventSourceListener item: mListeners) {
            item.onCreate(savedInstanceState);
        }
    }

    /*
        On destroy
     */
    @Override
    protected void onDestroy() {
        for (LifeCircleEventSourceListener item: mListeners) {
            item.onDestroy();
        }
        super.onDestroy();
    }

    /*
        On start
     */
    @Override
    protected void onStart() {
        super.onStart();
        for (LifeCircleEventSourceListener item: mListeners) {
            item.onStart();
        }
    }

    /*
        On stop
     */
    @Override
    protected void onStop() {
        for (LifeCircleEventSourceListener item: mListeners) {
            item.onStop();
        }
        super.onStop();
    }

    /*
        On resume
     */
    @Override
    protected void onResume() {
        super.onResume();
        for (LifeCircleEventSourceListener item: mListeners) {
            item.onResume();
        }
    }

    /*
        On pause
     */
    @Override
    protected void onPause() {
        for (LifeCircleEventSourceListener item: mListeners) {
            item.onPause();
        }
        super.onPause();
    }

    /*
        On save instance state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (LifeCircleEventSourceListener item: mListeners) {
            item.onSaveInstanceState(outState);
        }
    }

    /*
     * Add listener
     */
    @Override
    public void addListener(LifeCircleEventSourceListener listener) {
        mListeners.add(listener);
    }

    /*
     * Remove listener
     */
    @Override
    public void removeListener(LifeCircleEventSourceListener listener) {
        // Removes only the first matching entry.
        mListeners.remove(listener);
    }
}
