/*
 * Click listener that calls PairingActivity2.updateInfoPanel with true for its activity each time
 * the bound view is clicked.
 */
package app.ui;

import android.view.View;

import com.zenvera.gspathfinder.activity.PairingActivity2;

public class PairingStartListener implements View.OnClickListener {
    public final PairingActivity2 activity;

    public PairingStartListener(PairingActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PairingActivity2.updateInfoPanel(activity, true);
    }
}
