/*
 * Dialog button handler: it marks the fragment's stickers editable at once, then posts a
 * MarkerDelayTask to the main looper 300 ms later, which adds the sticker using the index and
 * options captured here.
 */
package app.map;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.MarkerOptions;

public class MarkerDialogListener implements DialogInterface.OnClickListener {
    public final MapFragment mapFragment;
    public final int index;
    public final MarkerOptions options;

    public MarkerDialogListener(MapFragment mapFragment, int markerIndex, MarkerOptions markerOptions) {
        this.mapFragment = mapFragment;
        this.index = markerIndex;
        this.options = markerOptions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.mapFragment.stickerEditable = true;
        // Posting to the main looper keeps addSticker on the UI thread, whatever thread this click
        // arrives on.
        new Handler(Looper.getMainLooper()).postDelayed(new MarkerDelayTask(this), 300);
    }
}
