/*
 * After the first global layout, copies the locate button's on-screen position into the fragment's
 * screenPosition array, then unregisters so this happens once.
 */
package app.map;

import android.view.ViewTreeObserver;

public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MapFragment mapFragment;

    public LayoutListener(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onGlobalLayout() {
        mapFragment.locateButton.getLocationOnScreen(mapFragment.screenPosition);
        mapFragment.locateButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
