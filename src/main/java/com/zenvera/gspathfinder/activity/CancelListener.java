/*
 * Reacts to a dialog being cancelled. It stops any earlier poll timer, asks btService to cancel
 * the share, and schedules a CancelTask to fire 200 ms later on a fresh timer.
 */
package com.zenvera.gspathfinder.activity;

import android.content.DialogInterface;

import java.util.Timer;

public class CancelListener implements DialogInterface.OnCancelListener {
  public final ActionReceiver receiver;

  public CancelListener(ActionReceiver receiver) {
    this.receiver = receiver;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    // collarPairing is cleared only when an earlier timer existed; otherwise it keeps its value
    // for CancelUiRunnable to check.
    if (receiver.listActivity.pollTimer != null) {
      receiver.listActivity.pollTimer.cancel();
      receiver.listActivity.pollTimer = null;
      receiver.listActivity.collarPairing = false;
    }
    
    receiver.listActivity.pollTimer = new Timer();
    receiver.listActivity.shareTask = new CancelTask(this);
      
    receiver.listActivity.btService.cancelShare();
  
    // schedule throws if the timer or task is already cancelled; the exception is only printed.
    try {
      receiver.listActivity.pollTimer.schedule(receiver.listActivity.shareTask, 200);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
}
