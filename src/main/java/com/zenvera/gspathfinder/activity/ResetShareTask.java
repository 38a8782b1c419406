/*
 * Timer task that runs on the timer's background thread and posts a ResetShareUiRunnable to the
 * activity's UI thread.
 */
package com.zenvera.gspathfinder.activity;

import java.util.TimerTask;

public class ResetShareTask extends TimerTask {
  public final OptionClickListener option;

  public ResetShareTask(OptionClickListener option) {
    this.option = option;
  }

  @Override
  public void run() {
    option.receiver.listActivity.runOnUiThread(new ResetShareUiRunnable(this));
  }
}
