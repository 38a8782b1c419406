package app.model;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapMarkerHolder {
    public int index, level;
    public Marker marker;
    public String markerId;
    public LatLng position;
    public MarkerOptions options;
    /**
     * Adds the marker to the map immediately. options.j is set on the caller's object, which is
     * then kept rather than copied.
     */
    public MapMarkerHolder(int index, int level, LatLng pos, GoogleMap map, MarkerOptions options) {
        this.index = -1;
        this.index = index;
        this.level = level;
        this.position = pos;
        options.j = false;
        this.marker = map.a(options);
        this.marker.k((float) level);
        this.marker.b();
        this.options = options;
        // markerId is read from the created marker, so it is only known after adding.
        this.markerId = this.marker.d();
    }
}
