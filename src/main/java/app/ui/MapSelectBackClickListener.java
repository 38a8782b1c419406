/*
 * Click handler for the map selection screen's back control. It runs the activity's own back
 * handling, as the system back key would.
 */
package app.ui;

import android.view.View;

import com.zenvera.gspathfinder.activity.MapSelectActivity;

public class MapSelectBackClickListener implements View.OnClickListener {
        public final MapSelectActivity activity;

        public MapSelectBackClickListener(MapSelectActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.onBackPressed();
        }
    }
