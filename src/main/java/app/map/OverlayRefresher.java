/*
 * Rebuilds the MapFragment's tile overlay. It clears the current overlay's cache if there is one;
 * for mapType 4 with a tile provider, or for mapType 3, it removes that overlay and adds a new one
 * from customTileOptions or defaultTileOptions, storing it in customTileOverlay. Other map types
 * keep the existing overlay.
 */
package app.map;

import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

public   class OverlayRefresher implements Runnable {

    public final MapFragment fragment;

    public OverlayRefresher(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        TileOverlay overlay = this.fragment.customTileOverlay;
        if(overlay != null) {
            overlay.clearTileCache();
        }
        TileOverlayOptions customOptions = this.fragment.customTileOptions;
        // customTileOptions must be non-null whenever mapType is 4, because getTileProvider is
        // called on it.
        if(this.fragment.mapType == 4 && customOptions.getTileProvider() != null) {
            if(overlay != null) {
                overlay.remove();
            }
            this.fragment.customTileOverlay = MapFragment.map.addTileOverlay(customOptions);
            this.fragment.customTileOverlay.clearTileCache();
        }
        if(this.fragment.mapType == 3) {
            if(overlay != null) {
                overlay.remove();
            }
            this.fragment.customTileOverlay = MapFragment.map.addTileOverlay(this.fragment.defaultTileOptions);
            this.fragment.customTileOverlay.clearTileCache();
        }


    }
}
