/*
 * Click handler for a back control that runs the activity's normal back behaviour, as the system
 * back key would.
 */
package app.ui;

import android.view.View;

import com.zenvera.gspathfinder.activity.DogListActivity;

public class DogListBackClickListener implements View.OnClickListener {
    public final DogListActivity activity;

    public DogListBackClickListener(DogListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
