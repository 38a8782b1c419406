/*
 * Same status pass as the retry task, but the marker view is refreshed with the controller and
 * index given at construction rather than owner.settings and markerMode. After that, a range index
 * of 0 on the current location shows the disconnected icon and marks the owner offline. Any other
 * index posts the owner's periodic task again after a computed delay. Either way the dog update is
 * then broadcast.
 */
package app.model;

import android.view.View;
import android.widget.ImageView;

import com.zenvera.gspathfinder.R;


import app.map.TrackingFragment;
import app.map2.TrackingController;

public class DeviceStatusTask implements Runnable {
    public final DogMarkerTracker owner;
    public final TrackingController device;
    public final int index;

    public DeviceStatusTask(DogMarkerTracker owner, TrackingController device, int index) {
        this.owner = owner;
        this.device = device;
        this.index = index;
    }

    @Override
    public void run() {
        // Returning while a send is in progress also skips the post, so no further run comes from
        // this pass.
        if (TrackingFragment.sending) return;
        DogMarkerTracker.adjustStatusLevel(owner, owner.sampleRate);
        // Truncated whole seconds since the location's timestamp; 61500 ms gives 61.
        owner.elapsedSeconds = (int)((System.currentTimeMillis() - owner.currentLocation.timestamp) / 1000);
        // Uses the constructor's device and index, the only place this task differs from the retry
        // task.
        owner.updateMarkerView(device, owner.currentLocation, index);

        // This local shadows the index field; from here on it is the current location's range
        // index, not the value given at construction.
        int index = owner.currentLocation.rangeIndex;
        if (index == 0) {
            try {
                owner.isOffline = true;
                owner.markerView.findViewById(R.id.iv_marker_icon).setVisibility(View.GONE);
                owner.markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.VISIBLE);
                ((ImageView) owner.markerView.findViewById(R.id.iv_marker_dis)).setImageDrawable(null);
                ((ImageView) owner.markerView.findViewById(R.id.iv_marker_dis)).setImageResource(R.drawable.device_rf_dis);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The delay result is multiplied by 1000 because postDelayed expects milliseconds.
            owner.delayHandler.postDelayed(owner.periodicTask, owner.getRetryDelay(index, owner.sampleRate) * 1000);
        }

        try {
            owner.broadcastDogUpdate(owner.dogId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
