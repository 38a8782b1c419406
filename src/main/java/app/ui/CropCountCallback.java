/*
 * Volley error handler for a tile request. A failed tile still counts as done, so the download can
 * finish even if some tiles fail.
 */
package app.ui;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.zenvera.gspathfinder.activity.CropMapActivity;

public class CropCountCallback implements Response.ErrorListener {
    public final CropMapActivity activity;

    public CropCountCallback(CropMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Uses the same class lock as the success handler, so updates to the shared count don't
        // overlap.
        synchronized (CropMapActivity.class) {
            ++CropMapActivity.completedTileCount;
            if(CropMapActivity.completedTileCount == activity.totalTiles) {
                activity.onDownloadFinished();
            }
        }
    }
}
