/*
 * Dialog button handler for CropMapActivity that only dismisses the dialog; the activity passed in
 * is not kept.
 */
package app.ui;

import android.content.DialogInterface;

import com.zenvera.gspathfinder.activity.CropMapActivity;

public class CropMapCancelListener implements DialogInterface.OnClickListener {
    public CropMapCancelListener(CropMapActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
