/*
 * Click handler for the settings screen's back control. It runs the activity's normal back
 * behaviour, as the system back key would.
 */
package app.ui;

import android.view.View;

import com.zenvera.gspathfinder.activity.SettingsActivity;

public class SettingsBackClickListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public SettingsBackClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
