/*
 * Timer task that toggles collar pairing on the activity's UI thread, reading and writing the
 * activity's shared collarPairing flag, dialogs and poll timer. When pairing is already flagged,
 * it shows the pairing notice, dismisses any wait dialog, sends the not-waiting state and clears
 * the flag. Otherwise it marks a send as pending, stores the channel and slot on the chosen
 * device, and restarts the poll timer so a DogListTimerTask fires after thirty seconds.
 */
package app.ui;

import android.content.DialogInterface;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.DogListActivity;
import app.dialog.AppUtils;
import app.map2.TrackingController;
import app.model.PairKey;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Zadanie obsługujące stan parowania obroży na wątku UI.
 */
public class CollarPairingTask extends TimerTask {
    public final DogListActivity activity;
    public final int dogIndex;
    public final int channelId;
    public final int slot;

    public CollarPairingTask(DogListActivity activity, int dogIndex, int channelId, int slot) {
        this.activity = activity;
        this.dogIndex = dogIndex;
        this.channelId = channelId;
        this.slot = slot;
    }

    @Override
    public void run() {
        // Timer tasks run on the timer's background thread, so all dialog and view work is posted
        // to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.collarPairing) {
                    //Informacja o pairingu
                    AppUtils.showCancelableNegativeDialog(activity, R.string.collar_pairing_title, R.string.collar_pairing_msg,
                            R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.dialogBuilder.show();
                                }
                            } , true);

                    //Zamknij okno oczekiwania, jeśli istnieje
                    if (activity.idChangeDialog != null) {
                        activity.idChangeDialog.dismiss();
                    }

                    DogListActivity.sendWaitingState(activity, false);

                    // Cleared last, so the next run of this task takes the else branch and starts
                    // a new pairing.
                    activity.collarPairing = false;
                } else {
                    TrackingController.sendPending = true;
                    // A bad dogIndex throws here and is only printed; the poll timer below is
                    // still restarted.
                    try {
                        //ustawiamy kanał pod tym psem
                        activity.appState.devices.get(dogIndex).stats = new PairKey(channelId, slot);
                        //ustawiamy flagę rozpoczęcia pairingu
                        activity.appState.devices.get(dogIndex).slotChangePending = true;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    //Uruchom zadanie po 30 sekundach
                    if (activity.pollTimer != null) {
                        // An earlier timer and its pending task are cancelled first so an old poll
                        // does not fire alongside the new one.
                        if (activity.pollTask != null) {
                            activity.pollTask.cancel();
                        }
                        activity.pollTimer.cancel();
                        activity.pollTimer = null;
                    }
                    activity.pollTimer = new Timer();
                    // A TimerTask runs on one timer only once, so each pairing schedules a new one.
                    activity.pollTask = new DogListTimerTask(activity);
                    activity.pollTimer.schedule(activity.pollTask, 30*1000);
                }
            }
        });
    }
}
