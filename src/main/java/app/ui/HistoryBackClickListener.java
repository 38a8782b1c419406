/*
 * Makes a view click in the history activity behave like the back key by calling the activity's
 * own onBackPressed.
 */
package app.ui;

import android.view.View;

import com.zenvera.gspathfinder.activity.HistoryActivity;

public class HistoryBackClickListener implements View.OnClickListener {
    public final HistoryActivity activity;

    public HistoryBackClickListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
