// Stand-in for Google Maps' SupportMapFragment: a fragment that a layout can hold; it draws no map
// and hands out a GoogleMap that keeps what the code sets on it and gets the device's GPS fixes
// while the fragment lives.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        map.start(getActivity());
    }

    @Override
    public void onDestroy() {
        map.stop();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

    public GoogleMap getMap() {
        return map;
    }
}
