/*
 * Dialog click handler for the collar-pairing notice that RemoveUiRunnable raises; pressing the
 * button calls show() on the activity's shared dialogBuilder.
 */
package com.zenvera.gspathfinder.activity;

import android.content.DialogInterface;

public class RemoveClickListener implements DialogInterface.OnClickListener {
  public final RemoveUiRunnable uiRunnable;

  public RemoveClickListener( RemoveUiRunnable uiRunnable) {
    this.uiRunnable = uiRunnable;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    uiRunnable.task.option.receiver.listActivity.dialogBuilder.show();
  }
}
