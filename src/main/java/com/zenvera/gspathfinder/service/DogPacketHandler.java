/*
 * Applies one dog packet from the tracker link to the controller's set of tracked dogs, after
 * decoding id, rate, channel and slot from bytes 1 to 4. An id that is neither in
 * controller.devices nor the selected device is registered. Its stored row is read or created, a
 * color ordinal is reserved from deviceIds and a DogMarkerTracker is added, then the adapters and
 * listeners are refreshed and the run returns. Otherwise the known dog's channel, slot and rate
 * are updated and its slot entry in deviceStates is moved. A pending previousDevice is then added
 * as a shared dog.
 */
package com.zenvera.gspathfinder.service;

import android.content.Intent;
import android.database.Cursor;

import com.zenvera.gspathfinder.activity.MainActivity2;

import app.db.DogDatabase;

import format.DogNameFormatter;

import java.util.Iterator;

import app.map2.TrackingController;

import app.model.StyleConfig;
import app.model.DogMarkerTracker;

import app.dialog.AppUtils;

public class DogPacketHandler implements Runnable {
    public final GattCallback callback;
    /**
     * Must hold at least five bytes; byte 0 is not read here.
     */
    public final byte[] packet;

    public DogPacketHandler(GattCallback cb, byte[] data) {
        callback = cb;
        packet = data;
    }

