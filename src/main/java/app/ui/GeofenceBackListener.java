/*
 * Makes a view click in GeofenceActivity act like the system back key, so any back handling that
 * the activity overrides also applies to this control.
 */
package app.ui;

import android.view.View;

import com.zenvera.gspathfinder.activity.GeofenceActivity;

/**
 * Click listener for GeofenceActivity.
 * Delegates to the activity's onBackPressed.
 */
public class GeofenceBackListener implements View.OnClickListener {

    public final GeofenceActivity activity;

    public GeofenceBackListener(GeofenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
