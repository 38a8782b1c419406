/*
 * Click listener that sends any click on its view to the activity's back-press handling, whichever
 * view was clicked.
 */
package app.aging;

import android.view.View;

import com.zenvera.gspathfinder.test.AgingTestActivity;

public class BackClickListener implements View.OnClickListener {
    public final AgingTestActivity activity;

    public BackClickListener(AgingTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
