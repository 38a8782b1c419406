package app.model;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapMarkerHolder {
    public int id, level;
    public Marker marker;
    public String markerId;
    public LatLng position;
    public MarkerOptions options;
    /**
     * Adds the marker to the map immediately. draggable(false) is set on the caller's options, which is
     * then kept rather than copied.
     */
    public MapMarkerHolder(int id, int level, LatLng pos, GoogleMap map, MarkerOptions options) {
        this.id = -1;
        this.id = id;
        this.level = level;
        this.position = pos;
        options.draggable(false);
        this.marker = map.addMarker(options);
        this.marker.setZIndex((float) level);
        this.marker.getSnippet();
        this.options = options;
        // markerId is read from the created marker, so it is only known after adding.
        this.markerId = this.marker.getTitle();
    }
}
