/*
 * Turns each decoded record of the dog list into TrackingController state. While
 * controller.sessionCount is 0, a record is a regular entry. Its row is looked up through
 * controller.locationService, or inserted with a generated name and a colour code taken from
 * controller.deviceIds, and the result becomes a DogMarkerTracker in controller.devices. The
 * adapters are then refreshed and UPDATE_DOG_LIST is broadcast. A nonzero sessionCount ignores
 * records with other ids, and the matching record finishes a slot change with SLOT_DUPLICATE or
 * SLOT_CHANGE_COMPLETE. Shared state touched includes orderedIds, devices, deviceStates, deviceIds
 * and the static deviceColors table.
 */
package com.zenvera.gspathfinder.service;

import app.dialog.AppUtils;

import android.content.Intent;
import android.database.Cursor;

import listener.BtEventListener;

import format.DogNameFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import app.map2.TrackingController;
import app.model.DogMarkerTracker;

/**
 * Applies the dog list held in callback.pendingBytes to the tracking controller. The list is read
 * when the task runs, not when it is built. Each record has three values: two bytes of dog id,
 * then a packed byte with channel, shared flag and rate. With forcePairing the ordering list is
 * rebuilt and each listed tracker is replaced; otherwise ordering and existing trackers are kept.
 * Does nothing when no event listener is registered.
 */
public class DogListUpdateTask implements Runnable {

    /**
     * Source of both the listener (callback.service.btListener) and the value list
     * (callback.pendingBytes); the constructor stores nothing else.
     */
    public final GattCallback callback;

