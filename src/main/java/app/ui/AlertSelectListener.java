/*
 * Maps a tapped row of the settings activity's object list to a code in its objectValue field. The
 * one-select label gives "0" and the all-select label gives "1", matched ignoring case.
 */
package app.ui;

import android.content.DialogInterface;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.SettingsActivity;

public class AlertSelectListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public AlertSelectListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String selectedItem = activity.objectAdapter.getItem(which);
        // A label that matches neither string leaves objectValue as it was.
        if (selectedItem.equalsIgnoreCase(activity.getString(R.string.alert_one_select))) {
            activity.objectValue = "0";
        } else if (selectedItem.equalsIgnoreCase(activity.getString(R.string.alert_all_select))) {
            activity.objectValue = "1";
        }
    }
}
