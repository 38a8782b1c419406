/*
 * Listens to the main screen's navigation drawer. Any slide hides two menu entries and leaves pin
 * mode; if a sticker is pending, it also undoes the last ruler point and restores the bottom
 * layout. Opening marks the drawer open and refreshes the device list. Closing unchecks all items
 * and resets the menu to its collapsed state.
 */
package app.ui;

import android.os.Handler;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.MainActivity2;

import app.map.MapFragment;

public class MainDrawerListener implements DrawerLayout.DrawerListener {
    public final MainActivity2 activity;

    public MainDrawerListener(MainActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Items 8 and 9 are taken by position, so changing the menu's order changes which entries
        // get hidden.
        activity.navigationView.getMenu().getItem(8).setVisible(false);
        activity.navigationView.getMenu().getItem(9).setVisible(false);
        activity.mapFragment.setPinMode(false);
        // Disable Adding pin on the map
        if(MapFragment.stickerPending) {
            activity.mapFragment.undoLastRulerPoint();
            activity.hideKeyboard();
            activity.autoCenter = true;
            activity.bottomPanel.setVisibility(View.GONE);
            // On the Cat_Phone layout, the bottom view is toggled only in view mode 1, after 300
            // ms on the main looper. Other layouts show the second bottom bar instead.
            if(activity.prefs10.getBoolean("Cat_Phone", false)) {
                if (MainActivity2.viewMode == 1) {
                    new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.mapFragment.toggleBottomView();
                        }
                    }, 300);
                }
            } else {
                activity.bottomBar2.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        activity.drawerOpen = true;
        activity.refreshDeviceList();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        activity.drawerOpen = false;
        for (int i = 0; i < activity.navigationView.getMenu().size(); i++) {
            activity.navigationView.getMenu().getItem(i).setChecked(false);
        }
        activity.groupExpanded = false;
        activity.menuButton.setImageResource(R.drawable.menu_ic_location_arrow_down);
        // Both groups are shown again and the device list is hidden, matching the collapsed state
        // set just above.
        activity.navigationView.getMenu().setGroupVisible(R.id.group1, true);
        activity.navigationView.getMenu().setGroupVisible(R.id.group2, true);
        activity.recyclerView.setVisibility(View.GONE);
    }
}
