// Stand-in for Google Maps' TileOverlay (Play services is not on these machines): tiles from a
// TileProvider laid over the map, keeping what its options and setters gave it; remove() takes it
// off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<Object> shapes;
    private final String id;
    private final TileProvider tileProvider;
    private final boolean fadeIn;
    private float zIndex;

    /** Made by GoogleMap.addTileOverlay; shapes is the map's list of what it shows. */
    public TileOverlay(List<Object> shapes, String id, TileOverlayOptions options) {
        if (options.tileProvider == null) throw new IllegalArgumentException("no tile provider in TileOverlayOptions");
        this.shapes = shapes;
        this.id = id;
        tileProvider = options.tileProvider;
        fadeIn = options.fadeIn;
        zIndex = options.zIndex;
        shapes.add(this);
    }

    public void remove() {
        shapes.remove(this);
    }

    /** Nothing is drawn here, so no tiles are held: the provider is asked afresh each time. */
    public void clearTileCache() {
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TileOverlay && id.equals(((TileOverlay) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
