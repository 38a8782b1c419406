/*
 * Once the Google map finishes loading, marks the fragment's map as ready and takes a snapshot of
 * it. If the fragment is still added and already holds pending image data, the snapshot is encoded
 * as PNG bytes at listImageSize and passed to setPendingImage. While
 * BTConnectionService.connectionState is 2, the fragment's pending bytes are decoded and saved as
 * a PNG named after the current hunt id.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.dialog.AppUtils;
import app.db.DogDatabase;

import com.zenvera.gspathfinder.service.BTConnectionService;
import com.google.android.gms.maps.GoogleMap;

import java.io.File;

public class MapLoadedListener implements GoogleMap.OnMapLoadedCallback {
    public final MapFragment mapFragment;

    public MapLoadedListener(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onMapLoaded() {
        mapFragment.mapReady = true;

        MapFragment.map.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                // The snapshot can arrive after the fragment has left its activity; isAdded gates
                // the getActivity calls below.
                if (mapFragment.isAdded()) {
                    // The snapshot only replaces image data that already exists; with none
                    // pending, nothing is stored.
                    if (mapFragment.pendingImageData != null) {
                        mapFragment.setPendingImage(AppUtils.bitmapToPngBytes(bitmap, mapFragment.listImageSize));
                    }

                    if (BTConnectionService.connectionState == 2) {
                        int id = DogDatabase.currentHuntId;
                        byte[] imageData = mapFragment.pendingImageData;
                        // local path = /history/{ID}.png
                        if (imageData != null) {
                            File historyDir = new File(mapFragment.getActivity().getFilesDir() + "/history");
                            // Creates the history folder on the first save.
                            if (!historyDir.exists()) {
                                historyDir.mkdirs();
                            }
                            // With hunt id 7, the file is the files directory plus
                            // "/history/7.png".
                            AppUtils.saveBitmapAsPng(String.format(mapFragment.getActivity().getFilesDir() + "/history/%d.png", id),
                                    BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
                        }
                    }
                }
            }
        });
    }

}
