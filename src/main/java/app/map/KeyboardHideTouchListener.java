/*
 * Touch handler on the map fragment that cancels a visible toast on any touch. While a sticker is
 * pending and not editable, a touch outside the pin button's bounds hides the sticker menus and
 * broadcasts a hide-keyboard intent.
 */
package app.map;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

public class KeyboardHideTouchListener implements View.OnTouchListener {
    public final MapFragment mapFragment;

    public KeyboardHideTouchListener(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mapFragment.toast != null) {
            if (mapFragment.toast.getView().getWindowVisibility() == View.VISIBLE) {
                mapFragment.toast.cancel();
            }
        }
        if (MapFragment.stickerPending) {
            // Compares the touch point with the pin's x and y plus its width and height. For
            // example, a pin at y=100 with height 50 treats a touch at y=160 as outside.
            if (mapFragment.pinButton.getY() > event.getY() || mapFragment.pinButton.getY() + mapFragment.pinButton.getHeight() < event.getY() ||
                    mapFragment.pinButton.getX() > event.getX() || mapFragment.pinButton.getX() + mapFragment.pinButton.getWidth() < event.getX()) {

                if (!mapFragment.stickerEditable) {
                    mapFragment.hideStickerMenus(true);

                    Intent i = new Intent("com.zenvera.btle.action.HIDE_KEYBOARD");
                    mapFragment.getActivity().sendBroadcast(i);
                }
            }
        }
        // Returns true for every touch, so the event is always consumed.
        return true;
    }
}
