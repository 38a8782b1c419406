/*
 * Makes a view click in PairingActivity2 act like the system back key, so any back handling that
 * the activity overrides also applies to this control.
 */
package app.ui;

import android.view.View;

import com.zenvera.gspathfinder.activity.PairingActivity2;

/**
 * Click listener for PairingActivity2.
 * Delegates to the activity's onBackPressed.
 */
public class PairingBackClickListener implements View.OnClickListener {

    public final PairingActivity2 activity;

    public PairingBackClickListener(PairingActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
