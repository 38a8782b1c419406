/*
 * Handles the broadcast actions sent by the Bluetooth service and the dog list adapters, and
 * applies each one to a single DogListActivity by reading and writing its fields directly. Each
 * action string has its own independent if block, so an intent runs only the block whose action it
 * carries. The blocks share state through the activity (lastPosition, reordering, timers,
 * dialogBuilder) and through static fields on BTConnectionService and TrackingController. Some
 * blocks depend on earlier broadcasts: SCAN_ID_RESULT uses the dog id that SLOT_DUPLICATE stored,
 * and RE_ORDERED and COMPLETE_ORDER act only after RE_ORDER has set the reordering flag.
 */
package com.zenvera.gspathfinder.activity;

import app.dialog.AppUtils;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.ui.CollarPairingTask;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.google.android.gms.maps.model.Polyline;

import app.list.TitledDialogBuilder;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.UUID;

import app.model.DogMarkerTracker;
import app.model.PairKey;
import app.model.StyleConfig;

import app.map2.TrackingController;

import app.adapter.DogListAdapter;

import app.db.DogDatabase;

public class ActionReceiver extends BroadcastReceiver {
    /**
     * The activity whose views, adapters, dialogs and timers each branch changes in place, so this
     * receiver is bound to that one instance.
     */
    public final DogListActivity listActivity;

