/*
 * Timer task that CancelListener schedules; when it fires, it posts a CancelUiRunnable to the
 * activity's UI thread.
 */
package com.zenvera.gspathfinder.activity;

import java.util.TimerTask;

public class CancelTask extends TimerTask {
  public final CancelListener listener;

  public CancelTask(CancelListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    listener.receiver.listActivity.runOnUiThread(new CancelUiRunnable(this));
  }
}
