package app.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * One area of tiles to download: two opposite corners of the visible map and the zoom range.
 */
public class TileRequest {
    public LatLng northWest;
    public LatLng southEast;
    public int minZoom;
    public int maxZoom;

    public TileRequest(LatLng northWest, LatLng southEast, int minZoom, int maxZoom) {
        this.northWest = northWest;
        this.southEast = southEast;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }
}
