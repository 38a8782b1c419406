/*
 * Drives a collar's Bluetooth LE link through Android GATT callbacks: a connect starts service
 * discovery and a 6-second timeout, discovery reads the ffa2 characteristic, and that read starts
 * a chunked read of ffc2 for steps 11 to 14 into pendingBytes, which ends with a read of 2a19 that
 * turns on notifications and sends the dog name and phone location. Notifications on ffa1 are
 * routed by their first byte to posted tasks or broadcasts. Notifications on ffc1 become
 * TrackPoint fixes that update the matching DogMarkerTracker's slot, position filter, distances
 * and statistics. Link state is shared through static fields of BTConnectionService and
 * TrackingController. Write completions clear writeInProgress so the service's write queue sends
 * one GATT operation at a time.
 */
package com.zenvera.gspathfinder.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import app.dialog.AppUtils;
import app.map.MapFragment;
import app.map2.ConnectTimeoutTask;
import app.map2.DeviceRefreshTask;
import app.map2.MapRefreshTask;
import app.map2.TrackingController;
import app.model.DeviceStatusRetryTask;
import app.model.DogMarkerTracker;
import app.model.PairKey;
import app.model.StatusSyncTask;
import app.model.TrackPoint;

import com.zenvera.gspathfinder.activity.MainActivity2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Android calls these overrides on a binder thread, so most UI-facing work is posted to
 * service.handler rather than done inline.
 */
public class GattCallback extends BluetoothGattCallback {
    /**
     * Owning service whose fields and static link state these callbacks read and change; also the
     * route for broadcasts, timers and writes.
     */
    public final BTConnectionService service;
    /**
     * Payload bytes of chunks 11 to 14, appended in order with each chunk's first and last byte
     * removed. Cleared on every restart of the chunk sequence and on teardown, and complete once
     * step reaches 15, when DogListUpdateTask is posted with this callback.
     */
    public ArrayList<Integer> pendingBytes = new ArrayList<>();

    public GattCallback(BTConnectionService btConnectionService) {
        this.service = btConnectionService;
    }

