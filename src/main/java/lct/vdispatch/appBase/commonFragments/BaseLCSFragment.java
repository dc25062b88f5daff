/*
 * Forwards the fragment's lifecycle callbacks to registered listeners, so helpers can follow the
 * fragment without subclassing it. Create, create view, start, resume, pause and save state reach
 * listeners after the superclass has handled them. Stop, destroy view and destroy reach listeners
 * first, while the superclass state is still intact. Each event calls listeners in registration
 * order.
 */
package lct.vdispatch.appBase.commonFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import lct.vdispatch.appBase.activities.core.LifeCircleEventSource;
import lct.vdispatch.appBase.activities.core.LifeCircleEventSourceListener;

public class BaseLCSFragment extends BaseFragment implements LifeCircleEventSource {
    /**
     * Duplicates are allowed: a listener added twice is called twice, and removeListener drops one
     * occurrence. Adding or removing a listener from inside a callback changes the list during
     * iteration, and ArrayList's iterator then throws ConcurrentModificationException.
     */
    private ArrayList<LifeCircleEventSourceListener> mListeners = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        for (LifeCircleEventSourceListener listener : mListeners) {
            // Listeners receive only the saved state, not the inflated view.
            listener.onCreateView(savedInstanceState);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onDestroyView();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onStart();
        }
    }

    @Override
    public void onStop() {
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onStop();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onPause();
        }
    }

    @Override
    public void addListener(LifeCircleEventSourceListener l) {
        mListeners.add(l);
    }

    @Override
    public void removeListener(LifeCircleEventSourceListener l) {
        // Removes the first equal entry; nothing happens if the listener is not registered.
        mListeners.remove(l);
    }
}
