/*
 * When the attached dialog is cancelled, for example by the back key or a touch outside it, this
 * clears the crop-map activity's downloadPending flag.
 */
package app.ui;

import android.content.DialogInterface;

import com.zenvera.gspathfinder.activity.CropMapActivity;

public class CropMapCancelListener2 implements DialogInterface.OnCancelListener {
    public final CropMapActivity activity;

    public CropMapCancelListener2(CropMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.downloadPending = false;
    }
}
