/*
 * Keeps the owner's trail polylines in step with trailPoints. On the main map it creates the trail
 * once, then replaces its points on each run. When the geofence screen is flagged open and its map
 * exists, it does the same for a second trail on that map. While the owner is paused it only hides
 * whichever trails exist, so paused runs never create or update points.
 */
package app.model;

import app.map2.AddressFormatter;
import com.zenvera.gspathfinder.activity.GeofenceActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.LinkedList;
import java.util.List;

public class PolylineSyncTask implements Runnable {
    public final DogMarkerTracker owner;
    public final GoogleMap map;

    public PolylineSyncTask(DogMarkerTracker owner, GoogleMap map) {
        this.owner = owner;
        this.map = map;
    }

    @Override
    public void run() {
        if (map == null) return;
        // When paused, existing trails are hidden and nothing is created or refreshed.
        if (owner.isPaused) {
            if (owner.trail != null) owner.trail.setVisible(false);
            if (owner.secondTrail != null) owner.secondTrail.setVisible(false);
            return;
        }

        // The first run creates a 5-pixel geodesic line in the marker type's color.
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
            // The whole point list is replaced, so the line always matches trailPoints after this
            // call.
            owner.trail.setPoints((List<LatLng>) owner.trailPoints);
        }

        // This runs on every unpaused pass, which undoes any hiding done while paused.
        owner.trail.setVisible(true);

        // The second trail is added to the geofence map, with options matching the first trail.
        if (AddressFormatter.geofenceOpened && GeofenceActivity.googleMap != null) {
            // The second trail is created once, with the same width, color and geodesic setting as
            // the first.
            if(owner.secondTrail == null){
                PolylineOptions options = new PolylineOptions();
                options.width(5.0f);
                options.color(owner.markerType.color);
                options.geodesic(true);
                options.addAll(owner.trailPoints);

                owner.secondTrail = GeofenceActivity.googleMap.addPolyline(options);
            }else{
                // The second trail receives the same list as the first, so both maps draw the same
                // path.
                owner.secondTrail.setPoints((List<LatLng>) owner.trailPoints);
            }

            owner.secondTrail.setVisible(true);
        }
    }
}
