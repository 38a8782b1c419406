/*
 * Timer task that, when fired, posts a RemoveUiRunnable to the activity's UI thread.
 */
package com.zenvera.gspathfinder.activity;

import java.util.TimerTask;

public class RemoveTask extends TimerTask {
  public final OptionClickListener option;

  public RemoveTask(OptionClickListener option) {
    this.option = option;
  }

  @Override
  public void run() {
    option.receiver.listActivity.runOnUiThread(new RemoveUiRunnable(this));
  }
}
