/*
 * Keeps the latest GoogleMap snapshot on the owning MapFragment as a byte array, sized by the
 * owner's listImageSize.
 */
package app.map;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;

import app.dialog.AppUtils;

/**********************************************************************************************************
 * Receives a GoogleMap snapshot and stores it on the owning MapFragment,
 * converted with AppUtils.bitmapToPngBytes.
 *********************************************************************************************************/
public class SnapshotReadyListener implements GoogleMap.SnapshotReadyCallback {
    public final MapFragment owner;

    public SnapshotReadyListener(MapFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        // Each snapshot overwrites pendingImageData, so only the most recent one is kept.
        owner.pendingImageData = AppUtils.bitmapToPngBytes(bitmap, owner.listImageSize);
    }
}
