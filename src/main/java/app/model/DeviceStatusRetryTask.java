/*
 * Status check for one tracked marker, run on the owner's handler. Unless a send is in progress,
 * it refreshes the owner's status level, elapsed time and marker view from owner.settings and
 * markerMode. It then either switches the marker to the disconnected icon or posts the owner's
 * periodic task again, and finally broadcasts the dog update.
 */
package app.model;

import android.view.View;
import android.widget.ImageView;

import com.zenvera.gspathfinder.R;

import app.map.TrackingFragment;



public class DeviceStatusRetryTask implements Runnable {
    public final DogMarkerTracker owner;
    public DeviceStatusRetryTask(DogMarkerTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Returning here also skips the post below, so this pass schedules no further run.
        if (TrackingFragment.sending) return;
        DogMarkerTracker.adjustStatusLevel(owner, owner.sampleRate);
        // Whole seconds since the current location's timestamp, truncated; 2900 ms gives 2.
        owner.elapsedSeconds = (int)((System.currentTimeMillis() - owner.currentLocation.timestamp) / 1000);
        owner.updateMarkerView(owner.settings, owner.currentLocation, owner.markerMode);
        int index = owner.currentLocation.rangeIndex;
        // A range index of 0 swaps the normal icon for the disconnected one and marks the owner
        // offline, and no post is made on this branch.
        if (index == 0) {
            try {
                owner.isOffline = true;
                owner.markerView.findViewById(R.id.iv_marker_icon).setVisibility(View.GONE);
                owner.markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.VISIBLE);
                ((ImageView) owner.markerView.findViewById(R.id.iv_marker_dis)).setImageDrawable(null);
                ((ImageView) owner.markerView.findViewById(R.id.iv_marker_dis)).setImageResource(R.drawable.device_rf_dis);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // The getRetryDelay result is multiplied by 1000 because postDelayed takes
            // milliseconds; 5 becomes 5000 ms.
            owner.delayHandler.postDelayed(owner.periodicTask, owner.getRetryDelay(index, owner.sampleRate) * 1000);
        }

        // The broadcast runs after either branch, once the view has changed.
        try {
            owner.broadcastDogUpdate(owner.dogId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
