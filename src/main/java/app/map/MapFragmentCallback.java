package app.map;

import app.menu.FloatingMenu;

/**
 * Links a FloatingMenu callback to the map fragment. This class declares no methods of its own.
 */
public class MapFragmentCallback implements FloatingMenu.Callback {
    public final MapFragment mapFragment;

    public MapFragmentCallback(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

}
