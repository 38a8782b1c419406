/*
 * Click listener that passes every click to the activity's clickHandler, always with startButton
 * rather than the clicked view.
 */
package app.aging;

import android.view.View;

import com.zenvera.gspathfinder.test.AgingTestActivity;

public class StartClickListener implements View.OnClickListener {
    public final AgingTestActivity activity;

    public StartClickListener(AgingTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.clickHandler(activity.startButton);
    }
}
