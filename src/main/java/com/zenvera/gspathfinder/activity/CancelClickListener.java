/*
 * Dialog click handler for the collar-pairing notice that CancelUiRunnable raises; pressing the
 * button calls show() on the activity's shared dialogBuilder.
 */
package com.zenvera.gspathfinder.activity;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
  public final CancelUiRunnable uiRunnable;

  public CancelClickListener( CancelUiRunnable uiRunnable) {
    this.uiRunnable = uiRunnable;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    uiRunnable.task.listener.receiver.listActivity.dialogBuilder.show();
  }
}
