// Stand-in for Google Maps' Projection (Play services is not on these machines): turns points on
// the map's screen into latitude/longitude and back, by Web-Mercator for the camera it was taken
// at (256 dp tiles, bearing turned, padding shifting the centre; tilt is drawn flat).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112877980659;

    final int width;
    final int height;
    final float density;
    final int left, top, right, bottom;
    private final CameraPosition camera;
    private final double scale;
    private final double cos, sin;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
        left = padding[0];
        top = padding[1];
        right = padding[2];
        bottom = padding[3];
        scale = 256.0 * density * Math.pow(2.0, camera.zoom);
        cos = Math.cos(Math.toRadians(camera.bearing));
        sin = Math.sin(Math.toRadians(camera.bearing));
    }

    /** Longitude as a share of the world's width from the 180th meridian west. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a share of the world's height from its (Mercator) north edge. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y)))), x * 360.0 - 180.0);
    }

    /** The camera that shows the bounds, north up and untilted, inside width x height less padding. */
    static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = x(bounds.southwest.longitude);
        double east = x(bounds.northeast.longitude);
        if (east < west) east += 1.0;
        double north = y(bounds.northeast.latitude);
        double south = y(bounds.southwest.latitude);
        double world = 256.0 * density;
        double zoom = Math.log(Math.min((width - 2.0 * padding) / ((east - west) * world),
                (height - 2.0 * padding) / ((south - north) * world))) / Math.log(2.0);
        return new CameraPosition(latLng((west + east) / 2.0, (north + south) / 2.0), (float) zoom, 0.0f, 0.0f);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - x(camera.target.longitude);
        dx = (dx % 1.0 + 1.5) % 1.0 - 0.5;
        dx *= scale;
        double dy = (y(location.latitude) - y(camera.target.latitude)) * scale;
        return new Point((int) Math.round(centerX() + dx * cos + dy * sin),
                (int) Math.round(centerY() - dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - centerX();
        double sy = point.y - centerY();
        double dx = (sx * cos - sy * sin) / scale;
        double dy = (sx * sin + sy * cos) / scale;
        return latLng(x(camera.target.longitude) + dx, y(camera.target.latitude) + dy);
    }

    private double centerX() {
        return left + (width - left - right) / 2.0;
    }

    private double centerY() {
        return top + (height - top - bottom) / 2.0;
    }
}