    public ActionReceiver(DogListActivity a) {
        super();
        this.listActivity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action still reaches the blocks below, but every check fails because it calls
        // equals on the constant string, so nothing happens.
        if (intent == null) {
            return;
        }
        if ("com.zenvera.btle.action.NOT_SHAREING_SEND".equals(intent.getAction())) {
            AppUtils.showDialogWithNegativeButton(this.listActivity, R.string.alert, R.string.info_share_full, R.string.dialog_ok);
        }
        // This is the only check that uses equalsIgnoreCase, so a differently cased action string
        // still sets the flag. SCAN_ID_RESULT clears the flag again, but only when it cancels an
        // existing share timer.
        if ("com.zenvera.btle.action.COLLAR_PAIRING_MODE".equalsIgnoreCase(intent.getAction())) {
            this.listActivity.collarPairing = true;
        }
        // The block is ignored unless a RE_ORDER has put the list into reorder mode, so a repeated
        // broadcast does not call setReorderMode(false) again.
        if ("com.zenvera.btle.action.COMPLETE_ORDER".equals(intent.getAction()) && this.listActivity.reordering) {
            this.listActivity.reordering = false;
            this.listActivity.setReorderMode(false);
        }
        if ("com.zenvera.btle.action.DOG_LIST_SIZE_UPDATE".equals(intent.getAction())) {
            // A missing extra gives -1 and changes nothing. A size of 3 hides the not-registered
            // panel, while 0 chooses one of three messages based on the connection state and the
            // stored hunter preference.
            int dataSize = intent.getIntExtra("dataSize", -1);
            if (dataSize != -1) {
                if (dataSize != 0) {
                    this.listActivity.notRegisteredLayout.setVisibility(View.GONE);
                } else {
                    // State 2 is the only connection state in which this receiver sends collar
                    // commands; in any other state SCAN_ID_RESULT shows the disconnect alert.
                    if (BTConnectionService.connectionState == 2) {
                        this.listActivity.notRegisteredText.setText(R.string.not_register_no_collar);
                    } else if (this.listActivity.prefs5.getString("hunter", null) == null) {
                        this.listActivity.notRegisteredText.setText(R.string.not_register_bt_disconn);
                        this.listActivity.bluetoothInfoButton.setVisibility(View.GONE);
                    } else {
                        this.listActivity.notRegisteredText.setText(R.string.popup_ble_disconnected2);
                        this.listActivity.bluetoothInfoButton.setVisibility(View.VISIBLE);
                    }
                    this.listActivity.notRegisteredLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        if ("com.zenvera.btle.action.SLOT_CHANGE_COMPLETE".equals(intent.getAction())) {
            // The dog id is used as the key into the devices map, not as a list position.
            int dogId = intent.getIntExtra("dogId", -1);
            // The poll timer is cancelled and set to null so that later code can test for null to
            // see that no poll is running.
            Timer pollTimer = this.listActivity.pollTimer;
            if (pollTimer != null) {
                pollTimer.cancel();
                this.listActivity.pollTimer = null;
            }
            DogListActivity.sendWaitingState(this.listActivity, false);
            AlertDialog idChangeDialog = this.listActivity.idChangeDialog;
            if (idChangeDialog != null) {
                idChangeDialog.dismiss();
            }
            // Clears the static pending-send flag that TrackingController shares across screens.
            TrackingController.sendPending = false;
            LinkedHashMap<Integer, DogMarkerTracker> devices = this.listActivity.appState.devices;
            if (devices != null && devices.size() != 0) {
                this.listActivity.appState.devices.get(dogId).slotChangePending = false;
                ArrayList<StyleConfig> deviceColors = TrackingController.deviceColors;
            }
        }
        if ("com.zenvera.btle.action.SLOT_DUPLICATE".equals(intent.getAction())) {
            ArrayList<StyleConfig> deviceColors = TrackingController.deviceColors;
            // Three options are offered by default: change, delete and cancel. The branches below
            // narrow this to two options based on the shared and me flags and the dog's move
            // count.
            CharSequence[] options = {this.listActivity.getString(R.string.share_duplicate_change), this.listActivity.getString(R.string.share_duplicate_delete), this.listActivity.getString(R.string.share_duplicate_cancel)};
            String name = intent.getStringExtra("name");
            String shareName = intent.getStringExtra("shareName");
            // The dog id is saved on the activity because the later SCAN_ID_RESULT broadcast reads
            // lastPosition as its devices map key.
            this.listActivity.lastPosition = intent.getIntExtra("dogId", -1);
            int channel = intent.getIntExtra("channel", -1);
            int originDogChannel = intent.getIntExtra("originDogChannel", -1);
            int slot = intent.getIntExtra("slot", -1);
            intent.getIntExtra("rate", -1);
            boolean shared = intent.getBooleanExtra("shared", false);
            boolean deleteOnly = false;
            boolean me = intent.getBooleanExtra("me", false);
            // The key pairs the original dog's channel with the slot and is handed to the option
            // listener along with the choice flags.
            PairKey pairKey = new PairKey(originDogChannel, slot);
            if (shared) {
                options = new CharSequence[]{this.listActivity.getString(R.string.share_duplicate_delete), this.listActivity.getString(R.string.share_duplicate_cancel)};
            } else if (me) {
                options = new CharSequence[]{this.listActivity.getString(R.string.share_duplicate_change), this.listActivity.getString(R.string.share_duplicate_cancel)};
            } else {
                // Any exception from the device lookup is printed, and the default three-option
                // list is kept.
                try {
                    if (this.listActivity.appState.devices.get(Integer.valueOf(this.listActivity.lastPosition)).moveCount == 0) {
                        deleteOnly = true;
                        options = new CharSequence[]{this.listActivity.getString(R.string.share_duplicate_delete), this.listActivity.getString(R.string.share_duplicate_cancel)};
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
            // The same slot value fills both slot placeholders. For example, channel 3, origin
            // channel 2 and slot 5 describe the pairs 3/5 and 2/5.
            String message = String.format(this.listActivity.getResources().getString(R.string.slot_duplicate_msg), shareName, Integer.valueOf(channel), Integer.valueOf(slot), name, Integer.valueOf(originDogChannel), Integer.valueOf(slot));
            // A dialog is built only while no builder exists. Within this receiver, only
            // SHARE_COMPLETE resets the builder to null, so repeat duplicate broadcasts before
            // then show nothing.
            if (this.listActivity.dialogBuilder == null) {
                this.listActivity.dialogBuilder = new TitledDialogBuilder(themedContext);
                this.listActivity.dialogBuilder.setTitleLayout(R.layout.dialog_title);
                this.listActivity.dialogBuilder.titleView.setText(message);
                this.listActivity.dialogBuilder.setOnCancelListener(new CancelListener(this));
                // The listener receives the values as they are when the dialog is built, including
                // the current lastPosition, so a later broadcast does not change a dialog that is
                // already open.
                DialogInterface.OnClickListener optionClickListener = new OptionClickListener(
                        this, shared, deleteOnly, this.listActivity.lastPosition, me, originDogChannel, slot, pairKey);
                this.listActivity.dialogBuilder.setItems(options, optionClickListener);
                final AlertDialog dialog = this.listActivity.dialogBuilder.create();
                dialog.setOnShowListener(new DialogShowListener(this, dialog));
                dialog.show();
            }
        }
        if ("com.zenvera.btle.action.SHARE_COMPLETE".equals(intent.getAction())) {
            int code = intent.getIntExtra("code", -1);
            // Both operands are evaluated because the operator is the non-short-circuit &. Either
            // way, the session count resets only when a service exists and the state is 2.
            if ((this.listActivity.btService != null) & (BTConnectionService.connectionState == 2)) {
                this.listActivity.appState.sessionCount = 0;
            }
            // Clearing the builder lets the next SLOT_DUPLICATE build a fresh dialog.
            this.listActivity.dialogBuilder = null;
            this.listActivity.shareDialog.dismiss();
            this.listActivity.shareInProgress = false;
            DogListActivity.resetSelection(this.listActivity);
            if (code == 21) {
                AppUtils.showDialogWithNegativeButton(this.listActivity, R.string.share_dialog_title, R.string.share_dialog_complete_msg, R.string.dialog_ok);
            } else {
                AppUtils.showDialogWithNegativeButton(this.listActivity, R.string.share_dialog_title, R.string.share_dialog_complete_msg, R.string.dialog_ok);
            }
            // The menu returns to its idle state: cancel is hidden and share is shown.
            this.listActivity.cancelMenuItem.setVisible(false);
            this.listActivity.shareMenuItem.setVisible(true);
            // If any rows are still checked, they are only unchecked and selectMode keeps its
            // value. Select mode is left only when nothing was checked.
            if (this.listActivity.appState.doglistAdapter.isAnyChecked()) {
                this.listActivity.appState.doglistAdapter.setAllChecked(false);
            } else {
                this.listActivity.selectMode = false;
                this.listActivity.shareMenuItem.setVisible(true);
            }
            DogListActivity dogListActivity = this.listActivity;
            TrackingController trackingController = dogListActivity.appState;
            DogListAdapter dogListAdapter = trackingController.doglistAdapter;
            // The adapter's selection mode is synced from the activity before the refresh, so the
            // rows redraw with or without checkboxes.
            dogListAdapter.selectionMode = dogListActivity.selectMode;
            dogListAdapter.refreshItems(trackingController.devices);
        }
        if ("com.zenvera.btle.action.SHARE_CANCEL".equals(intent.getAction())) {
            AppUtils.showCancelableNegativeDialog(this.listActivity, R.string.share_dialog_title, R.string.share_dialog_cancel_text, R.string.dialog_ok, new DismissClickListener(this), true);
        }
        if ("com.zenvera.btle.action.SCAN_ID_RESULT".equals(intent.getAction())) {
            // Both extras must be present; if either is -1, the whole block is skipped.
            int resultChannel = intent.getIntExtra("result_ch", -1);
            int resultSlot = intent.getIntExtra("result_slot", -1);
            if (resultChannel != -1 && resultSlot != -1) {
                LinkedHashMap<Integer, DogMarkerTracker> devices = this.listActivity.appState.devices;
                if (devices != null && devices.size() != 0) {
                    // lastPosition is the dog id stored by the earlier SLOT_DUPLICATE broadcast,
                    // used here as the devices map key.
                    int typeIndex = this.listActivity.appState.devices.get(this.listActivity.lastPosition).typeIndex;
                    int trackingType = this.listActivity.appState.devices.get(this.listActivity.lastPosition).trackingType;
                    final int dogId = this.listActivity.lastPosition;
                    if (this.listActivity.btService != null && BTConnectionService.connectionState == 2) {
                        // Any earlier pairing timer is stopped first, so only one
                        // CollarPairingTask can be waiting. collarPairing is cleared only when
                        // such a timer existed.
                        Timer pairingTimer = this.listActivity.shareTimer;
                        if (pairingTimer != null) {
                            pairingTimer.cancel();
                            this.listActivity.shareTimer = null;
                            this.listActivity.collarPairing = false;
                        }
                        this.listActivity.shareTimer = new Timer();
                        this.listActivity.shareTask = new CollarPairingTask(
                                this.listActivity, dogId, resultChannel, resultSlot);
                        // With a previous device present, the id-change command is written
                        // straight to the GATT characteristic. Otherwise it goes through
                        // sendIdChange on the service.
                        if (this.listActivity.appState.previousDevice != null) {
                            BTConnectionService connectionService = this.listActivity.btService;
                            Objects.requireNonNull(connectionService);
                            // The dog id is split big-endian into two bytes. For example, id 300
                            // gives bytes 1 and 44.
                            byte[] idBytes = {(byte) (dogId >> 8), (byte) (dogId & 255)};
                            // Command 0x24: dog id (big-endian), then channel shifted above the 5-bit slot
                            byte[] command = {36, idBytes[0], idBytes[1], (byte) ((resultChannel << 5) | resultSlot), 0};
                            BluetoothGattService service = BTConnectionService.connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));
                            // If the service or characteristic is missing, nothing is sent, yet
                            // the pairing task below is still scheduled.
                            if (service != null) {
                                BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                                        UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb"));
                                if (characteristic != null) {
                                    characteristic.setValue(command);
                                    connectionService.sendOrQueue(characteristic);
                                }
                            }
                            // If the previous device is no longer in the map, a new tracker is
                            // rebuilt from its saved fields and put back under its dog id. The
                            // adapter then receives the updated map.
                            if (this.listActivity.appState.devices.get(this.listActivity.appState.previousDevice.dogId) == null) {
                                DogListActivity activity = this.listActivity;
                                LinkedHashMap<Integer, DogMarkerTracker> deviceMap = activity.appState.devices;
                                int previousId = activity.appState.previousDevice.dogId;
                                TrackingController controller = activity.appState;
                                DogMarkerTracker previous = controller.previousDevice;
                                deviceMap.put(previousId, new DogMarkerTracker(
                                        activity, controller, previous.markerMode,
                                        previous.dogId, previous.label, previous.markerType.width,
                                        previous.typeIndex, previous.trackingType, previous.sampleRate,
                                        true, previous.sequence, previous.historyLimit));
                                TrackingController updatedController = this.listActivity.appState;
                                updatedController.doglistAdapter.updateData(updatedController.devices);
                            }
                        } else {
                            this.listActivity.btService.sendIdChange(dogId, resultChannel, resultSlot);
                        }
                        // The pairing task runs 200 ms after the command is queued. Timer.schedule
                        // throws IllegalStateException if the timer or task was already cancelled
                        // or used, and that is printed here.
                        try {
                            this.listActivity.shareTimer.schedule(this.listActivity.shareTask, 200L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        AppUtils.showDialogWithNegativeButton(this.listActivity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                }
            }
        }
        if ("com.zenvera.btle.action.SHOW_PREPARE_DIALOG".equals(intent.getAction())) {
            int dogId = intent.getIntExtra("currentDogId", -1);
            int channel = intent.getIntExtra("currentChannel", -1);
            int slot = intent.getIntExtra("currentSlot", -1);
            int rate = intent.getIntExtra("currentRate", -1);
            String dogName = intent.getStringExtra("currentDogName");
            // The send dialog opens only when all five extras are present and the share dialog
            // exists.
            if (dogId != -1 && channel != -1 && slot != -1 && rate != -1 && dogName != null && this.listActivity.shareDialog != null) {
                DogListActivity.showSendDialog(this.listActivity, dogId, channel, slot, rate, dogName);
            }
        }
        if ("com.zenvera.btle.action.GO_TO_INFO".equals(intent.getAction())) {
            int position = intent.getIntExtra("position", -1);
            try {
                // Reorder mode is left before navigating, so the list does not stay in that mode
                // when it is shown again.
                if (this.listActivity.reordering) {
                    this.listActivity.reordering = false;
                    this.listActivity.setReorderMode(false);
                }
                // The position is stored on the status adapter and also sent as an extra. The list
                // activity then finishes, so the info screen replaces it.
                this.listActivity.appState.statusAdapter.currentPosition = position;
                Intent infoIntent = new Intent(this.listActivity, DogInfoActivity.class);
                infoIntent.addFlags(603979776);
                infoIntent.putExtra("position", position);
                this.listActivity.startActivity(infoIntent);
                this.listActivity.finish();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        if ("com.zenvera.btle.action.SHOW_BOTTOM_SHEET".equals(intent.getAction())) {
            int position = intent.getIntExtra("position", -1);
            if (position != -1) {
                // Here the position indexes the adapter's item list, not the devices map. The
                // sheet items depend on the paused state and on whether markerMode is anything
                // other than 1.
                DogMarkerTracker tracker = this.listActivity.appState.doglistAdapter.items.get(position);
                this.listActivity.bottomSheetAdapter.items = this.listActivity.buildBottomSheetItems(tracker.isPaused, tracker.markerMode != 1);
                this.listActivity.bottomSheetAdapter.notifyDataSetChanged();
                // The items are replaced and notifyDataSetChanged is called before the sheet is
                // shown, so it never shows stale rows.
                this.listActivity.bottomSheetAdapter.selectedIndex = position;
                this.listActivity.bottomSheetDialog.show();
            }
        }
        if ("com.zenvera.btle.action.RE_ORDER".equals(intent.getAction())) {
            int position = intent.getIntExtra("position", -1);
            if (position != -1) {
                // Setting reordering here is what allows later RE_ORDERED and COMPLETE_ORDER
                // broadcasts to act.
                this.listActivity.reordering = true;
                this.listActivity.appState.doglistAdapter.selectedPosition = position;
                this.listActivity.setReorderMode(true);
            }
        }
        if ("com.zenvera.btle.action.RE_ORDERED".equals(intent.getAction()) && this.listActivity.reordering) {
            this.listActivity.reordering = false;
            // A value of -1 clears the highlighted row.
            this.listActivity.appState.doglistAdapter.selectedPosition = -1;
            // The new sequences are saved as priorities below: sort by them, as a connect does.
            this.listActivity.appState.doglistAdapter.reverseOrder = true;
            this.listActivity.appState.ecollarAdapter.sortAscending = true;
            this.listActivity.appState.statusAdapter.sortAscending = true;
            this.listActivity.setReorderMode(false);
            DogListActivity dogListActivity = this.listActivity;
            LinkedHashMap<Integer, DogMarkerTracker> devices = dogListActivity.appState.devices;
            if (devices != null && devices.size() != 0) {
                try {
                    // Each dog's current sequence is written to its DOG row as priority, with one
                    // update per dog id. An exception stops the loop, but rows already updated
                    // keep their new priority.
                    Iterator<Integer> it = dogListActivity.appState.devices.keySet().iterator();
                    while (it.hasNext()) {
                        int dogId = it.next().intValue();
                        int priority = dogListActivity.appState.devices.get(dogId).sequence;
                        DogDatabase dogDatabase = dogListActivity.connectionHelper;
                        Objects.requireNonNull(dogDatabase);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("priority", Integer.valueOf(priority));
                        dogDatabase.database.update("DOG", contentValues, "dogId=?", new String[]{String.valueOf(dogId)});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if ("com.zenvera.btle.action.HIDE_DOG".equals(intent.getAction())) {
            int position = intent.getIntExtra("position", -1);
            if (position != -1) {
                // The list position is turned into a dog id through the adapter's items, and the
                // tracker is then fetched from the devices map by that id.
                int dogId = this.listActivity.appState.doglistAdapter.items.get(position).dogId;
                DogMarkerTracker tracker = this.listActivity.appState.devices.get(dogId);
                // For the selected dog, the paused state is toggled on both the selectedDevice and
                // the tracker, and the trail is shown or hidden, without calling setVisible on the
                // marker.
                if (tracker.dogId == this.listActivity.appState.selectedDevice.dogId) {
                    if (this.listActivity.appState.selectedDevice.isPaused) {
                        this.listActivity.appState.selectedDevice.setPaused(false);
                        tracker.setPaused(false);
                        Polyline polyline = this.listActivity.appState.selectedDevice.trail;
                        if (polyline != null) {
                            polyline.setVisible(true);
                        }
                    } else {
                        this.listActivity.appState.selectedDevice.setPaused(true);
                        tracker.setPaused(true);
                        Polyline polyline = this.listActivity.appState.selectedDevice.trail;
                        if (polyline != null) {
                            polyline.setVisible(false);
                        }
                    }
                } else {
                    // Hiding a dog that was the last selected one clears lastSelectedId to -1.
                    if (tracker.dogId == this.listActivity.appState.lastSelectedId) {
                        this.listActivity.appState.lastSelectedId = -1;
                    }
                    if (tracker.isPaused) {
                        tracker.setPaused(false);
                        tracker.setVisible(true);
                    } else {
                        // Before a marker is hidden, its was-selected and selected flags are
                        // cleared, and the view is redrawn after each one.
                        if (tracker.wasSelected) {
                            tracker.wasSelected = false;
                            tracker.refreshMarkerView();
                        }
                        if (tracker.isSelected) {
                            tracker.setSelected(false);
                            tracker.refreshMarkerView();
                        }
                        tracker.setPaused(true);
                        tracker.setVisible(false);
                    }
                }
                // Both paths end by refreshing the adapter from the devices map, so the row shows
                // its new paused state.
                TrackingController trackingController = this.listActivity.appState;
                trackingController.doglistAdapter.refreshItems(trackingController.devices);
            }
        }
    }
}
