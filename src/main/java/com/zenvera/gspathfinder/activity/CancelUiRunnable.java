/*
 * UI-thread step of the CancelListener path, run 200 ms after btService.cancelShare(). If
 * collarPairing is set, it shows the pairing notice, wired to CancelClickListener, and clears the
 * flag. Otherwise it zeroes sessionCount, clears shareInProgress, shows the cancel toast and
 * dismisses shareDialog.
 */
package com.zenvera.gspathfinder.activity;

import android.app.AlertDialog;
import android.widget.Toast;

import app.dialog.AppUtils;
import app.map2.TrackingController;
import app.model.StyleConfig;

import com.zenvera.gspathfinder.R;

import java.util.ArrayList;

public class CancelUiRunnable implements Runnable {
  public final CancelTask task;

  public CancelUiRunnable(CancelTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    DogListActivity activity = task.listener.receiver.listActivity;
    if( activity.collarPairing ) {
      AppUtils.showCancelableNegativeDialog(activity, R.string.collar_pairing_title, R.string.collar_pairing_msg, R.string.dialog_ok, new CancelClickListener(this),true);
      task.listener.receiver.listActivity.collarPairing = false;
    } else {
      ArrayList<StyleConfig> colors = TrackingController.deviceColors;

      activity.appState.sessionCount = 0;
      activity.shareInProgress = false;
      Toast.makeText(activity.getApplicationContext(), R.string.share_cancel, Toast.LENGTH_SHORT).show();
      AlertDialog dialog = task.listener.receiver.listActivity.shareDialog;
      // Dismissing the dialog and nulling dialogBuilder happen together, and only when shareDialog
      // is non-null.
      if (dialog != null) {
        dialog.dismiss();
        task.listener.receiver.listActivity.dialogBuilder = null;
      }
    }
  }
}
