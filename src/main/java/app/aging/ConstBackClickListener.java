/*
 * Click handler that runs the held test screen's normal back-button handling when its view is
 * tapped.
 */
package app.aging;

import android.view.View;

import com.zenvera.gspathfinder.test.ConstSendTestActivity;

public class ConstBackClickListener implements View.OnClickListener {
    public final ConstSendTestActivity activity;

    public ConstBackClickListener(ConstSendTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
