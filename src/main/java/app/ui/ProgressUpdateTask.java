/*
 * Sets the crop-map progress dialog's progress to the static completedTileCount, read at the
 * moment the task runs rather than when it was posted.
 */
package app.ui;

import com.zenvera.gspathfinder.activity.CropMapActivity;

public class ProgressUpdateTask implements Runnable {
    public final CropMapActivity activity;

    public ProgressUpdateTask(CropMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.progressDialog.setProgress(CropMapActivity.completedTileCount);
    }
}
