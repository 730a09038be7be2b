// Stand-in for Google Maps' Polyline: a line on the map; getPoints gives a copy, as the real one does.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final List<Polyline> map;
    private List<LatLng> points;

    public Polyline(List<Polyline> map, List<LatLng> points) {
        this.map = map;
        this.points = new ArrayList<LatLng>(points);
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }
}
