/*
 * Timer task that rebuilds the aging test table on the UI thread from the activity's tracked
 * devices. It does nothing unless an adapter exists, the test is running, the device map is
 * non-empty and a device is selected. A run that finds ready set only zeroes each tracker's
 * expected-sample count and clears ready; the clock task counts ticks only while ready is false.
 * Later runs refill both adapters and build one AgingRow per device with position, altitude,
 * speed, signal code, action and success rate. Each row is posted to a ViewFinder, and rateStep
 * advances by two.
 */
package app.aging;

import android.os.Handler;
import android.os.Looper;

import app.dialog.AppUtils;
import app.model.DogMarkerTracker;
import app.test.adapter.AgingRow;

import com.zenvera.gspathfinder.test.AgingTestActivity;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {
    public final AgingTestActivity activity;

    public RefreshTask(final AgingTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity.adapter == null || !activity.running){
                    return;
                }
                if (activity.testData.devices == null
                        || activity.testData.devices.size() == 0) {
                    return;
                }
                if (activity.testData.selectedDevice == null) {
                    return;
                }

                // Both lists are cleared before the ready check, so a reset run leaves the tables
                // empty until the next refresh.
                activity.adapter.items.clear();
                activity.secondAdapter.items.clear();

                if(activity.ready){
                    for (Integer dogId : activity.testData.devices.keySet()) {
                        DogMarkerTracker selectTracker = activity.testData.devices.get(dogId);
                        // Each run counts its expected samples from zero.
                        selectTracker.sampleTotal = 0;
                    }

                    activity.ready = false;
                }else {
                    for (Integer id : activity.testData.devices.keySet()) {
                        DogMarkerTracker selectTracker = activity.testData.devices.get(id);

                        // rateStep grows by 2 per refresh, so a tracker with sampleRate 6 gains an
                        // expected sample at steps 6, 12 and 18, once every third refresh.
                        if (activity.rateStep % selectTracker.sampleRate == 0) {
                            ++selectTracker.sampleTotal;
                        }

                        activity.adapter.items.add(selectTracker);
                        activity.secondAdapter.items.add(selectTracker);

                        String dist;
                        String speed;
                        // For the selected device, values come from testData.selectedDevice,
                        // matched by dogId rather than by object identity.
                        if (selectTracker.dogId == activity.testData.selectedDevice.dogId) {
                            DogMarkerTracker d = activity.testData.selectedDevice;
                            dist = AppUtils.formatDistance(d.currentLocation.altitude, activity.testData.lengthUnit == 1);
                            speed = AppUtils.formatSpeed(d.currentLocation.speed, activity.testData.speedUnit == 0, activity.testData.lengthUnit == 0);
                        } else {
                            dist = AppUtils.formatDistance(selectTracker.currentLocation.altitude, activity.testData.lengthUnit == 1);
                            speed = AppUtils.formatSpeed(selectTracker.currentLocation.speed, activity.testData.speedUnit == 0, activity.testData.lengthUnit == 0);
                        }

                        // Coordinates stay "0.0" when the tracker has no position; otherwise they
                        // are printed with six decimals.
                        String lat = "0.0";
                        String lng= "0.0";

                        if (selectTracker.currentLocation.position != null) {
                            lat = String.format("%.6f", selectTracker.currentLocation.lat);
                            lng = String.format("%.6f", selectTracker.currentLocation.lng);
                        }

                        int rssi = (selectTracker.dogId == activity.testData.selectedDevice.dogId) ?
                                activity.testData.selectedDevice.currentLocation.rawCode : selectTracker.currentLocation.rawCode;

                        int rateSum = selectTracker.pointCount;

                        String action = "";
                        String rateValue;

                        // The selected device gets dashes for action and rate; other devices show
                        // their mode name, and a mode outside 0 to 3 leaves the action empty.
                        if(selectTracker.dogId == activity.testData.selectedDevice.dogId){
                            action = "-";
                            rateValue = "-";
                        }else{
                            switch (selectTracker.currentLocation.mode){
                                case 0:
                                    action = "resting";
                                    break;
                                case 1:
                                    action = "running";
                                    break;
                                case 2:
                                    action = "pointing";
                                    break;
                                case 3:
                                    action = "treed";
                                    break;
                            }

                            // Success rate is received points over expected samples: pointCount 45
                            // and sampleTotal 50 give "45회 | 90.0%"; with no expected samples yet
                            // the cell stays empty.
                            if (selectTracker.sampleTotal > 0) {
                                float rate = ((float) rateSum) / ((float) selectTracker.sampleTotal);
                                rateValue = rateSum+"회 | "+String.format("%.1f%%", rate * 100.0);
                            } else {
                                rateValue = "";
                            }
                        }

                        AgingRow row = new AgingRow(selectTracker.dogId, lat, lng, dist, speed,
                                selectTracker.currentLocation.valid, action, AgingTestActivity.formatTime(activity),
                                rssi, rateValue, selectTracker.sampleRate + "s");

                        // Each row goes to the main looper and is handled by ViewFinder after this
                        // runnable returns.
                        new Handler(Looper.getMainLooper()).post(new ViewFinder(activity, row));
                    }

                    // Notify both adapters that their rows changed
                    activity.adapter.notifyDataSetChanged();
                    activity.secondAdapter.notifyDataSetChanged();
                    // Advanced only on refill runs, matching the step of two assumed by the modulo
                    // check.
                    activity.rateStep += 2;
                }
            }
        });
    }
}
