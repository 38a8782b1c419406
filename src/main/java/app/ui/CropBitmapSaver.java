/*
 * Volley success handler for one map tile download. It saves the bitmap as a JPEG file, adds the
 * compressed size to the activity's byte total, and counts the tile as done. The count is a static
 * field shared with the error handler, so both lock on the CropMapActivity class. Whichever
 * callback raises the count to totalTiles calls onDownloadFinished.
 */
package app.ui;

import android.graphics.Bitmap;

import com.android.volley.Response;

import com.zenvera.gspathfinder.activity.CropMapActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropBitmapSaver implements Response.Listener<Bitmap> {
    public final CropMapActivity activity;
    public final String filePath;

    public CropBitmapSaver(CropMapActivity activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onResponse(Bitmap bitmap) {
        //Enregistrement de la tuile dans le fichier spécifié
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The first compression goes to memory only, to get the byte size for the running total;
        // quality is 30 out of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos);
        byte[] bitmapdata = bos.toByteArray();
        if (bitmapdata.length >= 0) {
            activity.downloadedBytes += bitmapdata.length;
        }
        try {
            FileOutputStream out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        synchronized (CropMapActivity.class) {
            CropMapActivity.completedTileCount++;
            activity.runOnUiThread(new CropProgressUpdater(this));
            if(CropMapActivity.completedTileCount == activity.totalTiles) {
                activity.onDownloadFinished();
            }
        }
    }
}
