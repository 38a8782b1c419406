package app.map;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;

/**
 * Links the sticker menu's state callback to the map fragment. Opening and closing need no extra
 * work here.
 */
public class MapFragmentCallback implements FloatingActionMenu.MenuStateChangeListener {
    public final MapFragment mapFragment;

    public MapFragmentCallback(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onMenuOpened(FloatingActionMenu menu) {
    }

    @Override
    public void onMenuClosed(FloatingActionMenu menu) {
    }
}
