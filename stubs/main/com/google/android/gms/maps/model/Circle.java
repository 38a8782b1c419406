// Stand-in for Google Maps' Circle (Play services is not on these machines): a circle of a radius
// in metres on the map, keeping what its options and setters gave it; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Object> shapes;
    private final String id;
    private LatLng center;
    private double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private boolean visible = true;

    /** Made by GoogleMap.addCircle; shapes is the map's list of what it shows. */
    public Circle(List<Object> shapes, String id, CircleOptions options) {
        if (options.center == null) throw new IllegalArgumentException("no center in CircleOptions");
        this.shapes = shapes;
        this.id = id;
        center = options.center;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        shapes.add(this);
    }

    public void remove() {
        shapes.remove(this);
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Circle && id.equals(((Circle) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
