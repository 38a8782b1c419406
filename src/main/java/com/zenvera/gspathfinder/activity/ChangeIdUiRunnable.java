/*
 * UI-thread step of a ChangeIdTask. If collarPairing is set, it shows the pairing notice and
 * clears the flag. Otherwise it writes the dog's label and the pair key into the ID-change dialog,
 * shows it and enters the waiting state.
 */
package com.zenvera.gspathfinder.activity;

import app.dialog.AppUtils;

import com.zenvera.gspathfinder.R;

public class ChangeIdUiRunnable implements Runnable {
  public final ChangeIdTask task;

  public ChangeIdUiRunnable(ChangeIdTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    DogListActivity activity = task.option.receiver.listActivity;
    if( activity.collarPairing ) {
      AppUtils.showCancelableNegativeDialog(activity, R.string.collar_pairing_title, R.string.collar_pairing_msg, R.string.dialog_ok, new ChangeIdClickListener(this),true);
      task.option.receiver.listActivity.collarPairing = false;
    } else {
      // The device is looked up by the option's dogId; its label and the key fill the
      // change_id_msg format in that order.
      String msg = String.format(activity.getResources().getString(R.string.change_id_msg), new Object[]{task.option.receiver.listActivity.appState.devices.get(task.option.dogId).getLabel(), task.pairKey.getKey()});
      task.option.receiver.listActivity.idChangeDialogBuilder.messageView.setText(msg);
      // The message is set even when idChangeDialog is null; only the show call is skipped.
      if (task.option.receiver.listActivity.idChangeDialog != null) {
        task.option.receiver.listActivity.idChangeDialog.show();
      }
      DogListActivity.sendWaitingState(task.option.receiver.listActivity, true);
    }
  }
}
