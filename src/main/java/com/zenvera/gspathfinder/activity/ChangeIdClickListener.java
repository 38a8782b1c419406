/*
 * Dialog click handler for the collar-pairing notice that ChangeIdUiRunnable raises; pressing the
 * button calls show() on the activity's shared dialogBuilder.
 */
package com.zenvera.gspathfinder.activity;

import android.content.DialogInterface;

public class ChangeIdClickListener implements DialogInterface.OnClickListener {
  public final ChangeIdUiRunnable uiRunnable;

  public ChangeIdClickListener(ChangeIdUiRunnable uiRunnable) {
    this.uiRunnable = uiRunnable;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    uiRunnable.task.option.receiver.listActivity.dialogBuilder.show();
  }
}
