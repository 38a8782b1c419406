/*
 * Runs on the UI thread when a CancelShareTask fires. If collarPairing is set, it shows the
 * pairing notice and clears the flag, and the share state is left alone. Otherwise it zeroes
 * sessionCount, clears shareInProgress, shows the cancel toast and dismisses the share dialog.
 */
package com.zenvera.gspathfinder.activity;

import android.app.AlertDialog;
import android.widget.Toast;

import app.dialog.AppUtils;
import app.map2.TrackingController;
import app.model.StyleConfig;

import com.zenvera.gspathfinder.R;

import java.util.ArrayList;

public class CancelShareUiRunnable implements Runnable {
  public final CancelShareTask task;

  public CancelShareUiRunnable(CancelShareTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    DogListActivity activity = task.option.receiver.listActivity;
    if( activity.collarPairing ) {
      // The CancelShareClickListener built here calls dialogBuilder.show() when the notice's OK
      // button is pressed.
      AppUtils.showCancelableNegativeDialog(activity, R.string.collar_pairing_title, R.string.collar_pairing_msg, R.string.dialog_ok, new CancelShareClickListener(this),true);
      task.option.receiver.listActivity.collarPairing = false;
    } else {
      ArrayList<StyleConfig> colors = TrackingController.deviceColors;

      activity.appState.sessionCount = 0;
      activity.shareInProgress = false;
      Toast.makeText(activity.getApplicationContext(), R.string.share_cancel, Toast.LENGTH_SHORT).show();
      AlertDialog dialog = task.option.receiver.listActivity.shareDialog;
      // dialogBuilder is nulled only when a share dialog existed to dismiss; with no dialog both
      // fields stay as they were.
      if (dialog != null) {
        dialog.dismiss();
        task.option.receiver.listActivity.dialogBuilder = null;
      }
    }
  }
}
