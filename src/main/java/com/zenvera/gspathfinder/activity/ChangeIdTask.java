/*
 * Timer task that carries the option listener and the PairKey to display; when it fires, it posts
 * a ChangeIdUiRunnable to the UI thread.
 */
package com.zenvera.gspathfinder.activity;

import app.model.PairKey;

import java.util.TimerTask;

public class ChangeIdTask extends TimerTask {
  public final OptionClickListener option;
  public final PairKey pairKey;

  public ChangeIdTask(OptionClickListener option, PairKey pairKey) {
    this.option = option;
    this.pairKey = pairKey;
  }

  @Override
  public void run() {
    option.receiver.listActivity.runOnUiThread(new ChangeIdUiRunnable(this));
  }
}
