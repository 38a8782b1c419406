// Stand-in for Google Maps' Polyline (Play services is not on these machines): a line through
// points on the map, keeping what its options and setters gave it; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Object> shapes;
    private final String id;
    private List<LatLng> points;
    private float width;
    private final int color;
    private final boolean geodesic;
    private final boolean clickable;
    private boolean visible = true;

    /** Made by GoogleMap.addPolyline; shapes is the map's list of what it shows. */
    public Polyline(List<Object> shapes, String id, PolylineOptions options) {
        this.shapes = shapes;
        this.id = id;
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        geodesic = options.geodesic;
        clickable = options.clickable;
        shapes.add(this);
    }

    public void remove() {
        shapes.remove(this);
    }

    /** A copy, as the real one: changing it does not move the line. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Polyline && id.equals(((Polyline) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
