// Stand-in for Google Maps' CameraUpdate: where the camera is asked to go.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    final LatLng target;
    final LatLngBounds bounds;
    final Float zoom;

    CameraUpdate(LatLng target, LatLngBounds bounds, Float zoom) {
        this.target = target;
        this.bounds = bounds;
        this.zoom = zoom;
    }
}
