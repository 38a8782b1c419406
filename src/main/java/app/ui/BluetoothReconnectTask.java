/*
 * Repeating timer job that moves to the main thread and sends the last stored location to the
 * Bluetooth service when that is allowed.
 */
package app.ui;

import com.zenvera.gspathfinder.activity.MainActivity2;
import com.zenvera.gspathfinder.service.BTConnectionService;

import app.map2.TrackingController;

import java.util.TimerTask;

/**
 * Timed task called to resend location tasks on connected bluetooth
 */
public class BluetoothReconnectTask extends TimerTask {
    public final MainActivity2 activity;

    public BluetoothReconnectTask(MainActivity2 activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void run() {
        // Timer tasks run on a background thread, so this work is posted to the UI thread, where
        // the activity fields are read.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BTConnectionService s = activity.btService;

                // A send needs the service, a shared connectionState of 2, a stored location, no
                // write under way, and alerts turned on; each run reads these again.
                if (s != null && BTConnectionService.connectionState == 2) {
                    if(MainActivity2.lastLocation2 != null && !BTConnectionService.writeInProgress && TrackingController.enableAlerts) {
                        s.sendLocation(MainActivity2.lastLocation2);
                    }
                }
            }
        });
    }
}
