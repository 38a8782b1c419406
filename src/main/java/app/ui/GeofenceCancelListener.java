package app.ui;

import android.content.DialogInterface;

import com.zenvera.gspathfinder.activity.GeofenceActivity;

/**
 * Dialog click listener for GeofenceActivity.
 * Simply dismisses the dialog.
 */
public class GeofenceCancelListener implements DialogInterface.OnClickListener {

    /**
     * The activity is not stored; any button just dismisses the dialog.
     */
    public GeofenceCancelListener(GeofenceActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
