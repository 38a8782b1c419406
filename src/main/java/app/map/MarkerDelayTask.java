/*
 * Runs after MarkerDialogListener's delay and adds the captured sticker to the map with its stored
 * index and options, passing false as addSticker's third argument.
 */
package app.map;

import com.google.android.gms.maps.model.MarkerOptions;

public class MarkerDelayTask implements Runnable {
    public final MarkerDialogListener markerDialogListener;

    public MarkerDelayTask(MarkerDialogListener markerDialogListener) {
        this.markerDialogListener = markerDialogListener;
    }

    @Override
    public void run() {
        MarkerDialogListener listener = this.markerDialogListener;
        MapFragment fragment = listener.mapFragment;
        int markerIndex = listener.index;
        MarkerOptions markerOptions = listener.options;
        boolean mapDataMode = MapFragment.mapDataMode;
        fragment.addSticker(markerIndex, markerOptions, false);
    }
}
