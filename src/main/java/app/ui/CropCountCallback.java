package app.ui;

import com.zenvera.gspathfinder.activity.CropMapActivity;

/**
 * Counts a tile as completed without saving anything, so onDownloadFinished still fires once the
 * count reaches totalTiles.
 */
public class CropCountCallback implements v0.n_2.a_2 {
    public final CropMapActivity activity;

    public CropCountCallback(CropMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(v0.p_2 error) {
        synchronized (Integer.valueOf(CropMapActivity.completedTileCount)) {
            ++CropMapActivity.completedTileCount;
            if(CropMapActivity.completedTileCount == activity.totalTiles) {
                activity.onDownloadFinished();
            }
        }
    }
}
