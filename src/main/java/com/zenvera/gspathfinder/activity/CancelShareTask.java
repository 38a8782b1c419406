/*
 * Timer task that runs on the timer's background thread and hands a CancelShareUiRunnable to the
 * activity's UI thread.
 */
package com.zenvera.gspathfinder.activity;

import java.util.TimerTask;

public class CancelShareTask extends TimerTask {
  public final OptionClickListener option;

  public CancelShareTask(OptionClickListener option) {
    this.option = option;
  }

  @Override
  public void run() {
    option.receiver.listActivity.runOnUiThread(new CancelShareUiRunnable(this));
  }
}
