/*
 * Sets the static MapFragment.pinPlacing flag on each camera move update; CameraMoveEndListener
 * clears it on cancel.
 */
package app.map;

import com.google.android.gms.maps.GoogleMap;

public class CameraMoveStartListener implements GoogleMap.OnCameraMoveListener {

    public CameraMoveStartListener(MapFragment f) {

    }

    @Override
    public void onCameraMove() {
        MapFragment.pinPlacing = true;
    }
}
