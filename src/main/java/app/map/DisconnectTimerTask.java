package app.map;

import android.app.Activity;

import java.util.TimerTask;

/**
 * Fires on the Timer's background thread, so the popup work is handed to runOnUiThread. Nothing
 * happens when getActivity() is null.
 */
public class DisconnectTimerTask extends TimerTask {
    public final AlertReceiver alertReceiver;
    public final String hunterName;

    public DisconnectTimerTask(AlertReceiver alertReceiver, String hunterName) {
        this.alertReceiver = alertReceiver;
        this.hunterName = hunterName;
    }

    @Override
    public void run() {
        Activity activity = alertReceiver.mapFragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new DisconnectPopupTask(this));
        }
    }
}
