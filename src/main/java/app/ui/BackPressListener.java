/*
 * Click listener that forwards every click on its view to the download-map activity's
 * onBackPressed, so a button can trigger that activity's back handling.
 */
package app.ui;

import android.view.View;

import com.zenvera.gspathfinder.activity.DownloadMapActivity;

/**
 * Listener przycisku "back", wywołujący onBackPressed aktywności.
 */
public class BackPressListener implements View.OnClickListener {
    public final DownloadMapActivity activity;

    public BackPressListener(DownloadMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
