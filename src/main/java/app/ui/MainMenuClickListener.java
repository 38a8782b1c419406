/*
 * Click handler for the menu button that opens the navigation drawer from the start edge.
 */
package app.ui;

import android.view.Gravity;
import android.view.View;

import com.zenvera.gspathfinder.activity.MainActivity2;

import app.map.TrackingFragment;



public class MainMenuClickListener implements View.OnClickListener {
    public final MainActivity2 activity;

    public MainMenuClickListener(MainActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The menu button does nothing while TrackingFragment.sending or TrackingFragment.pressed is
        // set.
        if(!TrackingFragment.sending && !TrackingFragment.pressed) {
            // Gravity.START follows layout direction, so in right-to-left locales the drawer opens
            // from the right.
            activity.drawerLayout.openDrawer(Gravity.START);
        }
    }
}
