/*
 * Timer task that carries the option listener and the PairKey to display; when it fires, it posts
 * a ChangeIdRetryUiRunnable to the UI thread.
 */
package com.zenvera.gspathfinder.activity;

import app.model.PairKey;

import java.util.TimerTask;

public class ChangeIdRetryTask extends TimerTask {
  public final OptionClickListener option;
  public final PairKey pairKey;

  public ChangeIdRetryTask(OptionClickListener option, PairKey pairKey) {
    this.option = option;
    this.pairKey = pairKey;
  }

  @Override
  public void run() {
    option.receiver.listActivity.runOnUiThread(new ChangeIdRetryUiRunnable(this));
  }
}
