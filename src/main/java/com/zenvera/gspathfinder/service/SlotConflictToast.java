/*
 * Warns about a slot clash. For each tracked dog whose trackingType equals slotInfo[1], it shows a
 * short toast with the conflict text, the pair "[typeIndex-trackingType]" and the dog's label.
 * With no listener, or a null or empty devices map, nothing is shown.
 */
package com.zenvera.gspathfinder.service;

import android.widget.Toast;

import com.zenvera.gspathfinder.R;

import java.util.Iterator;

import app.map2.TrackingController;

import app.model.DogMarkerTracker;

public class SlotConflictToast implements Runnable {
    public final GattCallback callback;
    public final int[] slotInfo;

    public SlotConflictToast(GattCallback cb, int[] info) {
        callback = cb;
        slotInfo = info;
    }

    @Override
    public void run() {
        if (callback.service.btListener != null) {
            // Only index 1 of slotInfo is read, so the array needs at least two entries.
            int slotSetting = slotInfo[1];
            TrackingController controller = (TrackingController) callback.service.btListener;
            if (controller.devices != null && controller.devices.size() != 0) {
                Iterator<?> deviceIt = controller.devices.keySet().iterator();
                Integer key;
                while (deviceIt.hasNext()) {
                    key = (Integer) deviceIt.next();
                    DogMarkerTracker marker = controller.devices.get(key);
                    if (marker.trackingType == slotSetting) {
                        // Each matching dog gets its own toast. Example: typeIndex 2, trackingType
                        // 7 and label Dog_3 give the conflict text followed by "[2-7] Dog_3".
                        Toast.makeText(controller.context,
                                controller.context.getString(R.string.slot_conflict) + "[" + marker.typeIndex + "-" + marker
                                        .trackingType + "] " + marker.label, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
