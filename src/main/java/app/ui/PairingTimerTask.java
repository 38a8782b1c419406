/*
 * Delayed pairing step for the dog edit screen; it runs on the UI thread. In collar pairing mode
 * it shows a notice and ends the wait. Otherwise it assigns the new id pair to the current device,
 * flags a send and a slot change, restarts a 30-second timeout, and shows a dialog with the old
 * and new ids.
 */
package app.ui;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.DogEditActivity;

import app.dialog.AppUtils;
import app.map2.TrackingController;
import app.model.PairKey;

import java.util.Timer;
import java.util.TimerTask;

/**
 * TimerTask with the "pairing" commands
 */
public class PairingTimerTask extends TimerTask {
    public final DogEditActivity activity;
    /**
     * idHigh and idLow make up the new id stored on the device. The old pair is used only in the
     * message text.
     */
    public final int idHigh;
    public final int idLow;
    public final int oldIdHigh;
    public final int oldIdLow;

    public PairingTimerTask(DogEditActivity activity, int idHigh, int idLow, int oldIdHigh, int oldIdLow) {
        super();

        this.activity = activity;
        this.idHigh = idHigh;
        this.idLow = idLow;
        this.oldIdHigh = oldIdHigh;
        this.oldIdLow = oldIdLow;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(DogEditActivity.collarPairingMode) {
                    AppUtils.showDialogWithNegativeButton(activity, R.string.collar_pairing_title, R.string.collar_pairing_msg, R.string.dialog_ok);
                    DogEditActivity.setWaiting(activity, false);
                    // Clearing the static flag makes a later run take the id-change branch unless
                    // the flag is set again.
                    DogEditActivity.collarPairingMode = false;
                } else {
                    // New PairKey is set active
                    // The Sending is activated
                    TrackingController.sendPending = true;
                    // A failure reading the current device, such as an out-of-range index, is
                    // logged, and the timeout and dialog still follow.
                    try {
                        activity.dogs.devices.get(activity.currentDog).stats = new PairKey(idHigh, idLow);
                        activity.dogs.devices.get(activity.currentDog).slotChangePending = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // An earlier timeout timer is cancelled first, so only one timer can end the
                    // wait.
                    if (activity.timeoutTimer != null) {
                        activity.timeoutTimer.cancel();
                        activity.timeoutTimer = null;
                    }
                    activity.timeoutTimer = new Timer();
                    activity.timeoutTask = new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DogEditActivity.setWaiting(activity, false);
                                }
                            });
                        }
                    };
                    // After 30000 ms the wait is cleared on the UI thread, unless this timer is
                    // cancelled first.
                    activity.timeoutTimer.schedule(activity.timeoutTask, 30000);
                    // Calls a Dialogbox with instructions for the User
                    String statusMsg = oldIdHigh + "-" + oldIdLow;
                    String resMsg = idHigh + "-" + idLow;
                    String str = String.format(activity.getResources().getString(R.string.change_id_msg), statusMsg, resMsg);
                    activity.dialogBuilder.messageView.setText(str);
                    DogEditActivity.showDialog(activity);
                }
            }
        });
    }
}
