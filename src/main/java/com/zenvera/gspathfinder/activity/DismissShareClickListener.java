/*
 * Dialog click handler for the collar-pairing notice that DismissShareUiRunnable raises; pressing
 * the button calls show() on the activity's shared dialogBuilder.
 */
package com.zenvera.gspathfinder.activity;

import android.content.DialogInterface;

public class DismissShareClickListener implements DialogInterface.OnClickListener {
  public final DismissShareUiRunnable uiRunnable;

  public DismissShareClickListener( DismissShareUiRunnable uiRunnable) {
    this.uiRunnable = uiRunnable;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    uiRunnable.task.option.receiver.listActivity.dialogBuilder.show();
  }
}
