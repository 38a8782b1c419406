/*
 * Click handler for the offline maps screen's back control. It runs the activity's normal back
 * behaviour, as the system back key would.
 */
package app.ui;

import android.view.View;

import com.zenvera.gspathfinder.activity.OfflineMapsActivity;

public class OfflineMapsBackClickListener implements View.OnClickListener {
    public final OfflineMapsActivity activity;

    public OfflineMapsBackClickListener(OfflineMapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
