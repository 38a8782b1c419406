package app.model;

import app.map2.AddressFormatter;
import com.zenvera.gspathfinder.activity.GeofenceActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Only creates missing trails. Existing trails keep their points and are not made visible again.
 */
public class PolylineShowTask implements Runnable {
    public final DogMarkerTracker owner;
    public final GoogleMap map;

    public PolylineShowTask(DogMarkerTracker owner, GoogleMap map) {
        this.owner = owner;
        this.map = map;
    }

    @Override
    public void run() {
        if (map == null) return;
        if (owner.isPaused) {
            if (owner.trail != null) owner.trail.setVisible(false);
            if (owner.secondTrail != null) owner.secondTrail.setVisible(false);
            return;
        }

        // Made visible only right after creation.
        if(owner.trail == null) {
            PolylineOptions options = new PolylineOptions();
            options.width(5.0f);
            options.color(owner.markerType.color);
            options.geodesic(true);
            options.addAll(owner.trailPoints);

            owner.trail = map.addPolyline(options);
            owner.trail.setVisible(true);
        }

        // Same gate as in PolylineSyncTask; the second trail is added to the geofence map.
        if(AddressFormatter.geofenceOpened && GeofenceActivity.googleMap != null) {
            if(owner.secondTrail == null){
                PolylineOptions options = new PolylineOptions();
                options.width(5.0f);
                options.color(owner.markerType.color);
                options.geodesic(true);
                options.addAll(owner.trailPoints);

                owner.secondTrail = GeofenceActivity.googleMap.addPolyline(options);
                owner.secondTrail.setVisible(true);
            }
        }

    }
}
