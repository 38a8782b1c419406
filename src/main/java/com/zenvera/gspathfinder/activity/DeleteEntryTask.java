/*
 * Timer task that runs on the timer's background thread and posts a DeleteEntryUiRunnable to the
 * activity's UI thread.
 */
package com.zenvera.gspathfinder.activity;

import java.util.TimerTask;

public class DeleteEntryTask extends TimerTask {
  public final OptionClickListener option;

  public DeleteEntryTask(OptionClickListener option) {
    this.option = option;
  }

  @Override
  public void run() {
    option.receiver.listActivity.runOnUiThread(new DeleteEntryUiRunnable(this));
  }
}
