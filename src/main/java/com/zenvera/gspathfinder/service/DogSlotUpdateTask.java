/*
 * Applies one dog slot record to the TrackingController registered as listener, and does nothing
 * without a listener. It decodes the dog id, channel, slot and rate, and sets
 * MainActivity2.catMode and the competition and ukc preferences. It then finds or inserts the
 * dog's database row to get colour code, priority and name; when no row exists, the name comes
 * from the share_dialog_me string. When controller.selectedDevice is null, it is built from this
 * record. The selected tracker then gets the last known location, the adapters refresh and
 * UPDATE_DOG_LIST is broadcast.
 */
package com.zenvera.gspathfinder.service;

import app.dialog.AppUtils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.MainActivity2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import listener.BtEventListener;

import app.map.MapFragment;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import app.model.TrackPoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DogSlotUpdateTask implements Runnable {

    public final GattCallback callback;
    /**
     * Expected to hold at least five values: dog id high and low, a value that selects catMode,
     * rate, and a packed channel and slot value.
     */
    public final int[] slotData;

    public DogSlotUpdateTask(GattCallback callback, int[] slotData) {
        this.callback = callback;
        this.slotData = slotData;
    }

    @Override
    public void run() {

        BtEventListener listener = callback.service.btListener;
        if (listener != null) {

            int[] currentSlotData = slotData;

            TrackingController controller = (TrackingController) listener;

            // As in the list task, forced pairing empties or creates orderedIds and makes sure
            // devices exists; this task does not add to orderedIds itself.
            if(BTConnectionService.forcePairing) {

                if(controller.orderedIds == null){
                    controller.orderedIds = new ArrayList<>();
                }else{
                    controller.orderedIds.clear();
                }

                if (controller.devices == null) {
                    controller.devices = new LinkedHashMap<>();
                }
            }

            int dogId;

            // For example, values 0x80 and 0x00 give 128*256 | 0 = 32768, the id that triggers the
            // toast below.
            dogId = currentSlotData[0] * 256 | currentSlotData[1];

            // A third value of 0 sets catMode 0 and both preferences to false. Any other value
            // gives catMode 2 when ukc is set; otherwise catMode is 1 and competition true, ukc
            // false is stored. commit writes the preferences synchronously.
            if (currentSlotData[2] == 0) {
                MainActivity2.catMode = 0;
                SharedPreferences.Editor editor = controller.prefs.edit();
                editor.putBoolean("competition", false);
                editor.putBoolean("ukc", false);
                editor.commit();
            } else {

                boolean competition = controller.prefs.getBoolean("competition", false);
                boolean ukc = controller.prefs.getBoolean("ukc", false);
                if (ukc) MainActivity2.catMode = 2;
                else if (competition) MainActivity2.catMode = 1;
                else {
                    MainActivity2.catMode = 1;
                    SharedPreferences.Editor editor = controller.prefs.edit();
                    editor.putBoolean("competition", true);
                    editor.putBoolean("ukc", false);
                    editor.commit();
                }
            }

            int mode = 1;
            int rate = currentSlotData[3];

            // Unlike the list format, the fifth value holds channel in its top three bits and slot
            // in the low five: 0x43 (0100 0011) gives channel 2 and slot 3; rate is a separate
            // value.
            int channel = currentSlotData[4] >> 5;
            int slot = currentSlotData[4] & 0x1F;
            controller.deviceStates.put(slot, dogId);

            if (dogId == 32768) {
                Toast.makeText(controller.context, R.string.master_hunter, Toast.LENGTH_LONG).show();
            }

            String tempName = controller.context.getString(R.string.share_dialog_me);
            // Names over 14 bytes in the platform default encoding are cut to the first UTF-8
            // chunk. For example, a 20-byte name gives size 20/14 + 1 = 2 chunks. A 14-byte chunk
            // whose next byte is a continuation byte (10xxxxxx) is shortened to 13 bytes or fewer.
            if (tempName.getBytes().length > 14) {
                // Split into UTF-8 chunks of at most 14 bytes without cutting multi-byte characters
                String[] chunks = null;
                byte[] temp = null;
                try {
                    temp = tempName.getBytes("UTF-8");
                    int chunkLen = 14;
                    int len = temp.length;
                    if (len <= chunkLen) {
                        chunks = new String[1];
                        chunks[0] = tempName;
                    } else {
                        int size = len / chunkLen + ((len % chunkLen != 0) ? 1 : 0);
                        chunks = new String[size];
                        int offset = 0;
                        for (int i = 0; i < size; i++) {
                            int realChunkLen = chunkLen;
                            if (offset + realChunkLen > temp.length) realChunkLen = temp.length - offset;
                            // The chunk is shortened while the next byte is a continuation byte,
                            // so it does not end inside a multi-byte sequence. Only the first
                            // chunk is used below.
                            while (realChunkLen > 0 && offset + realChunkLen < temp.length
                                    && (temp[offset + realChunkLen] & 0xC0) == 0x80) {
                                realChunkLen--;
                            }
                            chunks[i] = new String(temp, offset, realChunkLen, "UTF-8");
                            offset += realChunkLen;
                        }
                    }
                } catch (Exception e) {
                }

                tempName = chunks[0];
            }

            String name = tempName;

            String currentDateTime = AppUtils.getCurrentDateTime();

            int randId = 0, priority = 0, stimulevel = 30;

            Cursor dogCursor = null;
            boolean lookupFailed = false;

            // A lookup that throws still yields a dog: a colour code is taken from the front of
            // deviceIds and a row is inserted, and lookupFailed keeps the else-if below from
            // inserting a second row.
            try {
                dogCursor = controller.locationService.getDogCursor(dogId);
            } catch (Exception e) {
                e.printStackTrace();
                lookupFailed = true;

                if (controller.deviceIds.size() == 0 || controller.deviceIds == null)
                    TrackingController.fillIds(controller.deviceIds);
                randId = controller.deviceIds.get(0);
                controller.deviceIds.remove(0);

                try {
                    controller.locationService.insertDog(dogId, tempName, randId, currentDateTime);
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
            }

            // An existing row supplies colour code, priority and name; its code is removed from
            // the pool, and stimulevel becomes 0 instead of the default 30.
            if (dogCursor != null && dogCursor.getCount() != 0) {
                if (dogCursor.getCount() > 0) {
                    dogCursor.moveToFirst();
                    int cIndex;
                    cIndex = dogCursor.getColumnIndex("colorCode");
                    randId = (int) dogCursor.getDouble(cIndex);

                    cIndex = dogCursor.getColumnIndex("priority");
                    priority = dogCursor.getInt(cIndex);

                    if (controller.deviceIds.size() == 0 || controller.deviceIds == null)
                        TrackingController.fillIds(controller.deviceIds);

                    if (controller.deviceIds.contains(randId)) {
                        int idx = controller.deviceIds.indexOf(randId);
                        controller.deviceIds.remove(idx);
                    }

                    cIndex = dogCursor.getColumnIndex("dogName");
                    name = dogCursor.getString(cIndex);
                    stimulevel = 0;
                }
            } else if (!lookupFailed) {
                if (controller.deviceIds.size() == 0 || controller.deviceIds == null)
                    TrackingController.fillIds(controller.deviceIds);
                randId = controller.deviceIds.get(0);
                controller.deviceIds.remove(0);
                try {
                    controller.locationService.insertDog(dogId, tempName, randId, currentDateTime);
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
            }
            if (dogCursor != null) {
                dogCursor.close();
            }

            if (priority != 0) {
                controller.doglistAdapter.reverseOrder = true;
                controller.ecollarAdapter.sortAscending = true;
                controller.statusAdapter.sortAscending = true;
            }

            // Only when no device is selected: the map is cleared, CLEAR_SCREEN is broadcast and a
            // new selectedDevice is built with mode 1 and shared false. An existing selectedDevice
            // is left as it is, even if its id differs from this record's.
            if (controller.selectedDevice == null) {
                GoogleMap map = MapFragment.map;
                if (map != null) map.clear();

                Intent dogUpdateIntent = new Intent("com.zenvera.btle.action.CLEAR_SCREEN");
                controller.context.sendBroadcast(dogUpdateIntent);

                controller.selectedDevice = new DogMarkerTracker(controller.context, controller, mode, dogId, name, randId, channel, slot, rate, false, priority,stimulevel);
                TrackingController.deviceColors.get(randId).enabled = true;

                Marker truckStickerMarker = MapFragment.truckStickerMarker;
                if (truckStickerMarker != null) controller.setSelectedMarker(truckStickerMarker);
            }

            TrackPoint lastLocation = MainActivity2.lastLocation2;
            if (lastLocation != null) {
                // updatePoint is the same object as MainActivity2.lastLocation2, so the id,
                // channel, slot, rate and timestamp written here change that shared point before
                // the tracker receives a TrackPoint built from it.
                TrackPoint updatePoint = lastLocation;
                updatePoint.id = dogId;
                updatePoint.level = channel;
                updatePoint.offset = slot;
                updatePoint.priority = rate;
                updatePoint.timestamp = System.currentTimeMillis();
                GoogleMap map = MapFragment.map;
                if (map != null) {
                    controller.selectedDevice.onLocationUpdate(map, new TrackPoint(MainActivity2.lastLocation2));
                }
            }

            // An existing tracker for this id is kept. A new id gets selectedDevice unless that
            // tracker is already stored for another id, in which case it gets its own tracker.
            if (!controller.devices.containsKey(dogId)) {
                DogMarkerTracker tracker = controller.selectedDevice;
                if (controller.devices.containsValue(tracker)) {
                    tracker = new DogMarkerTracker(controller.context, controller, mode, dogId, name, randId, channel, slot, rate, false, priority, stimulevel);
                }
                controller.devices.put(dogId, tracker);
            }
            // Unlike the list task, updateData is not called here; only refreshItems, the resort
            // and the broadcast run.
            controller.doglistAdapter.refreshItems(controller.devices);
            controller.ecollarAdapter.resortIfNeeded();
            Intent dogUpdateIntent = new Intent("com.zenvera.btle.action.UPDATE_DOG_LIST");
            dogUpdateIntent.putExtra("dogId", -1);
            controller.context.sendBroadcast(dogUpdateIntent);

            // The status adapter's position returns to 0 each time a slot record is applied,
            // before it gets the devices map and refreshes.
            controller.statusAdapter.currentPosition = 0;
            controller.statusAdapter.setDogs(controller.devices);
            controller.statusAdapter.refresh();

        }
    }
}
