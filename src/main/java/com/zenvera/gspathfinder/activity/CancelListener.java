package com.zenvera.gspathfinder.activity;

import android.content.DialogInterface;

import java.util.Timer;

/**
 * When the dialog is cancelled, this stops any earlier poll timer and schedules a CancelTask to
 * run 200 ms later.
 */
public class CancelListener implements DialogInterface.OnCancelListener {
  public final ActionReceiver receiver;

  public CancelListener(ActionReceiver receiver) {
    this.receiver = receiver;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    // Cancelling the running timer first leaves only one pending CancelTask. collarPairing is
    // reset along with it.
    if (receiver.activity.pollTimer != null) {
      receiver.activity.pollTimer.cancel();
      receiver.activity.pollTimer = null;
      receiver.activity.collarPairing = false;
    }
    
    receiver.activity.pollTimer = new Timer();
    receiver.activity.shareTask = new CancelTask(this);
      
    receiver.activity.btService.cancelRequest();
  
    try {
      // Both the timer and the task are new here, so schedule cannot hit an already-scheduled or
      // cancelled state. Any exception is only logged.
      receiver.activity.pollTimer.schedule(receiver.activity.shareTask, 200);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
}
