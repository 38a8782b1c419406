/*
 * Clears the static MapFragment.pinPlacing flag when the map cancels a camera move, pairing with
 * CameraMoveStartListener.
 */
package app.map;

import com.google.android.gms.maps.GoogleMap;

public class CameraMoveEndListener implements GoogleMap.OnCameraMoveCanceledListener {

    public CameraMoveEndListener(MapFragment f) {

    }


    @Override
    public void onCameraMoveCanceled() {
        MapFragment.pinPlacing = false;
    }
}
