/*
 * Restyles the crop-map progress dialog as soon as it appears. The window background becomes
 * transparent, and the title divider and the negative button take the marker_text color.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.CropMapActivity;

public class CropMapShowListener implements DialogInterface.OnShowListener {
    public final CropMapActivity activity;

    public CropMapShowListener(CropMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        activity.progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The divider is part of the platform dialog layout, so its id is resolved by name from
        // the android package at run time.
        int dividerId = activity.progressDialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View divider = activity.progressDialog.getWindow().getDecorView().findViewById(dividerId);
        divider.setBackgroundColor(activity.getColor(R.color.marker_text));
        // -2 is DialogInterface.BUTTON_NEGATIVE.
        activity.progressDialog.getButton(-2).setTextColor(activity.getColor(R.color.marker_text));
    }
}