    /**
     * Only newState is examined and status is ignored. Transitional states such as connecting or
     * disconnecting match neither branch and change nothing.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // connectionState 2 marks the link as up; teardown sets it back to 0, and notification
            // codes 95 and 99 are acted on only while it is non-zero.
            BTConnectionService.connectionState = 2;
            service.sendBroadcast(new Intent("com.zenvera.btle.action.POPUP_CLOSE"));
            // With scanMode 3, a later drop takes the reconnect branch below unless scanMode has
            // been changed elsewhere in the meantime.
            service.scanMode = 3;
            BTConnectionService.lastState = 3;
            // Discovery results arrive in onServicesDiscovered, which cancels the timer armed just
            // below.
            gatt.discoverServices();
            // Any earlier timer is cancelled and purged first, so at most one ConnectTimeoutTask
            // from this callback is pending.
            if (service.connectTimer != null) {
                service.connectTimer.cancel();
                service.connectTimer.purge();
                service.connectTimer = null;
            }
            service.connectTimer = new Timer();
            // ConnectTimeoutTask runs only if onServicesDiscovered has not cancelled this timer
            // within 6000 ms.
            service.connectTimer.schedule(new ConnectTimeoutTask(service), 6000);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Reset the shared link state first. Queued writes belong to the dropped connection,
            // and a stale writeInProgress would keep the queue blocked.
            TrackingController.enableAlerts = false;
            BTConnectionService.connectionState = 0;
            BTConnectionService.pendingWrites.clear();
            BTConnectionService.writeInProgress = false;
            // Step 11 is the first chunk number, so the next connection starts the chunk sequence
            // from the beginning.
            service.step = 11;
            pendingBytes.clear();
            service.closeGatt(gatt);
            // Only scanMode 2 ends with forcePairing set and no retry. Any other state
            // closes the handle and then either posts PairingRefreshTask (state 4) or retries.
            if (service.scanMode == 2) {
                BTConnectionService.lastState = service.scanMode;
                BTConnectionService.forcePairing = true;
                BTConnectionService.connectedGatt = null;
                // Only this branch broadcasts BT_DISCONNECTED; the other branch broadcasts
                // BT_CONNECTING before retrying, or posts PairingRefreshTask.
                Intent iGatt2 = new Intent("com.zenvera.btle.action.BT_DISCONNECTED");
                service.context.sendBroadcast(iGatt2);
            } else {
                BTConnectionService.forcePairing = false;
                BTConnectionService.lastState = service.scanMode;
                gatt.disconnect();
                gatt.close();
                // No retry or refresh is scheduled when the handle no longer reports a device.
                if (gatt.getDevice() != null) {
                    if (service.scanMode == 4) {
                        service.handler.post(new PairingRefreshTask(this));
                    } else {
                        Intent iGatt = new Intent("com.zenvera.btle.action.BT_CONNECTING");
                        service.context.sendBroadcast(iGatt);
                        // The reconnect waits 2000 ms and receives this callback and the closed
                        // handle.
                        service.handler.postDelayed(new GattReconnectTask(this, gatt), 2000);
                    }
                }
            }
        }
    }

    /**
     * Discovery counts as the answer to the connect, so the 6-second timeout is cancelled before
     * anything else, whatever status reports.
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        if (service.connectTimer != null) {
            service.connectTimer.cancel();
            service.connectTimer.purge();
            service.connectTimer = null;
        }
        final BluetoothGattService gattService = gatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));
        // Without the ffa0 service the link cannot be used, so the same teardown as a disconnect
        // runs. GattDisconnectTask is then posted after 5000 ms and is passed the null service.
        if (gattService == null) {
            TrackingController.enableAlerts = false;
            BTConnectionService.connectionState = 0;
            BTConnectionService.pendingWrites.clear();
            BTConnectionService.writeInProgress = false;
            service.step = 11;
            pendingBytes.clear();
            service.closeGatt(gatt);
            service.handler.postDelayed(new GattDisconnectTask(this, gattService, gatt), 5000);
            return;
        }
        // This read's result reaches onCharacteristicRead's ffa2 branch, which starts the chunk
        // sequence.
        gatt.readCharacteristic(gattService.getCharacteristic(UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb")));
    }

    /**
     * Reads form a chain: ffa2 first, then ffc2 once per chunk, then 2a19 last. Each read is
     * issued only after the previous result or a short timer, keeping one read outstanding at a
     * time.
     */
    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Created lazily so any later append to orderedIds, such as during a slot change, finds a
        // list.
        if (service.tracker.orderedIds == null) {
            service.tracker.orderedIds = new ArrayList<>();
        }
        // Reached last in the chain, after the step-15 read of 2a19; it finishes setup.
        if (UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
            byte[] packet = characteristic.getValue();
            service.handler.post(new ConnectedNotifyTask(this, gatt, packet));
            try {
                // selectedDevice may be unset; any exception here is only printed, so
                // notifications and location sending below still run.
                service.sendDogName(service.tracker.selectedDevice.dogId, service.tracker.selectedDevice.label);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (service.tracker.devices != null && service.tracker.devices.size() != 0) {
                TrackingController trackingController = service.tracker;
                if (trackingController.selectedDevice != null) {
                    try {
                        // Seeds the selected dog's tracker with the phone's last location; a
                        // missing entry or other failure is printed and skipped.
                        trackingController.devices.get(trackingController.selectedDevice.dogId).initLocation(MainActivity2.lastLocation2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Alerts are enabled only here, once setup has reached this point; every teardown path
            // in this class sets the flag back to false.
            TrackingController.enableAlerts = true;
            service.sendLocation(MainActivity2.lastLocation2);
            // Enable notifications for battery level, dog data and command characteristics
            if (gatt != null) {
                BluetoothGattService batteryService = gatt.getService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
                if (batteryService != null) {
                    // Once notifications are on, later value changes arrive in
                    // onCharacteristicChanged rather than here.
                    service.setCharacteristicNotification(batteryService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")), true);
                }
            }
            if (gatt != null) {
                // Each service is looked up and checked separately, so a missing service only
                // skips its own notification.
                BluetoothGattService dogService = gatt.getService(UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb"));
                if (dogService != null) {
                    service.setCharacteristicNotification(dogService.getCharacteristic(UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb")), true);
                }
            }
            if (gatt != null) {
                BluetoothGattService commandService = gatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));
                if (commandService != null) {
                    service.setCharacteristicNotification(commandService.getCharacteristic(UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb")), true);
                }
            }
        } else if (UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
            byte[] packet = characteristic.getValue();
            // parsePacket turns the raw value into the int array that DogSlotUpdateTask receives.
            int[] cmd = service.parsePacket(packet);
            service.handler.post(new DogSlotUpdateTask(this, cmd));
            // Starts the chunk sequence at step 11 with an empty buffer, even if an earlier
            // sequence was part-way through.
            service.step = 11;
            pendingBytes.clear();
            service.requestChunk(service.step);
            // One-shot Timer: after 100 ms it reads ffc2 once and then cancels itself, which ends
            // the timer's thread. It runs on that thread, not on the handler.
            final Timer chunkTimer = new Timer();
            chunkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    chunkTimer.cancel();
                    BluetoothGatt bluetoothGatt = gatt;
                    if (bluetoothGatt != null) {
                        BluetoothGattService tokenService = bluetoothGatt.getService(UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb"));
                        if (tokenService != null) {
                            BluetoothGattCharacteristic token = tokenService.getCharacteristic(UUID.fromString("0000ffc2-0000-1000-8000-00805f9b34fb"));
                            if (token != null) {
                                gatt.readCharacteristic(token);
                            }
                        }
                    }
                }
            }, 100);
        } else if (UUID.fromString("0000ffc2-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
            // Chunk replies. Besides the timer above, a completed write to ffc2 triggers a read in
            // onCharacteristicWrite, and that result also lands here.
            byte[] packet = characteristic.getValue();
            ArrayList<Integer> buff = new ArrayList<>();
            // Masking makes each byte unsigned, so a byte of -1 becomes 255 rather than a negative
            // number.
            for (int i = 0; i < packet.length; i++) {
                buff.add(Integer.valueOf(packet[i] & 0xff));
            }
            // Chunks 11..14 are requested in order; restart on a sequence mismatch
            if (service.step - buff.get(0) != 10) {
                service.step = 11;
                pendingBytes.clear();
                service.requestChunk(service.step);
                return;
            }
            // Once step has reached 15, further matching replies fall through and are ignored.
            if (service.step <= 14) {
                // Removes the leading sequence byte and the trailing byte, so a 20-byte reply adds
                // 18 bytes to pendingBytes.
                buff.remove(0);
                buff.remove(buff.size() - 1);
                pendingBytes.addAll(buff);
                service.step++;
                // The request for the next chunk is sent for steps 12 to 14. After chunk 14, step
                // becomes 15 and the block below finishes the sequence instead.
                if (service.step < 15) {
                    service.requestChunk(service.step);
                }
                if (service.step == 15) {
                    service.handler.post(new DogListUpdateTask(this));
                    // Reading 2a19 moves the chain into the first branch of this method, which
                    // completes setup.
                    BluetoothGattService batteryService = gatt.getService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
                    if (batteryService != null) {
                        gatt.readCharacteristic(batteryService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")));
                    }
                }
            }
        }
    }

    /**
     * Notifications are told apart by characteristic UUID; each branch reads the pushed value
     * straight from the characteristic.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
            byte[] packet = characteristic.getValue();
            // Changes on 2a19 are passed as raw bytes to DogCommandTask on the handler.
            service.handler.post(new DogCommandTask(this, packet));
        } else if (UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
            byte[] packet = characteristic.getValue();
            int[] cmd = service.parsePacket(packet);
            // The first parsed value becomes lowercase two-digit hex, so 33 becomes "21" and 0x93
            // becomes "93". Values above 255 give three digits and match no code below. The checks
            // are separate ifs, but at most one code can match.
            String commandCode = String.format(Locale.US, "%02x", new Object[] { Integer.valueOf(cmd[0]) });
            if (commandCode.equals("21")) {
                service.handler.post(new ShareDataHandler(this, packet));
            }
            if (commandCode.equals("23")) {
                service.handler.post(new ShareCancelTask(this));
            }
            if (commandCode.equals("25")) {
                service.handler.post(new ShareCompleteTask(this));
            }
            if (commandCode.equals("29")) {
                // Sets pairingMode on the service before the broadcast, so receivers that read it
                // see true.
                service.pairingMode = true;
                Intent iN = new Intent("com.zenvera.btle.action.COLLAR_PAIRING_MODE");
                service.sendBroadcast(iN);
            }
            if (commandCode.equals("27")) {
                Intent iN = new Intent("com.zenvera.btle.action.SCAN_ID_RESULT");
                // cmd[1] is split into its bits from 5 upward and its low five bits. For 71
                // (0x47), that gives channel 71 >> 5 = 2 and slot 71 & 0x1F = 7.
                iN.putExtra("result_ch", cmd[1] >> 5);
                iN.putExtra("result_slot", cmd[1] & 0x1F);
                service.sendBroadcast(iN);
            }
            if (commandCode.equals("93")) {
                // SlotConflictToast gets the parsed values, while DogPacketHandler and
                // ShareDataHandler get the raw packet.
                service.handler.post(new SlotConflictToast(this, cmd));
            }
            if (commandCode.equals("94")) {
                service.handler.post(new DogPacketHandler(this, packet));
            }
            // Codes 95 and 99 take the same path and are acted on only while connectionState is not 0.
            // That path resets pairing, sets forcePairing, drops connectedGatt and broadcasts
            // BT_PAIRING and POPUP_BLE_DISCONNECT.
            if (commandCode.equals("95") &&
                    BTConnectionService.connectionState != 0) {
                service.disconnect();
                BTConnectionService.lastState = service.scanMode;
                BTConnectionService.forcePairing = true;
                BTConnectionService.connectedGatt = null;
                Intent iGatt = new Intent("com.zenvera.btle.action.BT_PAIRING");
                service.sendBroadcast(iGatt);
                Intent intent = new Intent("com.zenvera.btle.action.POPUP_BLE_DISCONNECT");
                service.sendBroadcast(intent);
            }
            if (commandCode.equals("99") &&
                    BTConnectionService.connectionState != 0) {
                service.disconnect();
                BTConnectionService.lastState = service.scanMode;
                BTConnectionService.forcePairing = true;
                BTConnectionService.connectedGatt = null;
                Intent iGatt = new Intent("com.zenvera.btle.action.BT_PAIRING");
                service.sendBroadcast(iGatt);
                Intent intent = new Intent("com.zenvera.btle.action.POPUP_BLE_DISCONNECT");
                service.sendBroadcast(intent);
            }
            if (commandCode.equals("97")) {
                Intent iN = new Intent("com.zenvera.btle.action.ACK_RECALL");
                service.sendBroadcast(iN);
            }
            if (commandCode.equals("98")) {
                // ackReceived is set before NICK_RECEIVED_COUNT goes out, so code woken by the
                // broadcast sees it.
                service.ackReceived = true;
                Intent iN = new Intent("com.zenvera.btle.action.NICK_RECEIVED_COUNT");
                service.sendBroadcast(iN);
            }
        } else if (UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
            // Location fixes. They are processed only when a listener is set, and the cast
            // requires that listener to be a TrackingController.
            byte[] packet = characteristic.getValue();
            if (service.btListener != null) {
                TrackingController trackingController = (TrackingController) service.btListener;
                TrackingController.enableLogging = true;
                // TrackPoint parses the packet against the controller. Its id is kept in battery
                // and used below as the key into devices and deviceStates.
                TrackPoint update = new TrackPoint(packet, trackingController);
                int battery = update.id;
                // While a refresh is running the fix is dropped, after only the logging flag has
                // been set.
                if (TrackingController.isRefreshing) {
                    return;
                }
                // With Cat_Phone set, the first packet after ready from a dog in devices marks it
                // selected, and ready is then cleared. PTT_FIRST_SELECT is sent for every packet.
                if (trackingController.prefs.getBoolean("Cat_Phone", false)) {
                    if (trackingController.ready && trackingController.devices.get(battery) != null) {
                        trackingController.devices.get(battery).setSelected(true);
                        trackingController.ready = false;
                    }
                    Intent iN = new Intent("com.zenvera.btle.action.PTT_FIRST_SELECT");
                    trackingController.context.sendBroadcast(iN);
                }
                // Fixes from the selected device, or any fix while none is selected, stop here.
                // Only other dogs are tracked below.
                if (trackingController.selectedDevice == null || battery == trackingController.selectedDevice.dogId) {
                    return;
                }
                DogMarkerTracker dotp = trackingController.devices.get(battery);
                // Ids with no tracker in devices are ignored.
                if (dotp == null) {
                    return;
                }
                if (TrackingController.sendPending) {
                    // A pending slot change finishes only when this fix reports the requested slot
                    // (stats.column against offset) and channel (stats.row against level).
                    // Otherwise nothing in this branch changes.
                    if (dotp.stats.column == update.offset && dotp.slotChangePending && dotp.stats.row == update.level) {
                        TrackingController.sendPending = false;
                        dotp.slotChangePending = false;
                        Iterator<Integer> k = trackingController.deviceStates.keySet().iterator();
                        // Every slot that still maps to this dog is reset to 0 before the new slot
                        // is assigned, so the dog ends up in exactly one slot. Replacing values of
                        // existing keys does not change the key set being iterated.
                        synchronized (trackingController.deviceStates.keySet()) {
                            while (k.hasNext()) {
                                int offset = ((Integer)k.next()).intValue();
                                if (trackingController.deviceStates.get(Integer.valueOf(offset)).intValue() == dotp.dogId)
                                    trackingController.deviceStates.put(offset, Integer.valueOf(0));
                            }
                        }
                        // Clearing stats to (0, 0) stops a later fix from matching the finished
                        // request again.
                        dotp.stats = new PairKey(0, 0);
                        trackingController.deviceStates.put(update.offset, Integer.valueOf(battery));
                        Intent iN = new Intent("com.zenvera.btle.action.SLOT_CHANGE_COMPLETE");
                        iN.putExtra("dogId", dotp.dogId);
                        iN.putExtra("channel", update.level);
                        iN.putExtra("slot", update.offset);
                        trackingController.context.sendBroadcast(iN);
                        // A shared dog held in previousDevice is registered once the slot change
                        // completes. It is appended to orderedIds, given a database row if none
                        // exists, and its tracker is updated or created; previousDevice is then
                        // cleared so this runs only once.
                        if (trackingController.previousDevice != null) {
                            trackingController.orderedIds.add(Integer.valueOf(trackingController.previousDevice.dogId));
                            try {
                                String createDate = app.dialog.AppUtils.getCurrentDateTime();
                                Cursor cur = trackingController.locationService.getDogCursor(trackingController.previousDevice.dogId);
                                // A cursor with no rows means the dog is not stored yet, so it is
                                // inserted with the current date-time; the cursor is closed either
                                // way.
                                if (cur.getCount() == 0) {
                                    trackingController.locationService.insertDog(trackingController.previousDevice.dogId, trackingController.previousDevice.label, trackingController.previousDevice.markerType.width, createDate);
                                }
                                cur.close();
                                if (trackingController.devices.get(trackingController.previousDevice.dogId) != null) {
                                    trackingController.devices.get(trackingController.previousDevice.dogId).label = trackingController.previousDevice.label;
                                    int markerMode = app.dialog.AppUtils.getTileCode(false, trackingController.previousDevice.dogId, true);
                                    trackingController.devices.get(trackingController.previousDevice.dogId).markerMode = markerMode;
                                    trackingController.devices.get(trackingController.previousDevice.dogId).markerType = trackingController.previousDevice.markerType;
                                } else {
                                    // A new tracker is built from previousDevice's fields, with
                                    // typeIndex and trackingType as its channel and slot.
                                    trackingController.devices.put(trackingController.previousDevice.dogId, new DogMarkerTracker(trackingController.context, trackingController, trackingController.previousDevice.markerMode, trackingController.previousDevice.dogId, trackingController.previousDevice.label, trackingController.previousDevice.markerType.width, trackingController.previousDevice.typeIndex, trackingController.previousDevice.trackingType, trackingController.previousDevice.sampleRate, true, trackingController.previousDevice.sequence, trackingController.previousDevice.historyLimit));
                                }
                                trackingController.mainHandler.post(new MapRefreshTask(trackingController));
                            } catch (Exception e) {
                                e.printStackTrace();
                                trackingController.locationService.updateName(trackingController.previousDevice.dogId, trackingController.previousDevice.label);
                                trackingController.locationService.updateHuntingName(trackingController.previousDevice.dogId, trackingController.previousDevice.label);
                            }
                            trackingController.mainHandler.post(new DeviceRefreshTask(trackingController));
                            // The broadcast carries typeIndex as channel and trackingType as slot,
                            // matching the extras sent with SLOT_CHANGE_COMPLETE.
                            trackingController.context.sendBroadcast((new Intent("com.zenvera.btle.action.SHARE_COMPLETE"))
                                    .putExtra("name", trackingController.previousDevice.label)
                                    .putExtra("dogId", trackingController.previousDevice.dogId)
                                    .putExtra("channel", trackingController.previousDevice.typeIndex)
                                    .putExtra("slot", trackingController.previousDevice.trackingType)
                                    .putExtra("code", 94).putExtra("shared", true));
                            trackingController.previousDevice = null;
                        }
                    }
                } else {
                    // With no slot change pending, other slots that map to this dog are cleared,
                    // except its current trackingType, and the reported slot then gets the dog.
                    // For example, dog 5 in slots 3 and 7 with trackingType 3 loses slot 7, keeps
                    // 3, and is then written to update.offset.
                    Iterator<Integer> k = trackingController.deviceStates.keySet().iterator();
                    synchronized (trackingController.deviceStates.keySet()) {
                        while (k.hasNext()) {
                            int offset = ((Integer)k.next()).intValue();
                            if (trackingController.deviceStates.get(Integer.valueOf(offset)).intValue() == dotp.dogId && offset != dotp.trackingType) {
                                trackingController.deviceStates.put(offset, Integer.valueOf(0));
                            }
                        }
                    }
                    trackingController.deviceStates.put(update.offset, Integer.valueOf(battery));
                }
                // Runs before the isActive check, so rate changes are broadcast even while the map
                // is not active.
                if ((dotp.currentLocation.priority) != (update.priority)) {
                    dotp.currentLocation.priority = update.priority;
                    Intent iN = new Intent("com.zenvera.btle.action.RATE_CHANGE_COMPLETE");
                    iN.putExtra("dogId", update.id);
                    iN.putExtra("rate", update.priority);
                    trackingController.context.sendBroadcast(iN);
                }
                // All position, distance and statistics handling below happens only while the
                // controller is active.
                if (trackingController.isActive) {
                    GoogleMap gMap = MapFragment.map;
                    dotp.moveCount++;
                    // moveCount reaches 1 only once per tracker, so defaultUnit is raised once for
                    // each dog that starts reporting.
                    if (dotp.moveCount == 1)
                        TrackingController.defaultUnit++;
                    dotp.pointCount++;
                    // compassModeCode 0 gates the samples count, the sumSpeed totals and saving
                    // records below.
                    if (MainActivity2.compassModeCode == 0)
                        dotp.samples++;
                    int modCode = dotp.markerMode;
                    // For marker modes 7 to 12, a command of -1 means none was reported, so the
                    // previous fix's command is kept. A reported command instead takes alarmOn
                    // from the tracker.
                    if (modCode == 7 || modCode == 8 || modCode == 11 || modCode == 12 || modCode == 9 || modCode == 10) {
                        if (dotp.currentLocation != null) {
                            if (update.command == -1) {
                                update.command = dotp.currentLocation.command;
                            } else {
                                update.alarmOn = dotp.isTracking;
                            }
                        }
                    }
                    // Distance is only measured against a previous position; the first fix resets
                    // the dog's total distance to zero.
                    if (dotp.currentLocation != null && dotp.currentLocation.position != null) {
                        // Timestamps are in milliseconds, and the division truncates: 12500 ms
                        // apart gives 12 seconds.
                        dotp.elapsedSeconds = (int)((update.timestamp - dotp.currentLocation.timestamp) / 1000L);
                        // Marker mode 2 skips the jump filter and mode switch and uses the
                        // distance check against the selected device further down.
                        if (modCode != 2) {
                            dotp.hasFixed = false;
                            double interval = dotp.distanceFrom(dotp.currentLocation.position, update);
                            int interval_time = dotp.elapsedSeconds;
                            Log.d("Dev ", "interval_time * 40 :" + interval_time * 40L + " interval :" + interval);
                            // Hold the previous fix when the jump is too far for the elapsed time
                            if (interval_time * 40L < interval) {
                                // Priorities 1 and 2 may hold back two jumps in a row, others one.
                                // For example, 10 seconds allows up to 400, so a jump of 500 is
                                // held. At priority 3 the next oversized jump resets filterCount
                                // and is accepted; at priority 1 the third is accepted.
                                if (update.priority != 1 && update.priority != 2) {
                                    if (dotp.filterCount < 1) {
                                        dotp.filterCount++;
                                        if (dotp.currentLocation.position != null) {
                                            // Copying the previous fix's fields makes the held
                                            // update repeat the old position, so the jump adds no
                                            // distance below.
                                            update.timestamp = dotp.currentLocation.timestamp;
                                            update.position = dotp.currentLocation.position;
                                            update.mode = dotp.currentLocation.mode;
                                            update.altitude = dotp.currentLocation.altitude;
                                            update.bearing = dotp.currentLocation.bearing;
                                            update.valid = dotp.currentLocation.valid;
                                        }
                                    } else {
                                        dotp.filterCount = 0;
                                    }
                                } else {
                                    if (dotp.filterCount < 2) {
                                        dotp.filterCount++;
                                        if (dotp.currentLocation.position != null) {
                                            update.timestamp = dotp.currentLocation.timestamp;
                                            update.position = dotp.currentLocation.position;
                                            update.mode = dotp.currentLocation.mode;
                                            update.altitude = dotp.currentLocation.altitude;
                                            update.bearing = dotp.currentLocation.bearing;
                                            update.valid = dotp.currentLocation.valid;
                                        }
                                    } else {
                                        dotp.filterCount = 0;
                                    }
                                }
                            } else {
                                // A plausible fix resets the counter, so the hold allowance starts
                                // again after any normal update.
                                dotp.filterCount = 0;
                            }
                            // lastPin is the position before this fix; each case measures
                            // legDistance from it and may pin the update back to it.
                            LatLng lastPin = dotp.currentLocation.position;
                            int gMode = update.mode;
                            // Switches on the mode reported in the fix. Modes 1 and any unknown
                            // value reset stillCount and are accepted, and mode 0 is marked 3 when
                            // the dog was still. Mode 2 counts small moves in movingCount, and
                            // mode 3 counts them in stillCount.
                            switch (gMode) {
                                case 1:
                                    dotp.legDistance = dotp.distanceFrom(lastPin, update);
                                    dotp.stillCount = 0;
                                    dotp.setSegmentMode(update.priority);
                                    dotp.settings.onTick();
                                    break;
                                case 0:
                                    dotp.legDistance = dotp.distanceFrom(lastPin, update);
                                    dotp.setSegmentMode(update.priority);
                                    if (dotp.stillCount != 0) {
                                        dotp.stillCount = 0;
                                        update.mode = 3;
                                    }
                                    dotp.settings.onTick();
                                    break;
                                case 2:
                                    dotp.stillCount = 0;
                                    if (update.priority == 1) {
                                        // With priority 1, the first three fixes are accepted.
                                        // From the fourth on, a move of 5.0 or less is pinned to
                                        // lastPin with zero leg distance and no tick. A larger
                                        // move resets movingCount to 0 and is accepted as mode 0.
                                        switch (dotp.movingCount) {
                                            case 0:
                                                dotp.legDistance = dotp.distanceFrom(lastPin, update);
                                                // Fixes accepted at count 0 or 1 keep mode 3 if the
                                                // last mode was 3 and are otherwise shown as mode 0.
                                                if (dotp.lastMode == 3) {
                                                    update.mode = 3;
                                                } else {
                                                    update.mode = 0;
                                                }
                                                dotp.movingCount++;
                                                dotp.settings.onTick();
                                                break;
                                            case 1:
                                                dotp.legDistance = dotp.distanceFrom(lastPin, update);
                                                if ((dotp.legDistance) > 5.0D) {
                                                    dotp.movingCount = 0;
                                                    update.mode = 0;
                                                } else {
                                                    if (dotp.lastMode == 3) {
                                                        update.mode = 3;
                                                    } else {
                                                        update.mode = 0;
                                                    }
                                                    dotp.movingCount++;
                                                }
                                                dotp.settings.onTick();
                                                break;
                                            case 2:
                                                dotp.legDistance = dotp.distanceFrom(lastPin, update);
                                                if ((dotp.legDistance) > 5.0D) {
                                                    dotp.movingCount = 0;
                                                    update.mode = 0;
                                                } else {
                                                    dotp.movingCount++;
                                                }
                                                dotp.settings.onTick();
                                                break;
                                            default:
                                                dotp.legDistance = dotp.distanceFrom(lastPin, update);
                                                if ((dotp.legDistance) > 5.0D) {
                                                    dotp.movingCount = 0;
                                                    update.mode = 0;
                                                    dotp.settings.onTick();
                                                } else {
                                                    if (lastPin != null) {
                                                        update.position = lastPin;
                                                        dotp.legDistance = 0.0D;
                                                    }
                                                }
                                                break;
                                        }
                                    } else if (dotp.movingCount == 2) {
                                        dotp.legDistance = dotp.distanceFrom(lastPin, update);
                                        dotp.movingCount++;
                                        dotp.settings.onTick();
                                    } else {
                                        dotp.legDistance = dotp.distanceFrom(lastPin, update);
                                        if ((dotp.legDistance) > 5.0D) {
                                            dotp.movingCount = 2;
                                            dotp.settings.onTick();
                                        } else {
                                            if (lastPin != null) {
                                                update.position = lastPin;
                                                dotp.legDistance = 0.0D;
                                            }
                                        }
                                    }
                                    break;
                                case 3:
                                    // The segment mode and tick are applied before legDistance is
                                    // measured in this case, unlike the other modes.
                                    dotp.setSegmentMode(update.priority);
                                    dotp.settings.onTick();
                                    if (update.priority == 1) {
                                        dotp.legDistance = dotp.distanceFrom(lastPin, update);
                                        // The first still fix is shown as mode 0 and the second is
                                        // accepted as reported. From the third on, a move over 7.0
                                        // resets stillCount and shows mode 0, while a smaller move
                                        // is pinned to lastPin.
                                        switch (dotp.stillCount) {
                                            case 0:
                                                dotp.stillCount++;
                                                update.mode = 0;
                                                break;
                                            case 1:
                                                dotp.stillCount++;
                                                break;
                                            default:
                                                dotp.stillCount++;
                                                if ((dotp.legDistance) > 7.0D) {
                                                    dotp.stillCount = 0;
                                                    update.mode = 0;
                                                } else {
                                                    if (lastPin != null) {
                                                        update.position = lastPin;
                                                        dotp.legDistance = 0.0D;
                                                    }
                                                }
                                                break;
                                        }
                                    } else {
                                        dotp.legDistance = dotp.distanceFrom(lastPin, update);
                                    }
                                    break;
                                default:
                                    dotp.legDistance = dotp.distanceFrom(lastPin, update);
                                    dotp.stillCount = 0;
                                    dotp.setSegmentMode(update.priority);
                                    dotp.settings.onTick();
                                    break;
                            }
                        } else if (64373.76D < dotp.distanceFrom(dotp.settings.selectedDevice.currentLocation.position, update)) {
                            dotp.hasFixed = true;
                        } else {
                            dotp.hasFixed = false;
                            dotp.legDistance = dotp.distanceFrom(dotp.currentLocation.position, update);
                        }
                        // legDistance is added only for accepted fixes, and the text follows the
                        // unit chosen by lengthUnit 1.
                        if (!dotp.hasFixed) {
                            dotp.totalLegDistance += dotp.legDistance;
                            dotp.totalDistanceText = app.dialog.AppUtils.formatDistance(dotp.totalLegDistance, (dotp.settings.lengthUnit == 1));
                        }
                    } else {
                        dotp.totalLegDistance = 0.0D;
                        dotp.totalDistanceText = app.dialog.AppUtils.formatDistance(0.0D, (dotp.settings.lengthUnit == 1));
                    }
                    // Everything below updates the tracker's state and map from the fix; it is
                    // skipped whenever hasFixed is true.
                    if (!dotp.hasFixed) {
                        // A startTime of zero marks the first accepted fix, so FIRST_GPS_RECEIVED
                        // is sent once per tracker.
                        if (dotp.startTime == 0L) {
                            dotp.startTime = update.timestamp;
                            Intent iN = new Intent("com.zenvera.btle.action.FIRST_GPS_RECEIVED");
                            dotp.context.sendBroadcast(iN);
                        }
                        dotp.directionFlag = (update.direction == 1);
                        // An id of 0 leaves dogId unchanged.
                        if (update.id != 0)
                            dotp.dogId = update.id;
                        // The low-battery popup is sent once, when isInRange accepts the command
                        // value. batteryAlerted then blocks repeats.
                        if (dotp.settings.isInRange(update.command) && !dotp.batteryAlerted) {
                            Intent iN = new Intent("com.zenvera.btle.action.POPUP_BATTERY_LOW");
                            iN.putExtra("dogName", dotp.label);
                            dotp.context.sendBroadcast(iN);
                            dotp.batteryAlerted = true;
                        }
                        // level and offset become the tracker's typeIndex and trackingType, the
                        // same fields later read as channel and slot.
                        dotp.typeIndex = update.level;
                        dotp.trackingType = update.offset;
                        // Priority maps to sampleRate: 1 to 2, 2 to 6, 3 to 10, 4 to 30, 5 to 120.
                        // Any other value falls back to 2.
                        switch (update.priority) {
                            case 1:
                                dotp.sampleRate = 2;
                                break;
                            case 2:
                                dotp.sampleRate = 6;
                                break;
                            case 3:
                                dotp.sampleRate = 10;
                                break;
                            case 4:
                                dotp.sampleRate = 30;
                                break;
                            case 5:
                                dotp.sampleRate = 120;
                                break;
                            default:
                                dotp.sampleRate = 2;
                                break;
                        }
                        dotp.computeSamplesPerPeriod(dotp.sampleRate);
                        // timeLimit 0 to 3 map to 60, 120, 300 and 600 seconds and 5 maps to 3600;
                        // 4 and unknown values give 0.
                        switch (dotp.settings.timeLimit) {
                            case 0:
                                dotp.periodSeconds = 60;
                                break;
                            case 1:
                                dotp.periodSeconds = 120;
                                break;
                            case 2:
                                dotp.periodSeconds = 300;
                                break;
                            case 3:
                                dotp.periodSeconds = 600;
                                break;
                            case 4:
                                dotp.periodSeconds = 0;
                                break;
                            case 5:
                                dotp.periodSeconds = 3600;
                                break;
                            default:
                                dotp.periodSeconds = 0;
                                break;
                        }
                        // The old position is saved before currentLocation is replaced, so
                        // appendPoint can draw from it to the new one.
                        dotp.lastLatLng = dotp.currentLocation.position;
                        dotp.alertFlag = false;
                        dotp.levelChanged = false;
                        // levelChanged is true only when the mode changes to a non-zero value: 0
                        // to 3 sets it, 3 to 0 does not.
                        if (dotp.currentLocation.mode != update.mode) {
                            if (update.mode == 0) {
                                dotp.levelChanged = false;
                            } else {
                                dotp.levelChanged = true;
                            }
                        } else {
                            dotp.levelChanged = false;
                        }
                        // With bark_allowAlerts on, which is the default, a change of valid from 0
                        // to 1 sets both flags regardless of the mode check above.
                        if (dotp.settings.prefs.getBoolean("bark_allowAlerts", true) &&
                                dotp.currentLocation.valid == 0 && update.valid == 1) {
                            dotp.alertFlag = true;
                            dotp.levelChanged = true;
                        }
                        // The fix replaces the previous one only here, after every comparison that
                        // needed the old values.
                        dotp.currentLocation = update;
                        ++dotp.updateCount;
                        // totalDistance and the speed maxima are accumulated from update.speed;
                        // the compass-mode totals grow only when compassModeCode is 0.
                        dotp.totalDistance += update.speed;
                        if (dotp.maxSpeed < update.speed)
                            dotp.maxSpeed = update.speed;
                        if (MainActivity2.compassModeCode == 0) {
                            dotp.sumSpeed += update.speed;
                            if (dotp.maxSpeedAlt < update.speed)
                                dotp.maxSpeedAlt = update.speed;
                        }
                        dotp.appendPoint(gMap, update.position, dotp.lastLatLng, dotp.periodSeconds);
                        // Marker mode 1 has no distance or bearing from the phone. Other modes
                        // measure both from the phone's lastLocation2 to the dog's new position.
                        if (dotp.markerMode == 1) {
                            dotp.segmentDistance = 0.0D;
                            dotp.bearing = 0.0D;
                        } else {
                            dotp.previousDistance = dotp.segmentDistance;
                            dotp.segmentDistance = AppUtils.distanceBetween(dotp.currentLocation.position, MainActivity2.lastLocation2.position);
                            dotp.bearing = dotp.bearingBetween(MainActivity2.lastLocation2.position.latitude, MainActivity2.lastLocation2.position.longitude, dotp.currentLocation.position.latitude, dotp.currentLocation.position.longitude);
                        }
                        dotp.distanceText = app.dialog.AppUtils.formatDistance(dotp.segmentDistance, (dotp.settings.lengthUnit == 1));
                        dotp.updateMarkerView(dotp.settings, update, dotp.markerMode);
                        // Any earlier pending retry is removed, so one DeviceStatusRetryTask is
                        // pending per tracker. Its delay is getRetryDelay's value in seconds times
                        // 1000.
                        dotp.delayHandler.removeCallbacksAndMessages(null);
                        dotp.periodicTask = new DeviceStatusRetryTask(dotp);
                        dotp.delayHandler.postDelayed(dotp.periodicTask, (dotp.getRetryDelay(update.rangeIndex, dotp.sampleRate) * 1000));
                        dotp.mainHandler.post(new StatusSyncTask(dotp, update, gMap));
                        // The bound is |rangeIndex*2 + 65|; for rangeIndex 10 it is 85. fixCount
                        // is capped down to it and fixCountAlt raised to it.
                        if (dotp.fixCount > Math.abs((update.rangeIndex * 2 + 46 + 19) * -1))
                            dotp.fixCount = Math.abs((update.rangeIndex * 2 + 46 + 19) * -1);
                        if (dotp.fixCountAlt < Math.abs((update.rangeIndex * 2 + 46 + 19) * -1))
                            dotp.fixCountAlt = Math.abs((update.rangeIndex * 2 + 46 + 19) * -1);
                        // lastLat adds the negated value, -85 for rangeIndex 10, and lastLng adds
                        // the fix's sequence.
                        dotp.lastLat += ((update.rangeIndex * 2 + 46 + 19) * -1);
                        dotp.lastLng += update.sequence;
                        if (MainActivity2.compassModeCode == 0)
                            dotp.new SaveRecordTask().execute(new DogMarkerTracker[] { dotp });
                        // The per-dog broadcast is skipped while doglistAdapter notifies its own changes.
                        if (!dotp.settings.doglistAdapter.notifyChanges)
                            dotp.broadcastDogUpdate(dotp.dogId);
                    }
                }
            }
        }
    }

    /**
     * Runs for every completed characteristic write, whatever its status.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Clear writeInProgress before processWriteQueue so the next queued write can go out. Android
        // allows only one outstanding GATT operation, and this flag keeps them one at a time.
        BTConnectionService.writeInProgress = false;
        service.processWriteQueue();
        // Completing a chunk request write on ffc2 triggers a read of ffc2, whose reply is checked
        // by the chunk branch of onCharacteristicRead. The service is found through connectedGatt
        // but read through the callback's gatt.
        if (UUID.fromString("0000ffc2-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
            BluetoothGattService tokenService = BTConnectionService.connectedGatt.getService(UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb"));
            if (tokenService != null)
                gatt.readCharacteristic(tokenService.getCharacteristic(UUID.fromString("0000ffc2-0000-1000-8000-00805f9b34fb")));
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}

    /**
     * Descriptor writes hold the same one-operation slot as characteristic writes, so finishing
     * one also releases the queue.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        BTConnectionService.writeInProgress = false;
        service.processWriteQueue();
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {}

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {}

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {}
}
