/*
 * Whichever button index arrives, a press on the attached dialog button clears the crop-map
 * activity's downloadPending flag.
 */
package app.ui;

import android.content.DialogInterface;

import com.zenvera.gspathfinder.activity.CropMapActivity;

public class CropMapDismissListener implements DialogInterface.OnClickListener {
    public final CropMapActivity activity;

    public CropMapDismissListener(CropMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.downloadPending = false;
    }
}
