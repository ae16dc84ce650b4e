/* Stand-in for Google Play services' map fragment (the maps need Play services, which is not here): its view
 * holds the stand-in GoogleMap, handed to each getMapAsync callback on the main thread once the view exists. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Maps SDK fragment, the view is a list of marker rows under an info-window slot, not a
 * map, and each onCreateView builds a new GoogleMap that later callbacks receive.
 */
public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        FrameLayout infoWindow = new FrameLayout(inflater.getContext());
        LinearLayout markers = new LinearLayout(inflater.getContext());
        markers.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.addView(markers);
        view.addView(infoWindow);
        view.addView(scroll);
        map = new GoogleMap(markers, infoWindow);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new Handler(Looper.getMainLooper()).post(this::handOn);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (map != null) {
            new Handler(Looper.getMainLooper()).post(this::handOn);
        }
    }

    private void handOn() {
        while (map != null && !callbacks.isEmpty()) {
            callbacks.remove(0).onMapReady(map);
        }
    }
}