    @Override
    public void run() {
        // All work needs a registered btListener of type TrackingController; without one the
        // packet is dropped.
        if (callback.service.btListener != null) {
            TrackingController controller = (TrackingController) callback.service.btListener;
            byte[] data = packet;
            Cursor colorCursor = null;
            Cursor dogCursor;
            // These stay 0.0, so every hunting-dog row inserted here starts at latitude, longitude
            // and altitude zero.
            double latitude = 0.0;
            double longitude = 0.0;
            double altitude = 0.0;
            String upperDog = "Dog_";
            String hunterLabel = "Hunter_";
            String meLabel = "Me";
            // bytes 1-2: dog id, byte 3: rate, byte 4: channel (upper 3 bits) and slot (lower 5 bits)
            int dogId = ((data[1] & 0xFF) * 256) + (data[2] & 0xFF);
            int priority = data[3] & 0xFF;
            int level = (data[4] & 0xFF) >> 5;
            int offset = (data[4] & 0xFF) & 31;
            // A zero id is ignored entirely.
            if (dogId != 0) {
                // The selected device's own id skips registration and goes straight to the update
                // path below.
                if (controller.selectedDevice == null || dogId != controller.selectedDevice.dogId) {
                    // Registration runs when devices is null or empty, or has no entry for this
                    // id.
                    if (controller.devices == null || controller.devices.size() == 0 || !controller.devices.containsKey(dogId)) {
                        // The slot is claimed and the id appended to orderedIds before the
                        // database is touched.
                        controller.deviceStates.put(offset, dogId);
                        controller.orderedIds.add(dogId);
                        // The stored row for this id, if any; its count chooses between creating a
                        // record and reusing one.
                        dogCursor = controller.locationService.getDogCursor(dogId);
                        String dogName = "";
                        int mode;
                        // With no entry in devices for this id, the lookup throws and the catch
                        // computes the tile code with the master flag false.
                        try {
                            mode = AppUtils.getTileCode(controller.devices.get(dogId).isMasterFlag, dogId, false);
                        } catch (Exception ex) {
                            mode = AppUtils.getTileCode(false, dogId, false);
                        }
                        // Since this branch has no selected device of this id, a code of 1
                        // survives only while selectedDevice is null; with another device selected
                        // it becomes 2.
                        if (mode == 1) {
                            if (controller.selectedDevice != null && dogId != controller.selectedDevice.dogId) {
                                mode = 2;
                            }
                        }
                        // Defaults for a dog without a stored row: color ordinal 1, priority 0 and
                        // stimulation level 30.
                        int ordinal = 1;
                        int staminaLevel = 0;
                        int stimulationLevel = 30;
                        if (dogCursor.getCount() == 0) {
                            // This number is the suffix of the generated name.
                            int dogIndex = controller.locationService.getNextDogNumber();
                            // An exhausted ordinal pool is refilled by fillIds before one is
                            // taken.
                            if (controller.deviceIds.size() == 0 || controller.deviceIds == null) {
                                TrackingController.fillIds(controller.deviceIds);
                            }
                            // The first free ordinal is taken and removed from the pool, so no
                            // later dog is handed the same one.
                            ordinal = controller.deviceIds.get(0);
                            controller.deviceIds.remove(0);
                            String timestamp = AppUtils.getCurrentDateTime();
                            // Mode 1 names the dog "Me". Mode 2 gives the hunter label plus the
                            // dog number, and any other mode gives the dog label plus the number,
                            // both built by DogNameFormatter.
                            switch (mode) {
                                case 1:
                                    dogName = meLabel;
                                    break;
                                case 2:
                                    dogName = DogNameFormatter.format(hunterLabel, dogIndex);
                                    break;
                                default:
                                    dogName = DogNameFormatter.format(upperDog, dogIndex);
                                    break;
                            }
                            controller.locationService.insertDog(dogId, dogName, ordinal, timestamp);
                            stimulationLevel = 30;
                        } else if (dogCursor.getCount() > 0) {
                            dogCursor.moveToFirst();
                            // colorCode is stored as a double and truncated to the int ordinal.
                            double storedColor = dogCursor.getDouble(dogCursor.getColumnIndex("colorCode"));
                            ordinal = (int) storedColor;
                            // Enabled is the flag the conflict search below treats as taken, so
                            // the stored color is claimed here.
                            StyleConfig previousEntry = TrackingController.deviceColors.get(ordinal);
                            previousEntry.enabled = true;
                            if (controller.deviceIds.size() == 0 || controller.deviceIds == null) {
                                TrackingController.fillIds(controller.deviceIds);
                            }
                            // The stored ordinal leaves the free pool, so a new dog cannot be
                            // given it.
                            if (controller.deviceIds.contains(ordinal)) {
                                controller.deviceIds.remove(controller.deviceIds.indexOf(ordinal));
                            }
                            // Priority, stimulation level and name all come from the stored row
                            // rather than the defaults.
                            staminaLevel = dogCursor.getInt(dogCursor.getColumnIndex("priority"));
                            stimulationLevel = dogCursor.getInt(dogCursor.getColumnIndex("stimulevel"));
                            dogName = dogCursor.getString(dogCursor.getColumnIndex("dogName"));
                            // Every stored dog sharing this ordinal is fetched; with more than one
                            // row, each other dog is a color conflict.
                            colorCursor = controller.locationService.getDogsByColor(ordinal);
                            if (colorCursor != null && colorCursor.getCount() > 1) {
                                while (colorCursor.moveToNext()) {
                                    if (colorCursor.getInt(colorCursor.getColumnIndex("dogId")) != dogId) {
                                        // For each conflicting dog, the scan walks deviceColors to
                                        // the first entry not enabled. It rewrites this dog with
                                        // its own ordinal and the other dog with that entry's
                                        // width as its color, marks the entry enabled and stops.
                                        // Example: dogs 300 and 301 both on ordinal 4, entry 0
                                        // taken and entry 1 free, so dog 301 gets entry 1's width.
                                        if (TrackingController.deviceColors.get(ordinal).enabled) {
                                            int colorIndex = 0;
                                            while (colorIndex < TrackingController.deviceColors.size()) {
                                                // Index 22 is mapped to 21 before it is checked.
                                                if (colorIndex == 22) {
                                                    colorIndex = 21;
                                                }
                                                int conflictId = colorCursor.getInt(colorCursor.getColumnIndex("dogId"));
                                                if (!TrackingController.deviceColors.get(colorIndex).enabled) {
                                                    // A database error is printed and ends the scan for
                                                    // that conflict.
                                                    try {
                                                        controller.locationService.updateNameAndColor(dogId, dogName, ordinal);
                                                        controller.locationService.updateHuntingNameAndColor(dogId, dogName, ordinal);
                                                        controller.locationService.updateNameAndColor(conflictId,
                                                                colorCursor.getString(colorCursor.getColumnIndex("dogName")),
                                                                TrackingController.deviceColors.get(colorIndex).width);
                                                        controller.locationService.updateHuntingNameAndColor(conflictId,
                                                                colorCursor.getString(colorCursor.getColumnIndex("dogName")),
                                                                TrackingController.deviceColors.get(colorIndex).width);
                                                        TrackingController.deviceColors.get(colorIndex).enabled = true;
                                                        break;
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                        break;
                                                    }
                                                }
                                                colorIndex++;
                                            }
                                        }
                                    }
                                }
                            }
                            colorCursor.close();
                            // Ordinal 22 is mapped to 21 here too, and the result is removed from
                            // the pool again after a refill if needed.
                            if (ordinal == 22) {
                                ordinal = 21;
                            }
                            if (controller.deviceIds.size() == 0 || controller.deviceIds == null) {
                                TrackingController.fillIds(controller.deviceIds);
                            }
                            if (controller.deviceIds.contains(ordinal)) {
                                controller.deviceIds.remove(controller.deviceIds.indexOf(ordinal));
                            }
                        }
                        // Only a nonzero stored priority switches all three adapters to priority order. New dogs
                        // keep 0.
                        if (staminaLevel != 0) {
                            controller.doglistAdapter.reverseOrder = true;
                            controller.ecollarAdapter.sortAscending = true;
                            controller.statusAdapter.sortAscending = true;
                        }
                        // A pending previousDevice with this id means the dog arrives through a
                        // share. Its label, markerMode and markerType width are used in place of
                        // the decoded name, and its hunting row is inserted whatever currentHuntId
                        // is. Either tile code leads to the same insert and tracker.
                        if (controller.previousDevice != null && dogId == controller.previousDevice.dogId) {
                            int reconciledMode = AppUtils.getTileCode(controller.previousDevice.isMasterFlag, dogId, false);
                            if (reconciledMode == 1) {
                                int eventId = DogDatabase.currentHuntId;
                                controller.locationService.insertHuntingDog(eventId, controller.previousDevice.dogId, controller.previousDevice.label,
                                        controller.previousDevice.markerMode, ordinal, 0, latitude, longitude, altitude);
                                controller.devices.put(dogId, new DogMarkerTracker(controller.context, controller, controller.previousDevice.markerMode,
                                        controller.previousDevice.dogId, controller.previousDevice.label, controller.previousDevice.markerType.width,
                                        level, offset, priority, true, staminaLevel, stimulationLevel));
                            } else {
                                int eventId = DogDatabase.currentHuntId;
                                controller.locationService.insertHuntingDog(eventId, controller.previousDevice.dogId, controller.previousDevice.label,
                                        controller.previousDevice.markerMode, ordinal, 0, latitude, longitude, altitude);
                                controller.devices.put(dogId, new DogMarkerTracker(controller.context, controller, controller.previousDevice.markerMode,
                                        controller.previousDevice.dogId, controller.previousDevice.label, controller.previousDevice.markerType.width,
                                        level, offset, priority, true, staminaLevel, stimulationLevel));
                            }
                            TrackingController.deviceColors.get(ordinal).enabled = true;
                            // Code 0x5E marks a share completed by the dog's own packet, with the
                            // decoded channel and slot.
                            Intent completeIntent = new Intent("com.zenvera.btle.action.SHARE_COMPLETE");
                            completeIntent.putExtra("name", dogName);
                            completeIntent.putExtra("dogId", dogId);
                            completeIntent.putExtra("channel", level);
                            completeIntent.putExtra("slot", offset);
                            completeIntent.putExtra("code", 0x5E);
                            controller.context.sendBroadcast(completeIntent);
                            // Only a dog that already had a row is renamed, in both the dog and
                            // the hunting tables, to the stored name.
                            if (dogCursor.getCount() > 0) {
                                try {
                                    controller.locationService.updateName(dogId, dogName);
                                    controller.locationService.updateHuntingName(dogId, dogName);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                            // Clearing previousDevice makes sure the share is finished only once.
                            controller.previousDevice = null;
                        } else {
                            // Modes 3, 5, 9 and 11 keep their value, and every other mode is
                            // stored as 7. An event is logged only when DogDatabase.currentHuntId
                            // is not -1.
                            switch (mode) {
                                case 3:
                                    int eventId = DogDatabase.currentHuntId;
                                    if (eventId != -1) {
                                        controller.locationService.insertHuntingDog(eventId, dogId, dogName, 3,
                                                ordinal, 0, latitude, longitude, altitude);
                                    }
                                    controller.devices.put(dogId, new DogMarkerTracker(controller.context, controller, 3,
                                            dogId, dogName, ordinal, level, offset, priority, false, staminaLevel, stimulationLevel));
                                    break;
                                case 5:
                                    eventId = DogDatabase.currentHuntId;
                                    if (eventId != -1) {
                                        controller.locationService.insertHuntingDog(eventId, dogId, dogName, 5,
                                                ordinal, 0, latitude, longitude, altitude);
                                    }
                                    controller.devices.put(dogId, new DogMarkerTracker(controller.context, controller, 5,
                                            dogId, dogName, ordinal, level, offset, priority, false, staminaLevel, stimulationLevel));
                                    break;
                                case 9:
                                    eventId = DogDatabase.currentHuntId;
                                    if (eventId != -1) {
                                        controller.locationService.insertHuntingDog(eventId, dogId, dogName, 9,
                                                ordinal, 0, latitude, longitude, altitude);
                                    }
                                    controller.devices.put(dogId, new DogMarkerTracker(controller.context, controller, 9,
                                            dogId, dogName, ordinal, level, offset, priority, false, staminaLevel, stimulationLevel));
                                    break;
                                case 11:
                                    eventId = DogDatabase.currentHuntId;
                                    if (eventId != -1) {
                                        controller.locationService.insertHuntingDog(eventId, dogId, dogName, 11,
                                                ordinal, 0, latitude, longitude, altitude);
                                    }
                                    controller.devices.put(dogId, new DogMarkerTracker(controller.context, controller, 11,
                                            dogId, dogName, ordinal, level, offset, priority, false, staminaLevel, stimulationLevel));
                                    break;
                                default:
                                    eventId = DogDatabase.currentHuntId;
                                    if (eventId != -1) {
                                        controller.locationService.insertHuntingDog(eventId, dogId, dogName, 7,
                                                ordinal, 0, latitude, longitude, altitude);
                                    }
                                    controller.devices.put(dogId, new DogMarkerTracker(controller.context, controller, 7,
                                            dogId, dogName, ordinal, level, offset, priority, false, staminaLevel, stimulationLevel));
                                    break;
                            }
                            // The chosen color entry is marked taken for the next dog's conflict
                            // search.
                            TrackingController.deviceColors.get(ordinal).enabled = true;
                        }
                        // Refresh order: the list adapter takes the map and then redraws, the
                        // e-collar adapter re-sorts, and the status adapter takes the dogs and
                        // then refreshes. Then UPDATE_DOG_LIST goes out with dogId -1, and
                        // UPDATE_NEW_DOG with the new id.
                        controller.doglistAdapter.updateData(controller.devices);
                        controller.doglistAdapter.refreshItems(controller.devices);
                        controller.ecollarAdapter.resortIfNeeded();
                        controller.statusAdapter.setDogs(controller.devices);
                        controller.statusAdapter.refresh();
                        Intent uiIntent = new Intent("com.zenvera.btle.action.UPDATE_DOG_LIST");
                        uiIntent.putExtra("dogId", -1);
                        controller.context.sendBroadcast(uiIntent);
                        uiIntent = new Intent("com.zenvera.btle.action.UPDATE_NEW_DOG");
                        uiIntent.putExtra("NewdogID", dogId);
                        controller.context.sendBroadcast(uiIntent);
                        // The early return keeps a new dog out of the update path below.
                        dogCursor.close();
                        return;
                    }
                }
                // Update path; the tracker for this id is expected to be in devices.
                DogMarkerTracker existing = controller.devices.get(dogId);
                // Only markerMode 1, 3, 5, 7 or 9 gets a completion broadcast. If the rate equals
                // the current one, the packet is read as a slot change; any other rate sends
                // RATE_CHANGE_COMPLETE, the same intent from both remaining branches. Example:
                // current rate 5 and packet rate 5 send channel and slot, while packet rate 10
                // sends rate 10.
                if (existing.markerMode == 1 || existing.markerMode == 3 || existing.markerMode == 5 || existing.markerMode == 7 || existing.markerMode == 9) {
                    if (priority == existing.currentLocation.priority) {
                        Intent slotIntent = new Intent("com.zenvera.btle.action.SLOT_CHANGE_COMPLETE");
                        slotIntent.putExtra("dogId", dogId);
                        slotIntent.putExtra("channel", level);
                        slotIntent.putExtra("slot", offset);
                        controller.context.sendBroadcast(slotIntent);
                    } else if (level == existing.typeIndex && offset == existing.trackingType) {
                        Intent rateIntent = new Intent("com.zenvera.btle.action.RATE_CHANGE_COMPLETE");
                        rateIntent.putExtra("dogId", dogId);
                        rateIntent.putExtra("rate", priority);
                        controller.context.sendBroadcast(rateIntent);
                    } else {
                        Intent rateIntent = new Intent("com.zenvera.btle.action.RATE_CHANGE_COMPLETE");
                        rateIntent.putExtra("dogId", dogId);
                        rateIntent.putExtra("rate", priority);
                        controller.context.sendBroadcast(rateIntent);
                    }
                }
                // The selected device's rate is mirrored into MainActivity2.lastLocation2.
                if (controller.selectedDevice != null && dogId == controller.selectedDevice.dogId) {
                    MainActivity2.lastLocation2.priority = priority;
                }
                // The fields are written only after the broadcasts, which compare against the old
                // values.
                existing.typeIndex = level;
                existing.trackingType = offset;
                existing.currentLocation.level = level;
                existing.currentLocation.offset = offset;
                existing.currentLocation.priority = priority;
                existing.setSampleRate(priority);
                // Even modes drop by one: 4 to 3, 6 to 5, 8 to 7, 10 to 9 and 12 to 11. Mode 2
                // stays 2 and odd modes are left as they are.
                if (existing.markerMode == 4) {
                    existing.markerMode = 3;
                } else if (existing.markerMode == 2) {
                    existing.markerMode = 2;
                } else if (existing.markerMode == 6) {
                    existing.markerMode = 5;
                } else if (existing.markerMode == 8) {
                    existing.markerMode = 7;
                } else if (existing.markerMode == 10) {
                    existing.markerMode = 9;
                } else if (existing.markerMode == 12) {
                    existing.markerMode = 11;
                }
                // Every slot mapped to this dog is reset to 0 before the new slot is set, so the
                // dog ends up holding exactly one slot. Example: slot 3 holds 300 and the packet
                // says slot 10, so slot 3 becomes 0 and slot 10 becomes 300.
                Iterator<?> slotIt = controller.deviceStates.keySet().iterator();
                int slotKey;
                synchronized (controller.deviceStates.keySet()) {
                    while (slotIt.hasNext()) {
                        slotKey = (Integer) slotIt.next();
                        if (controller.deviceStates.get(slotKey) == dogId) {
                            controller.deviceStates.put(slotKey, 0);
                        }
                    }
                }
                controller.deviceStates.put(offset, dogId);
                // The pending previousDevice is added as its own tracker from its saved fields and
                // its id is appended to orderedIds, even when that id differs from the packet's.
                if (controller.previousDevice != null) {
                    controller.orderedIds.add(controller.previousDevice.dogId);
                    controller.devices.put(controller.previousDevice.dogId,
                            new DogMarkerTracker(controller.context, controller, controller.previousDevice.markerMode,
                                    controller.previousDevice.dogId, controller.previousDevice.label, controller.previousDevice.markerType.width,
                                    controller.previousDevice.typeIndex, controller.previousDevice.trackingType,
                                    controller.previousDevice.sampleRate, true, controller.previousDevice.sequence,
                                    controller.previousDevice.historyLimit));
                    // An existing row is renamed in both tables; otherwise a row is inserted using
                    // markerType.width as the color.
                    dogCursor = controller.locationService.getDogCursor(controller.previousDevice.dogId);
                    if (dogCursor != null && dogCursor.getCount() != 0) {
                        try {
                            controller.locationService.updateName(controller.previousDevice.dogId, controller.previousDevice.label);
                            controller.locationService.updateHuntingName(controller.previousDevice.dogId, controller.previousDevice.label);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    } else {
                        try {
                            String timestamp = AppUtils.getCurrentDateTime();
                            controller.locationService.insertDog(controller.previousDevice.dogId, controller.previousDevice.label,
                                    controller.previousDevice.markerType.width, timestamp);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    dogCursor.close();
                    controller.doglistAdapter.updateData(controller.devices);
                    controller.doglistAdapter.refreshItems(controller.devices);
                    controller.ecollarAdapter.resortIfNeeded();
                    controller.statusAdapter.setDogs(controller.devices);
                    controller.statusAdapter.refresh();
                    // Code 0x64 marks a share completed through an update packet; channel and slot
                    // come from previousDevice's typeIndex and trackingType.
                    Intent completeIntent = new Intent("com.zenvera.btle.action.SHARE_COMPLETE");
                    completeIntent.putExtra("name", controller.previousDevice.label);
                    completeIntent.putExtra("dogId", controller.previousDevice.dogId);
                    completeIntent.putExtra("channel", controller.previousDevice.typeIndex);
                    completeIntent.putExtra("slot", controller.previousDevice.trackingType);
                    completeIntent.putExtra("code", 0x64);
                    controller.context.sendBroadcast(completeIntent);
                    controller.previousDevice = null;
                }
            }
        }
    }
}
