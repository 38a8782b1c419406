package app.ui;

import android.view.View;

import com.zenvera.gspathfinder.activity.PairingActivity2;

/**
 * Click listener in PairingActivity2.
 * Updates the info panel and, in states 1 to 3, schedules the next pairing step.
 */
public class PairingRetryClickListener implements View.OnClickListener {

    public final PairingActivity2 activity;

    public PairingRetryClickListener(PairingActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        PairingActivity2.updateInfoPanel(activity, false);
        // Only states 1, 2 and 3 schedule the next step, with 2000 as the delay. In other states
        // the panel is only refreshed.
        if (activity.state == 1 || activity.state == 2 || activity.state == 3) {
            activity.scheduleStep(2000);
        }
    }
}
