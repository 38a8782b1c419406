package app.map;

import android.view.View;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;

/**
 * Links the sticker menu's state callback to the map fragment. The pin overlay takes every touch
 * while it shows, so it goes when the menu closes (a sticker, the ruler or navigation chosen, or
 * a tap beside the pin), and the map takes taps again.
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
        mapFragment.stickerLayout.setVisibility(View.GONE);
    }
}
