/*
 * Closes whichever dialog it is attached to when a button is pressed. The settings activity given
 * to the constructor is not kept.
 */
package app.ui;

import android.content.DialogInterface;

import com.zenvera.gspathfinder.activity.SettingsActivity;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public DismissClickListener(SettingsActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
