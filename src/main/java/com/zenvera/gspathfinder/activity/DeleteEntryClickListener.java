/*
 * Dialog click handler for the collar-pairing notice that DeleteEntryUiRunnable raises; pressing
 * the button calls show() on the activity's shared dialogBuilder.
 */
package com.zenvera.gspathfinder.activity;

import android.content.DialogInterface;

public class DeleteEntryClickListener implements DialogInterface.OnClickListener {
  public final DeleteEntryUiRunnable uiRunnable;

  public DeleteEntryClickListener( DeleteEntryUiRunnable uiRunnable) {
    this.uiRunnable = uiRunnable;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    uiRunnable.task.option.receiver.listActivity.dialogBuilder.show();
  }
}
