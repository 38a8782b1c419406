/*
 * Creates or refreshes the owner's trail polyline on the given map while the owner is not paused,
 * keeping it in owner.trail for later runs. When paused, nothing happens and an existing trail is
 * not hidden.
 */
package app.model;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.LinkedList;
import java.util.List;

public class PolylineDrawTask implements Runnable {
    public final DogMarkerTracker owner;
    public final GoogleMap map;

    public PolylineDrawTask(DogMarkerTracker owner, GoogleMap map) {
        this.owner = owner;
        this.map = map;
    }

    @Override
    public void run() {
        // Without a map the run does nothing.
        if (map == null) return;
        if (!owner.isPaused) {
            // The first run builds a 5-pixel geodesic line in the marker type's color from the
            // current trailPoints.
            if (owner.trail == null) {
                PolylineOptions options = new PolylineOptions();
                options.width(5.0f);
                options.color(owner.markerType.color);
                options.geodesic(true);
                options.addAll(owner.trailPoints);
                owner.trail = map.addPolyline(options);
            } else if (owner.trailPoints == null) {
                owner.trailPoints = new LinkedList<>();
            } else {
                // setPoints replaces the whole point list on each run rather than appending.
                owner.trail.setPoints((List<LatLng>) owner.trailPoints);
            }
            owner.trail.setVisible(true);
        }
    }
}
