/*
 * Click handler for the user guide screen's back control. It runs the activity's own back
 * handling, the same as the system back key.
 */
package app.ui;

import android.view.View;

import com.zenvera.gspathfinder.activity.UserGuideActivity;

public class UserGuideBackClickListener implements View.OnClickListener {
    public final UserGuideActivity activity;

    public UserGuideBackClickListener(UserGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
