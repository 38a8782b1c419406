package app.ui;

import android.content.DialogInterface;

import com.zenvera.gspathfinder.activity.GeofenceActivity;

/**
 * Dialog click listener for GeofenceActivity.
 * Dismisses the dialog and shows the save dialog.
 */
public class GeofenceConfirmListener implements DialogInterface.OnClickListener {

    public final GeofenceActivity activity;

    public GeofenceConfirmListener(GeofenceActivity activity) {
        this.activity = activity;
    }

    /**
     * The which argument is ignored, so any button on the dialog leads to the save dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.showSaveDialog();
    }
}
