// Stand-in for Google Maps' Polygon (Play services is not on these machines): a filled outline on
// the map, keeping what its options and setters gave it; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Object> shapes;
    private final String id;
    private final List<LatLng> points;
    private final float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private boolean visible = true;
    private boolean clickable;
    private Object tag;

    /** Made by GoogleMap.addPolygon; shapes is the map's list of what it shows. */
    public Polygon(List<Object> shapes, String id, PolygonOptions options) {
        this.shapes = shapes;
        this.id = id;
        points = new ArrayList<>(options.points);
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        shapes.add(this);
    }

    public void remove() {
        shapes.remove(this);
    }

    /** A copy, as the real one: changing it does not move the outline. The ring comes back closed. */
    public List<LatLng> getPoints() {
        List<LatLng> ring = new ArrayList<>(points);
        if (!ring.isEmpty() && !ring.get(0).equals(ring.get(ring.size() - 1))) ring.add(ring.get(0));
        return ring;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Polygon && id.equals(((Polygon) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
