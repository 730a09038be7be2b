// Stand-in for Google Maps' MarkerOptions: the icon, position and anchor of a marker to add.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    private BitmapDescriptor icon;
    private LatLng position;
    /**
     * The anchor defaults to 0, 0 here, where Google Maps defaults to 0.5, 1.
     */
    private float anchorU, anchorV;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
