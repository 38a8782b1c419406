/*
 * Runs each time the map camera stops moving. It clears MapFragment.pinPlacing, records the zoom,
 * returns from a tilted camera mode once the tilt is back to zero, and redraws the custom scale
 * bar view. When a sticker manager exists, it also measures the ground distance spanned by
 * scaleImage's width and writes it to scaleText in metric or imperial units.
 */
package app.map;

import android.graphics.Point;
import android.location.Location;
import android.widget.ImageView;

import app.dialog.StringFormatter;
import app.unit.UnitFormatter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

public class ScaleBarListener implements GoogleMap.OnCameraIdleListener {

    public final MapFragment mapFragment;

    public ScaleBarListener(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onCameraIdle() {

        MapFragment.pinPlacing = false;

        // The cast truncates, so a camera zoom of 14.7 is stored as 14.
        mapFragment.defaultZoom = (int) mapFragment.map.getCameraPosition().zoom;

        // Reset the camera mode once the camera is no longer tilted
        if (mapFragment.cameraMode >= 3 && mapFragment.map.getCameraPosition().tilt == 0) {
            mapFragment.setCameraMode(1, false, true);
        }

        // Scale bar customized
        mapFragment.scaleBarView.setZoom(mapFragment.map.getCameraPosition().zoom);
        mapFragment.scaleBarView.invalidate();


        // Without a sticker manager, the scale bar view is still updated but the text stays as it
        // was.
        if (mapFragment.stickerManager == null) return;

        // Change scale bar text when zoom change
        ImageView view = mapFragment.scaleImage;
        String scaleString;
        float zoom = MapFragment.map.getCameraPosition().zoom;
        boolean u = (mapFragment.stickerManager.lengthUnit == 1);

        MapFragment.map.getProjection();
        Projection currProjection = MapFragment.map.getProjection();

        // Gets longitude to and from given values in actual projection
        int w, x, y;

        //**************** SCALE BAR *********************//
        w = view.getWidth();
        x = (int) view.getX();
        y = (int) view.getY();

        int p0_x = x;
        int p0_y = y;
        // Samples a horizontal line as wide as scaleImage, starting at its position in its parent,
        // and converts both ends to map coordinates. Location.distanceTo then gives the metres
        // between them.
        int p1_x = p0_x + w;
        int p1_y = p0_y;

        LatLng p0 = currProjection.fromScreenLocation(new Point(p0_x, p0_y));
        LatLng p1 = currProjection.fromScreenLocation(new Point(p1_x, p1_y));

        Location l0 = new Location("ScaleBar location p1");
        Location l1 = new Location("ScaleBar location p2");

        l0.setLatitude(p0.latitude);
        l1.setLatitude(p1.latitude);

        l0.setLongitude(p0.longitude);
        l1.setLongitude(p1.longitude);

        double distance = l0.distanceTo(l1);

        if (u) // American Standard (default Metric)
        {
            // 804.672 m is half a mile and 30.48 m is 100 ft. For example, 500 m becomes 546 yd
            // after truncation and 2000 m becomes 1.24 mi.
            if (distance >= 804.672) {
                scaleString = StringFormatter.format("%.2f", new Object[]{distance / 1609.34}, new StringBuilder(), " mi");
            } else if (distance >= 30.48) {
                scaleString = UnitFormatter.format(new StringBuilder(), (int) (distance / 0.9144), " yd");
            } else {
                scaleString = UnitFormatter.format(new StringBuilder(), (int) (distance / 0.3048), " ft");
            }
        } else {
            // Distances of 1000 m or more are shown in km with two decimals (2500 m as 2.50 km);
            // shorter ones in whole metres.
            if (distance >= 1000.0) {
                scaleString = StringFormatter.format("%.2f", new Object[]{distance / 1000.0}, new StringBuilder(), " km");
            } else if (distance > 100) {
                scaleString = UnitFormatter.format(new StringBuilder(), (int) distance, " m");
            } else {
                scaleString = UnitFormatter.format(new StringBuilder(), (int) distance, "m");
            }
        }

        mapFragment.scaleText.setText(scaleString);
    }
}
