/*
 * Runnable that hides the main screen's overlay view and removes it from layout. Like any view
 * change, it must run on the UI thread.
 */
package app.ui;

import android.view.View;

import com.zenvera.gspathfinder.activity.MainActivity2;

public class HideViewRunnable implements Runnable {

        public final MainActivity2 activity;

        public HideViewRunnable(MainActivity2 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.overlayView.setVisibility(View.GONE);
        }
    }
