/*
 * Closes the dialog and opens the system sound settings screen with request code 0. The result
 * comes back through the settings activity's onActivityResult.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenvera.gspathfinder.activity.SettingsActivity;

public class SoundSettingsClickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public SoundSettingsClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent("android.settings.SOUND_SETTINGS");
        activity.startActivityForResult(intent, 0);
    }
}