    public DogListUpdateTask(GattCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {

        BtEventListener listener = callback.service.btListener;
        if (listener != null) {


            // currentBytes refers to the same list object as callback.pendingBytes, so the loops
            // read its contents as they stand during iteration.
            ArrayList<Integer> currentBytes = callback.pendingBytes;
            // The listener is cast without a check, so a registered listener that is not a
            // TrackingController makes run throw ClassCastException.
            TrackingController controller = (TrackingController) listener;

            // The static BTConnectionService.forcePairing flag picks between the rebuilding branch
            // below and the merging branch further down; both decode records the same way.
            if (BTConnectionService.forcePairing) {

                // orderedIds is emptied or created so that, after the loop, it lists the non-zero
                // dog ids of regular entries in record order; an id that appears twice in the list
                // is appended twice here.
                if(controller.orderedIds == null){
                    controller.orderedIds = new ArrayList<>();
                }else{
                    controller.orderedIds.clear();
                }

                // An existing devices map is kept; entries for listed dogs are overwritten by put
                // below, and dogs not in the list stay in it.
                if (controller.devices == null) {
                    controller.devices = new LinkedHashMap<>();
                }

                // The bound size() - 2 stops at the last complete record: with 7 values i takes 0
                // and 3 (both below 5), and the seventh value, a partial record, is ignored.
                for (int i = 0; i < currentBytes.size() - 2; i += 3) {
                    // Worked example for values 0x01, 0x2C, 0x6B at i = 3: dogId = 1*256 | 44 =
                    // 300; 0x6B is 0110 1011, so channel = 3, rate = 0x6B & 7 = 3, shared is true
                    // because bit 3 (value 8) is set, and slot = 3/3 + 1 = 2. For a value 0..255,
                    // channel is the top three bits, shared is bit 3 and rate is the low three
                    // bits; bit 4 is not read.
                    int dogId = (currentBytes.get(i) * 256) | currentBytes.get(i + 1);
                    int channel = (int) (currentBytes.get(i + 2) >> 5);
                    int rate = (int) (currentBytes.get(i + 2) & 0x07);
                    int slot = i / 3 + 1;
                    boolean shared = (currentBytes.get(i + 2) & 8) == 8 ? true : false;

                    // Records with dog id 0 are skipped, but slot still comes from the record
                    // position, so later dogs keep their slot numbers: the third record is slot 3
                    // even if the second is empty.
                    if (dogId != 0) {
                        // With sessionCount 0, every non-zero record is a regular entry. Otherwise
                        // only the record whose id equals sessionCount acts, and that handling
                        // resets sessionCount to 0, so any later records in the same list are
                        // treated as regular entries.
                        if (controller.sessionCount == 0) {

                            // deviceStates maps slot to dog id for every listed dog except the
                            // selected device's own; with no selected device, nothing is recorded
                            // here.
                            if (controller.selectedDevice != null && controller.selectedDevice.dogId != dogId) {
                                controller.deviceStates.put(slot, dogId);
                            }

                            controller.orderedIds.add(dogId);

                            // mode comes from AppUtils.getTileCode and picks both the generated
                            // name prefix and the tracker's mode; a result of 1 becomes 2 for any
                            // dog that is not the selected device.
                            int mode = AppUtils.getTileCode(false, dogId, false);
                            if (mode == 1)
                                if (controller.selectedDevice != null && dogId != controller.selectedDevice.dogId) mode = 2;

                            // Values kept when no row is read: stimulevel 30 and priority 0;
                            // randId and name are set in either branch below.
                            Cursor dogCursor = controller.locationService.getDogCursor(dogId);
                            int randId = 0, stimulevel = 30, cIndex, priority = 0;
                            String name = "";
                            // Only the first row of the cursor is read; the count check keeps
                            // moveToFirst off an empty result.
                            if (dogCursor != null && dogCursor.getCount() != 0) {
                                if (dogCursor.getCount() > 0) {
                                    dogCursor.moveToFirst();
                                    cIndex = dogCursor.getColumnIndex("colorCode");
                                    // colorCode is read as a double and truncated to int, then 22
                                    // is mapped to 21 before it is used as the colour code.
                                    randId = (int) dogCursor.getDouble(cIndex);

                                    cIndex = dogCursor.getColumnIndex("priority");
                                    priority = dogCursor.getInt(cIndex);

                                    cIndex = dogCursor.getColumnIndex("stimulevel");
                                    stimulevel = dogCursor.getInt(cIndex);

                                    int newRandId = randId;
                                    if (randId == 22) newRandId = 21;
                                    randId = newRandId;

                                    // controller.deviceIds acts as the pool of colour codes not
                                    // yet assigned: TrackingController.fillIds refills it when
                                    // empty, and the code this dog already has is removed so no
                                    // new dog is given it.
                                    if (controller.deviceIds.size() == 0 || controller.deviceIds == null)
                                        TrackingController.fillIds(controller.deviceIds);

                                    if (controller.deviceIds.contains(randId)) {
                                        int idx = controller.deviceIds.indexOf(randId);
                                        controller.deviceIds.remove(idx);
                                    }

                                    cIndex = dogCursor.getColumnIndex("dogName");
                                    name = dogCursor.getString(cIndex);
                                }
                            } else {

                                // No row: the next dog number and the first code in deviceIds make
                                // a new dog, and that code is removed from the pool so the next
                                // new dog gets a different one.
                                int number = controller.locationService.getNextDogNumber();
                                if (controller.deviceIds.size() == 0 || controller.deviceIds == null)
                                    TrackingController.fillIds(controller.deviceIds);
                                randId = controller.deviceIds.get(0);
                                controller.deviceIds.remove(0);

                                // The name prefix follows mode, and mode 1 is named Me without a
                                // number. Mode 9 has its own prefix only in this branch; in the
                                // merging branch it falls to the default MDog_ prefix.
                                switch (mode) {
                                    case 1:
                                        name = "Me";
                                        break;
                                    case 2:
                                        name = DogNameFormatter.format("Hunter_", number);
                                        break;
                                    case 3:
                                        name = DogNameFormatter.format("Dog_", number);
                                        break;
                                    case 5:
                                        name = DogNameFormatter.format("TDog_", number);
                                        break;
                                    case 9:
                                        name = DogNameFormatter.format("TMDog_", number);
                                        break;
                                    case 11:
                                        name = DogNameFormatter.format("SDog_", number);
                                        break;
                                    default:
                                        name = DogNameFormatter.format("MDog_", number);
                                        break;
                                }

                                // A failed insert is printed and ignored; the tracker below is
                                // still built with the generated name and colour code.
                                try {
                                    controller.locationService.insertDog(dogId, name, randId, AppUtils.getCurrentDateTime());
                                } catch (Exception ie) {
                                    ie.printStackTrace();
                                }
                            }
                            dogCursor.close();

                            // A non-zero priority sets the ordering flags on all three adapters;
                            // this task only ever sets them to true, never back.
                            if (priority != 0) {
                                controller.doglistAdapter.reverseOrder = true;
                                controller.ecollarAdapter.sortAscending = true;
                                controller.statusAdapter.sortAscending = true;
                            }

                            // put replaces any tracker already stored for this dog, so in this
                            // branch the dog always gets a fresh DogMarkerTracker built from the
                            // decoded channel, slot, rate and shared values.
                            controller.devices.put(dogId, new DogMarkerTracker(controller.context, controller, mode, dogId, name, randId, channel, slot, rate, shared,priority, stimulevel));

                            // The colour code is marked in use in the static deviceColors table,
                            // which is shared by all controllers. The adapters and the
                            // UPDATE_DOG_LIST broadcast (dog id -1) then run once per record, not
                            // once per list.
                            TrackingController.deviceColors.get(randId).enabled = true;
                            controller.doglistAdapter.updateData(controller.devices);
                            controller.doglistAdapter.refreshItems(controller.devices);
                            controller.ecollarAdapter.resortIfNeeded();
                            controller.statusAdapter.setDogs(controller.devices);
                            controller.statusAdapter.refresh();

                            Intent dogUpdateIntent = new Intent("com.zenvera.btle.action.UPDATE_DOG_LIST");
                            dogUpdateIntent.putExtra("dogId", -1);
                            controller.context.sendBroadcast(dogUpdateIntent);
                        } else {

                            if (controller.sessionCount == dogId) {
                                // When controller.mode is non-zero and equals this record's slot,
                                // nothing is moved. Instead a SLOT_DUPLICATE broadcast carries the
                                // previous device's label, currentName, sessionCount, sortOrder
                                // and the decoded values, with shared always sent as false.
                                if (controller.mode != 0 && controller.mode == slot) {
                                    Intent intent = new Intent("com.zenvera.btle.action.SLOT_DUPLICATE");
                                    intent.putExtra("shareName", controller.previousDevice.label);
                                    intent.putExtra("name", controller.currentName);
                                    intent.putExtra("dogId", controller.sessionCount);
                                    intent.putExtra("channel", channel);
                                    intent.putExtra("originDogChannel", controller.sortOrder);
                                    intent.putExtra("slot", slot);
                                    intent.putExtra("rate", rate);
                                    intent.putExtra("shared", false);
                                    controller.context.sendBroadcast(intent);
                                } else {
                                    // Otherwise the stored tracker for this dog, which must
                                    // already be in devices, takes the new values: channel into
                                    // typeIndex and currentLocation.level, slot into trackingType
                                    // and currentLocation.offset, and rate into
                                    // currentLocation.priority and the sample rate.
                                    controller.devices.get(dogId).typeIndex = channel;
                                    controller.devices.get(dogId).trackingType = slot;
                                    controller.devices.get(dogId).currentLocation.level = channel;
                                    controller.devices.get(dogId).currentLocation.offset = slot;
                                    controller.devices.get(dogId).currentLocation.priority = rate;
                                    controller.devices.get(dogId).setSampleRate(rate);

                                    // Free any other slot that still points at this dog
                                    int orphanDogId;
                                    // Matching entries keep their key with value 0 instead of
                                    // being removed, and the put below then makes slot the only
                                    // key mapping to this dog; for dog 300 moving to slot 2,
                                    // {1:300, 2:0} becomes {1:0, 2:300}.
                                    synchronized (controller.deviceStates.keySet()) {
                                        Iterator<Integer> keys = controller.deviceStates.keySet().iterator();
                                        while (keys.hasNext()) {
                                            orphanDogId = keys.next();
                                            if (controller.deviceStates.get(orphanDogId) == dogId) {
                                                controller.deviceStates.put(orphanDogId, 0);
                                            }
                                        }
                                    }

                                    controller.deviceStates.put(slot, dogId);

                                    Intent intent = new Intent("com.zenvera.btle.action.SLOT_CHANGE_COMPLETE");
                                    intent.putExtra("dogId", dogId);
                                    intent.putExtra("channel", channel);
                                    intent.putExtra("slot", slot);
                                    controller.context.sendBroadcast(intent);
                                }
                                // Resetting sessionCount to 0 ends the slot change, whichever
                                // broadcast was sent; this branch leaves sortOrder as it is, while
                                // the merging branch also clears it.
                                controller.sessionCount = 0;
                                controller.mode = 0;
                                controller.currentName = "";
                            }
                        }
                    }
                }
            } else {

                // Merging branch: records decode exactly as above, but existing orderedIds entries
                // and trackers are kept and are only added to or updated.
                for (int i = 0; i < currentBytes.size() - 2; i += 3) {
                    int dogId = (currentBytes.get(i) * 256) | currentBytes.get(i + 1);
                    int channel = (int) (currentBytes.get(i + 2) >> 5);
                    int rate = (int) (currentBytes.get(i + 2) & 0x07);
                    int slot = i / 3 + 1;
                    boolean shared = (currentBytes.get(i + 2) & 8) == 8 ? true : false;

                    if (dogId != 0) {
                        if (controller.sessionCount == 0) {

                            if (controller.selectedDevice.dogId != dogId) {
                                controller.deviceStates.put(slot, dogId);
                            }

                            // orderedIds grows only by ids it does not hold yet, so its existing
                            // order is kept and a dog listed twice appears once.
                            if (!controller.orderedIds.contains(dogId)) {
                                controller.orderedIds.add(dogId);
                            }

                            int mode = AppUtils.getTileCode(false, dogId, false);
                            if (mode == 1)
                                if (controller.selectedDevice != null && dogId != controller.selectedDevice.dogId) mode = 2;

                            Cursor dogCursor = controller.locationService.getDogCursor(dogId);
                            int randId = 0, stimulevel = 30, cIndex, priority = 0;
                            String name = "";
                            if (dogCursor != null && dogCursor.getCount() != 0) {
                                if (dogCursor.getCount() > 0) {
                                    dogCursor.moveToFirst();
                                    cIndex = dogCursor.getColumnIndex("colorCode");
                                    randId = (int) dogCursor.getDouble(cIndex);

                                    // Unlike the forced branch, the stored colour (22 read as 21)
                                    // is marked in use as soon as it is read, before the collision
                                    // check below looks at deviceColors.
                                    TrackingController.deviceColors.get(randId == 22 ? 21 : randId).enabled = true;

                                    // The pool is trimmed with the raw code here and again after
                                    // mapping below, so when the stored code is 22, both 22 and 21
                                    // leave the pool.
                                    if (controller.deviceIds.size() == 0 || controller.deviceIds == null)
                                        TrackingController.fillIds(controller.deviceIds);

                                    if (controller.deviceIds.contains(randId)) {
                                        int idx = controller.deviceIds.indexOf(randId);
                                        controller.deviceIds.remove(idx);
                                    }

                                    cIndex = dogCursor.getColumnIndex("priority");
                                    priority = dogCursor.getInt(cIndex);

                                    cIndex = dogCursor.getColumnIndex("stimulevel");
                                    stimulevel = dogCursor.getInt(cIndex);

                                    cIndex = dogCursor.getColumnIndex("dogName");
                                    name = dogCursor.getString(cIndex);

                                    int newRandId = randId;
                                    if (randId == 22) newRandId = 21;
                                    // Another dog already uses this color: move the other dog to a free color
                                    Cursor colorCursor = controller.locationService.getDogsByColor(newRandId);
                                    // When more than one row has this colour, each other dog is
                                    // moved while the colour is marked in use. The first
                                    // deviceColors entry not in use is found, and this dog is
                                    // stored with newRandId through updateNameAndColor and
                                    // updateHuntingNameAndColor. The other dog is stored with that
                                    // entry's width value as its colour. The entry is then marked
                                    // in use, so the next conflict picks another one.
                                    if (colorCursor != null && colorCursor.getCount() > 1) {
                                        while (colorCursor.moveToNext()) {
                                            int oldDogId = colorCursor.getInt(colorCursor.getColumnIndex("dogId"));
                                            if (oldDogId != dogId && TrackingController.deviceColors.get(newRandId).enabled) {
                                                for (int idx = 0; idx < TrackingController.deviceColors.size(); idx++) {
                                                    if (idx == 22) idx = 21;
                                                    if (!TrackingController.deviceColors.get(idx).enabled) {
                                                        // Database failures while recolouring are printed
                                                        // and ignored; the in-use mark is still set.
                                                        try {
                                                            controller.locationService.updateNameAndColor(dogId, name, newRandId);
                                                            controller.locationService.updateHuntingNameAndColor(dogId, name, newRandId);
                                                            controller.locationService.updateNameAndColor(oldDogId, colorCursor.getString(colorCursor.getColumnIndex("dogName")), TrackingController.deviceColors.get(idx).width);
                                                            controller.locationService.updateHuntingNameAndColor(oldDogId, colorCursor.getString(colorCursor.getColumnIndex("dogName")), TrackingController.deviceColors.get(idx).width);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        TrackingController.deviceColors.get(idx).enabled = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    colorCursor.close();

                                    // randId now gets the 22-to-21 mapping that the tracker and
                                    // deviceColors lookups below use.
                                    int newRadId = randId;
                                    if (randId == 22) newRadId = 21;
                                    randId = newRadId;

                                    if (controller.deviceIds.size() == 0 || controller.deviceIds == null)
                                        TrackingController.fillIds(controller.deviceIds);

                                    if (controller.deviceIds.contains(randId)) {
                                        int idx = controller.deviceIds.indexOf(randId);
                                        controller.deviceIds.remove(idx);
                                    }

                                }
                            } else {
                                int number = controller.locationService.getNextDogNumber();
                                if (controller.deviceIds.size() == 0 || controller.deviceIds == null)
                                    TrackingController.fillIds(controller.deviceIds);
                                randId = controller.deviceIds.get(0);
                                controller.deviceIds.remove(0);

                                switch (mode) {
                                    case 1:
                                        name = "Me";
                                        break;
                                    case 2:
                                        name = DogNameFormatter.format("Hunter_", number);
                                        break;
                                    case 3:
                                        name = DogNameFormatter.format("Dog_", number);
                                        break;
                                    case 5:
                                        name = DogNameFormatter.format("TDog_", number);
                                        break;
                                    case 11:
                                        name = DogNameFormatter.format("SDog_", number);
                                        break;
                                    default:
                                        name = DogNameFormatter.format("MDog_", number);
                                        break;
                                }

                                try {
                                    controller.locationService.insertDog(dogId, name, randId, AppUtils.getCurrentDateTime());
                                } catch (Exception ie) {
                                    ie.printStackTrace();
                                }
                            }
                            dogCursor.close();

                            if (priority != 0) {
                                controller.doglistAdapter.reverseOrder = true;
                                controller.ecollarAdapter.sortAscending = true;
                                controller.statusAdapter.sortAscending = true;
                            }

                            // A dog already in devices keeps its tracker and only gets the
                            // deviceColors entry for randId as markerType; a new dog gets a
                            // tracker built from this record. Either way, the colour is marked in
                            // use.
                            if (!controller.devices.containsKey(dogId)) {
                                controller.devices.put(dogId, new DogMarkerTracker(controller.context, controller, mode, dogId, name, randId, channel, slot, rate, shared, priority, stimulevel));
                                TrackingController.deviceColors.get(randId).enabled = true;
                            } else {
                                controller.devices.get(dogId).markerType = TrackingController.deviceColors.get(randId);
                                TrackingController.deviceColors.get(randId).enabled = true;
                            }
                            controller.doglistAdapter.updateData(controller.devices);
                            controller.doglistAdapter.refreshItems(controller.devices);
                            controller.ecollarAdapter.resortIfNeeded();
                            controller.statusAdapter.setDogs(controller.devices);
                            controller.statusAdapter.refresh();

                            Intent dogUpdateIntent = new Intent("com.zenvera.btle.action.UPDATE_DOG_LIST");
                            dogUpdateIntent.putExtra("dogId", -1);
                            controller.context.sendBroadcast(dogUpdateIntent);
                        } else {

                            if (controller.sessionCount == dogId) {
                                if (controller.mode != 0 && controller.mode == slot) {
                                    Intent intent = new Intent("com.zenvera.btle.action.SLOT_DUPLICATE");
                                    intent.putExtra("shareName", controller.previousDevice.label);
                                    intent.putExtra("name", controller.currentName);
                                    intent.putExtra("dogId", controller.sessionCount);
                                    intent.putExtra("channel", channel);
                                    intent.putExtra("originDogChannel", controller.sortOrder);
                                    intent.putExtra("slot", slot);
                                    intent.putExtra("rate", rate);
                                    intent.putExtra("shared", false);
                                    controller.context.sendBroadcast(intent);
                                } else {
                                    controller.devices.get(dogId).typeIndex = channel;
                                    controller.devices.get(dogId).trackingType = slot;
                                    controller.devices.get(dogId).currentLocation.level = channel;
                                    controller.devices.get(dogId).currentLocation.offset = slot;
                                    controller.devices.get(dogId).currentLocation.priority = rate;
                                    controller.devices.get(dogId).setSampleRate(rate);

                                    // Free any other slot that still points at this dog
                                    int orphanDogId;
                                    synchronized (controller.deviceStates.keySet()) {
                                        Iterator<Integer> keys = controller.deviceStates.keySet().iterator();
                                        while (keys.hasNext()) {
                                            orphanDogId = keys.next();
                                            if (controller.deviceStates.get(orphanDogId) == dogId) {
                                                controller.deviceStates.put(orphanDogId, 0);
                                            }
                                        }
                                    }

                                    controller.deviceStates.put(slot, dogId);

                                    Intent intent = new Intent("com.zenvera.btle.action.SLOT_CHANGE_COMPLETE");
                                    intent.putExtra("dogId", dogId);
                                    intent.putExtra("channel", channel);
                                    intent.putExtra("slot", slot);
                                    controller.context.sendBroadcast(intent);
                                }
                                controller.sessionCount = 0;
                                // This branch also clears sortOrder, the value sent as
                                // originDogChannel in SLOT_DUPLICATE.
                                controller.sortOrder = 0;
                                controller.mode = 0;
                                controller.currentName = "";
                            }
                        }
                    }
                }
            }
        }
    }
}
