// Stand-in for Google Maps' SupportMapFragment: a fragment with a plain view and a GoogleMap
// stand-in; a tap on the view becomes a map click.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP && mMap != null) {
                    mMap.tap(event.getX(), event.getY());
                }
                return true;
            }
        };
        view.setBackgroundColor(0xFFE8E4DA);
        mMap = new GoogleMap(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> callbacks = new ArrayList<>(mPendingCallbacks);
        mPendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(mMap);
        }
    }

    @Override
    public void onDestroyView() {
        mMap = null;
        super.onDestroyView();
    }

    /** Calls back at once if the map's view exists, otherwise once it is created. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap != null && getView() != null) {
            callback.onMapReady(mMap);
        } else {
            mPendingCallbacks.add(callback);
        }
    }
}
