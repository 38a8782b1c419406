/*
 * Shows the map screen's quick popup menu and carries out the chosen item. The menu opens only
 * while the static viewMode is 1. Before showing, it hides one item of each start/stop pair, based
 * on which info views the map fragment holds, and labels the center-on-location item with the
 * state a tap would switch to. Recording, the stopwatch and track clearing need
 * BTConnectionService.connectionState to equal 2; otherwise an alert is shown instead.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.dialog.AppUtils;
import app.list.StopwatchView;
import app.map.FileListHostCallback;
import app.map.MapFragment;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.MainActivity2;
import com.zenvera.gspathfinder.service.BTConnectionService;

import java.util.Iterator;

public class MainQuickMenuClickListener implements View.OnClickListener {
    public final MainActivity2 activity;

    public MainQuickMenuClickListener(MainActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // In any other view mode the click is ignored and no menu appears.
        if (MainActivity2.viewMode != 1) return;
        PopupMenu popupMenu = new PopupMenu(activity, v);
        activity.getMenuInflater().inflate(R.menu.menu_main_quick, popupMenu.getMenu());
        // While bottomInfoView exists only the stop item is visible, otherwise only the start
        // item, so exactly one of the pair shows.
        if (activity.mapFragment.bottomInfoView != null) {
            popupMenu.getMenu().findItem(R.id.history_rec).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.historyr_rec_stop).setVisible(false);
        }
        // The stopwatch pair works the same way: with overlayInfoView present only the disable
        // item shows.
        if (activity.mapFragment.overlayInfoView != null) {
            popupMenu.getMenu().findItem(R.id.stop_watch).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.stop_watch_disable).setVisible(false);
        }
        // The title names what a tap would set. A stored true gives the label followed by "- OFF",
        // and false or a missing key gives "- ON".
        if (activity.prefs.getBoolean("MoveMyCenter", false)) {
            popupMenu.getMenu().findItem(R.id.move_my_location).setTitle(
                    String.format("%s - %s", activity.getResources().getString(R.string.center_to_my_location), "OFF"));
        } else {
            popupMenu.getMenu().findItem(R.id.move_my_location).setTitle(
                    String.format("%s - %s", activity.getResources().getString(R.string.center_to_my_location), "ON"));
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.history_rec: {
                        // When connected, recording starts only while compassModeCode is 2, using
                        // an empty string as the argument. With any other code the tap does
                        // nothing.
                        if (BTConnectionService.connectionState != 2) {
                            AppUtils.showDialogWithNegativeButton(activity, R.string.alert, R.string.info_cannot_use, R.string.dialog_ok);
                        } else if (activity.compassModeCode == 2) {
                            activity.saveRecording("");
                        }
                        break;
                    }
                    case R.id.historyr_rec_stop: {
                        // The end marker is placed only when compassModeCode is not 2.
                        if (activity.compassModeCode != 2) {
                            activity.placeEndMarker();
                        }
                        break;
                    }
                    case R.id.move_my_location: {
                        SharedPreferences.Editor editor = activity.prefs.edit();
                        // Flips the stored flag and commits synchronously. The new title appears
                        // the next time the menu is built.
                        editor.putBoolean("MoveMyCenter", !activity.prefs.getBoolean("MoveMyCenter", false));
                        editor.commit();
                        break;
                    }
                    case R.id.stop_watch: {
                        if (BTConnectionService.connectionState != 2) {
                            AppUtils.showDialogWithNegativeButton(activity, R.string.alert, R.string.info_cannot_use, R.string.dialog_ok);
                        } else {
                            MapFragment mapFragment = activity.mapFragment;
                            // Builds a StopwatchView as the overlay info view, anchored to the
                            // parent's left and bottom edges. Its width is -2 (WRAP_CONTENT) and
                            // its height comes from main_info_layout_height.
                            mapFragment.overlayInfoView = new StopwatchView(mapFragment.getActivity());
                            int infoHeight = mapFragment.getActivity().getResources()
                                    .getDimensionPixelSize(R.dimen.main_info_layout_height);
                            int infoBottomMargin = mapFragment.getActivity().getResources()
                                    .getDimensionPixelSize(R.dimen.main_info_layout_bottom_margin);
                            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-2, infoHeight);
                            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                            params.leftMargin = mapFragment.getActivity().getResources()
                                    .getDimensionPixelSize(R.dimen.main_info_layout_left_margin);
                            params.bottomMargin = infoBottomMargin;
                            mapFragment.overlayInfoView.setLayoutParams(params);
                            // With the pivot on the left edge, the 1.1 scale keeps that edge fixed
                            // and grows the view to the right.
                            mapFragment.overlayInfoView.setPivotX(0.0F);
                            mapFragment.overlayInfoView.setScaleX(1.1F);
                            mapFragment.overlayInfoView.setScaleY(1.1F);
                            // On devices flagged Cat_Phone the resource margin is replaced by
                            // fixed pixel values: 220 while bottomView is visible (0 is
                            // View.VISIBLE) and 150 otherwise.
                            if (mapFragment.prefs.getBoolean("Cat_Phone", false)) {
                                if (mapFragment.bottomView.getVisibility() == 0) {
                                    params.bottomMargin = 220;
                                } else {
                                    params.bottomMargin = 150;
                                }
                            }
                            // Stack the existing info view above the stopwatch
                            if (mapFragment.bottomInfoView != null) {
                                ConstraintLayout.LayoutParams bottomParams =
                                        (ConstraintLayout.LayoutParams) mapFragment.bottomInfoView.getLayoutParams();
                                if (mapFragment.prefs.getBoolean("Cat_Phone", false)) {
                                    if (mapFragment.bottomView.getVisibility() == 0) {
                                        // Example: with infoBottomMargin 20 and infoHeight 100 on
                                        // a Cat_Phone device with bottomView visible, the existing
                                        // view's bottom margin becomes 20 + 100 + 150 = 270 px.
                                        bottomParams.bottomMargin = infoBottomMargin + infoHeight + 150;
                                    } else {
                                        bottomParams.bottomMargin = infoBottomMargin + infoHeight + 80;
                                    }
                                } else {
                                    // On other devices the gap is
                                    // main_info_layout_vertical_interval, so the existing view
                                    // rests that far above the stopwatch's top edge.
                                    bottomParams.bottomMargin = mapFragment.getActivity().getResources()
                                            .getDimensionPixelSize(R.dimen.main_info_layout_vertical_interval)
                                            + (infoBottomMargin + infoHeight);
                                }
                            }
                            // The view is added only after its layout params and scale are final.
                            // Its listener is a FileListHostCallback over the same fragment.
                            mapFragment.contentLayout.addView(mapFragment.overlayInfoView);
                            mapFragment.overlayInfoView.setListener(new FileListHostCallback(mapFragment));
                        }
                        break;
                    }
                    case R.id.stop_watch_disable: {
                        // Removing the stopwatch is left entirely to the fragment's
                        // resetInfoViews.
                        activity.mapFragment.resetInfoViews();
                        break;
                    }
                    case R.id.track_clear: {
                        if (BTConnectionService.connectionState != 2) {
                            AppUtils.showDialogWithNegativeButton(activity, R.string.alert, R.string.info_cannot_use, R.string.dialog_ok);
                        } else {
                            // Nothing is cleared until the listener passed to this confirmation
                            // dialog runs; the other listener argument is null.
                            AppUtils.showMessageDialogWithStringButtons(activity, R.string.clear_track_information,
                                    activity.getString(R.string.cancel), activity.getString(R.string.dialog_ok), null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            TrackingController dogManager = activity.dogManager;
                                            Iterator<Integer> iterator = dogManager.devices.keySet().iterator();
                                            while (iterator.hasNext()) {
                                                // Each device's trail is cleared inside its own try.
                                                // An exception for one device is printed, and the
                                                // loop moves on to the next key.
                                                try {
                                                    int dogId = iterator.next().intValue();
                                                    dogManager.devices.get(dogId).clearTrail();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                            // The selected device is cleared as well, whether or
                                            // not it also appears in the devices map.
                                            DogMarkerTracker mainTracker = dogManager.selectedDevice;
                                            if (mainTracker != null) {
                                                mainTracker.clearTrail();
                                            }
                                        }
                                    });
                        }
                        break;
                    }
                }
                // Every handled item breaks out of the switch before this point, and the click is
                // reported as not consumed.
                return false;
            }
        });
        popupMenu.show();
    }
}
