/*
 * Hosts the screen for editing one tracked dog's name, color, ID slot, reporting rate and rescue
 * flag, and sends each change to the collar through a bound Bluetooth service. On top of an edit
 * fragment it keeps one progress dialog with five animated dots. Almost all work arrives as
 * app-internal broadcasts handled by the nested Receiver, one branch per intent action. Device
 * commands share one pattern: check the connection, cancel any earlier pendingTimer, send the
 * command, then after 200 ms check the static collarPairingMode flag on the UI thread and either
 * show a collar-pairing alert or apply the change locally. Local state lives in the shared
 * TrackingController maps and adapters and in DogDatabase. The busy flag, set through setWaiting,
 * blocks back navigation and dialog cancelling while a slot scan or slot change is in flight.
 */
package com.zenvera.gspathfinder.activity;

import app.dialog.AppUtils;
import app.dialog.DialogResources;
import app.dialog.DialogThemeOneButtonListener;
import app.dialog.DialogViews;
import app.dialog.NoOpClickListener;
import app.list.TitledDialogBuilder;
import app.map.BackClickListener;
import app.map.DogEditFragment;
import app.map.IdListFragment;
import app.map2.ProximityController;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import app.model.PairKey;
import app.model.StyleConfig;
import app.ui.KeyguardBaseActivity;
import app.ui.ActionFilterUtils;
import app.ui.DogEditTimeoutTask;
import app.ui.PairingTimerTask;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;

import androidx.appcompat.view.ContextThemeWrapper;

import app.db.DogDatabase;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import app.adapter.DogInfoPagerAdapter;
import app.adapter.SelectableAdapter;

/**
 * Its onClick reacts only to views with the id btn_edit; all other clicks are ignored.
 */
public class DogEditActivity extends KeyguardBaseActivity implements View.OnClickListener {
    /**
     * Registered in onCreate and unregistered in onDestroy; it keeps a reference to this activity
     * so its handlers can reach the fields below.
     */
    public final BroadcastReceiver receiver = new Receiver(this);
    /**
     * Id of the dog being edited, read from the intent with 0 as the default; it keys dogs.devices
     * and is the target of every ID scan and ID change.
     */
    public int currentDog;
    /**
     * Passed back to DogInfoActivity as the "position" extra; it starts from the intent and
     * saveDogName rewrites it to the dog's index among the status adapter's keys.
     */
    public int currentPosition;
    public SharedPreferences prefs3;
    public FragmentManager fragmentManager;
    public AlertDialog dialog;
    public TitledDialogBuilder dialogBuilder;
    /**
     * Shared TrackingController instance; this screen reads and writes its devices map, adapters
     * and counters directly, so changes show up on other screens that use the same instance.
     */
    public TrackingController dogs;
    public DogDatabase db;
    /**
     * Static, so it is shared by every instance. The receiver sets it on a COLLAR_PAIRING_MODE
     * broadcast, each deferred task reads it 200 ms after its command and resets it, and
     * cancelling a pending timer also resets it so a flag raised for an old command can't affect
     * the next one.
     */
    public static boolean collarPairingMode;
    /**
     * Cancelled and cleared whenever a scan or slot-change wait ends, whether by a user choice or
     * by completion, and again in onDestroy.
     */
    public Timer timeoutTimer;
    public TimerTask timeoutTask;
    /**
     * Holds at most one deferred follow-up: every command path cancels the old timer before
     * creating a new one, so only the latest command's check runs.
     */
    public Timer pendingTimer;
    public TimerTask pendingTask;
    /**
     * Null until onServiceConnected runs; every command path treats null the same as a lost
     * connection and shows the disconnect alert.
     */
    public BTConnectionService service = null;
    public boolean bound = false;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {}

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Takes the service from the binder, hands it the base context and starts it.
            // onServiceDisconnected leaves both this reference and the bound flag as they were.
            DogEditActivity.this.service = ((BTConnectionService.ServiceBinder) iBinder).getService();
            DogEditActivity.this.bound = true;
            DogEditActivity.this.service.setContext(DogEditActivity.this.getBaseContext());
            DogEditActivity.this.service.start();
        }
    };
    /**
     * The five dot animations come from the progress dialog's ImageView backgrounds in
     * createDialog; showDialog starts them and stopAnimations stops them.
     */
    public AnimationDrawable dot1Animation;
    public AnimationDrawable dot2Animation;
    public AnimationDrawable dot3Animation;
    public AnimationDrawable dot4Animation;
    public AnimationDrawable dot5Animation;
    public ImageView dot1Image;
    public ImageView dot2Image;
    public ImageView dot3Image;
    public ImageView dot4Image;
    public ImageView dot5Image;
    /**
     * Created in onCreate. onClick reads changedName, changedColor and currentDog from its
     * arguments, and the receiver writes rate, color position and slot data into it.
     */
    public DogEditFragment editFragment;
    /**
     * Created in onCreate; onResume starts or unregisters it depending on the proximitySensor
     * preference, and onPause always unregisters it.
     */
    public ProximityController sensorListener = null;
    /**
     * True while an ID scan or slot change is waiting for the device; only setWaiting changes it.
     */
    public boolean busy = false;
    /**
     * Guards unregisterReceiver so it runs once, even if onDestroy is reached again.
     */
    public boolean receiverRegistered = false;
    /**
     * Cancel button of the progress dialog: closes it and stops the dots, the same steps
     * dismissDialog takes.
     */
    public DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int arg1) {
            dlg.dismiss();
            DogEditActivity.this.stopAnimations();
        }
    };

    /**
     * Builds the single progress dialog reused by every scan: a custom title and content layout,
     * one cancel button, and the dot views that show progress.
     */
    public final void createDialog() {
        // The Holo light dialog theme is applied through a wrapper context, so the dialog is
        // styled independently of the activity's own theme.
        ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
        this.dialogBuilder = new TitledDialogBuilder(context);
        this.dialogBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_channel_content);
        this.dialogBuilder.titleView.setText(R.string.change_id_dialog_title);
        this.dialogBuilder.setNegativeButton(R.string.cancel, this.negativeListener);
        this.dialog = this.dialogBuilder.create();
        // Styling is done on show because the dialog's buttons and divider only exist after it has
        // been laid out.
        this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The title divider id is resolved by name at run time through DialogResources,
                // then that view is tinted with the marker text color.
                int dividerId = DialogResources.getResourceId(DogEditActivity.this.dialog, "titleDivider", "id", "android");
                View divider = DialogViews.findDialogView(DogEditActivity.this.dialog, dividerId);
                divider.setBackgroundColor(DogEditActivity.this.getColor(R.color.marker_text));
                // -2 and -1 are DialogInterface's negative and positive button constants.
                Button negativeButton = DogEditActivity.this.dialog.getButton(-2);
                Button positiveButton = DogEditActivity.this.dialog.getButton(-1);
                negativeButton.setTextColor(DogEditActivity.this.getColor(R.color.marker_text));
                negativeButton.setBackgroundColor(Color.WHITE);
                positiveButton.setTextColor(DogEditActivity.this.getColor(R.color.marker_text));
                positiveButton.setBackgroundColor(Color.WHITE);
                // When shown while busy, as the SCAN_ID path does after setWaiting(true), the
                // cancel button becomes a disabled please-wait label; otherwise the normal cancel
                // text and state are restored.
                if (DogEditActivity.this.busy) {
                    negativeButton.setText(R.string.please_wait);
                    negativeButton.setEnabled(false);
                    return;
                }
                negativeButton.setText(R.string.cancel);
                negativeButton.setEnabled(true);
            }
        });
        this.dialog.getWindow().setSoftInputMode(16);
        // The dialog must be created before findViewById can find its content views; without this
        // call the dot lookups below return null and the casts fail.
        this.dialog.create();
        this.dot1Image = this.dialog.findViewById(R.id.iv_dot1);
        this.dot2Image = this.dialog.findViewById(R.id.iv_dot2);
        this.dot3Image = this.dialog.findViewById(R.id.iv_dot3);
        this.dot4Image = this.dialog.findViewById(R.id.iv_dot4);
        this.dot5Image = this.dialog.findViewById(R.id.iv_dot5);
        // Each dot's background has to be an AnimationDrawable or the cast throws, which onCreate
        // catches by finishing the activity.
        this.dot1Animation = (AnimationDrawable) this.dot1Image.getBackground();
        this.dot2Animation = (AnimationDrawable) this.dot2Image.getBackground();
        this.dot3Animation = (AnimationDrawable) this.dot3Image.getBackground();
        this.dot4Animation = (AnimationDrawable) this.dot4Image.getBackground();
        this.dot5Animation = (AnimationDrawable) this.dot5Image.getBackground();
    }

    /**
     * Counterpart of showDialog; it is called wherever the progress dialog is closed.
     */
    public final void stopAnimations() {
        this.dot1Animation.stop();
        this.dot2Animation.stop();
        this.dot3Animation.stop();
        this.dot4Animation.stop();
        this.dot5Animation.stop();
    }

    /**
     * Puts the dog's current tracker object back into the list, e-collar and status adapters and
     * then tells other screens to reload that dog.
     */
    public final void refreshDog(int dogId) {
        DogMarkerTracker marker = this.dogs.devices.get(dogId);
        // While the dog list is in edit mode the local adapters are left untouched; the broadcast
        // at the end is sent in every case.
        if (!this.dogs.doglistAdapter.editMode) {
            int pos = this.dogs.doglistAdapter.findPosition(dogId);
            // A position of -1 means the dog is not in the list, so nothing is replaced or
            // notified.
            if (pos != -1) {
                this.dogs.doglistAdapter.items.set(pos, marker);
                if (this.dogs.doglistAdapter.notifyChanges) {
                    this.dogs.doglistAdapter.notifyItemChanged(pos);
                }
            }
            // The index is read before the put, so a dog not yet in the map gives -1 and no
            // item-changed notice; an existing dog is notified only while sortPending is set.
            int i2 = this.dogs.ecollarAdapter.indexOfKey(dogId);
            this.dogs.ecollarAdapter.items.put(dogId, marker);
            if (!(i2 == -1 || !this.dogs.ecollarAdapter.sortPending)) {
                this.dogs.ecollarAdapter.notifyItemChanged(i2);
            }
            this.dogs.statusAdapter.setDogs(this.dogs.devices);
            this.dogs.statusAdapter.refresh();
        }
        // Sent even in edit mode, so listeners on other screens always hear about the change.
        Intent intent = new Intent("com.zenvera.btle.action.UPDATE_DOG_LIST");
        intent.putExtra("dogId", dogId);
        sendBroadcast(intent);
    }

    /**
     * Moves the screen into or out of the waiting state used while an ID scan or slot change runs.
     */
    public static void setWaiting(DogEditActivity activity, boolean busy) {
        IdListFragment fragment = activity.editFragment.idFragment;
        Toolbar toolbar = fragment.toolbar;
        // With no toolbar only the dialog's cancel state and the busy flag change.
        if (toolbar != null) {
            if (busy) {
                // Removing the navigation listener and showing blockFrame keep the user from
                // leaving or touching the ID list mid-operation; leaving the busy state installs a
                // fresh BackClickListener.
                toolbar.setNavigationOnClickListener(null);
                fragment.blockFrame.setVisibility(View.VISIBLE);
            } else {
                toolbar.setNavigationOnClickListener(new BackClickListener(fragment));
                fragment.blockFrame.setVisibility(View.GONE);
            }
        }
        // Only the leaving side touches the negative button here; on the entering side the
        // dialog's onShow listener shows the please-wait label.
        if (!busy) {
            Button negativeButton = activity.dialog.getButton(-2);
            if (negativeButton != null) {
                negativeButton.setText(R.string.cancel);
                negativeButton.setEnabled(true);
            }
        }
        // A busy dialog can't be cancelled with back or an outside touch.
        if (busy) {
            activity.dialog.setCancelable(false);
        } else {
            activity.dialog.setCancelable(true);
        }
        // Written last; onBackPressed and the progress dialog's onShow listener both read it.
        activity.busy = busy;
    }

    /**
     * Stores a new name locally, refreshes every adapter and then leaves the screen through
     * onBackPressed.
     */
    public static void saveDogName(DogEditActivity activity, final int dogId, final String name) {
        // The database name, the hunting name and the in-memory label are updated in one try
        // block; if any step throws, the rest of the block is skipped and only logged, but the
        // adapters below still refresh.
        try {
            activity.db.updateName(dogId, name);
            activity.db.updateHuntingName(dogId, name);
            activity.dogs.devices.get(dogId).label = name;
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.dogs.doglistAdapter.refreshItems(activity.dogs.devices);
        activity.dogs.ecollarAdapter.updateItems(activity.dogs.devices);
        activity.dogs.ecollarAdapter.resortIfNeeded();
        activity.dogs.statusAdapter.setDogs(activity.dogs.devices);
        activity.dogs.statusAdapter.refresh();
        final DogInfoPagerAdapter statusAdapter = activity.dogs.statusAdapter;
        // A snapshot of the status adapter's keys in iteration order; the index of dogId becomes
        // currentPosition. For keys 5, 9 and 12 and dogId 9, currentPosition becomes 1; with no
        // match it keeps its old value.
        ArrayList<Integer> ids = new ArrayList<>(statusAdapter.dogs.keySet());
        for (int index = 0; index < ids.size(); index++) {
            if (ids.get(index) == dogId) {
                activity.currentPosition = index;
            }
        }
        // Leaving through onBackPressed means the destination depends on the top back-stack entry,
        // and nothing happens at all while busy is set.
        activity.onBackPressed();
    }

    /**
     * Closes the progress dialog and stops its dots; the pair of calls keeps the dialog and
     * animations in step.
     */
    public static void dismissDialog(DogEditActivity activity) {
        activity.dialog.dismiss();
        activity.stopAnimations();
    }

    /**
     * Shows the shared progress dialog and starts all five dot animations; dismissDialog undoes
     * both.
     */
    public static void showDialog(DogEditActivity activity) {
        activity.dialog.show();
        activity.dot1Animation.start();
        activity.dot2Animation.start();
        activity.dot3Animation.start();
        activity.dot4Animation.start();
        activity.dot5Animation.start();
    }

    /**
     * Asks the device to move currentDog to the given channel and slot, then after 200 ms runs a
     * PairingTimerTask built with channel, slot, rate and state to handle the outcome. With no
     * service, or a connectionState other than 2, it only shows the disconnect alert and leaves
     * the waiting state as it is.
     */
    public static void requestSlotChange(final DogEditActivity activity, final int rate, final int state, final int channel, final int slot) {
        if (activity.service == null || BTConnectionService.connectionState != 2) {
            AppUtils.showDialogWithNegativeButton(activity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
            return;
        }
        // Cancelling an earlier timer also clears collarPairingMode, so a flag raised for that
        // command can't apply to this one.
        if (activity.pendingTimer != null) {
            activity.pendingTimer.cancel();
            activity.pendingTimer = null;
            collarPairingMode = false;
        }
        activity.pendingTimer = new Timer();
        activity.pendingTask = new PairingTimerTask(activity, channel, slot, rate, state);
        // The command is sent before the follow-up is scheduled, so the 200 ms window starts after
        // the send call returns.
        activity.service.sendIdChange(activity.currentDog, channel, slot);
        try {
            // A scheduling failure is only logged; then no follow-up runs for this command.
            activity.pendingTimer.schedule(activity.pendingTask, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles every registered action. The checks are separate if statements, but an intent
     * carries a single action and the actions are distinct, so at most one branch runs per
     * broadcast.
     */
    public static class Receiver extends BroadcastReceiver {
        private final DogEditActivity activity;

        public Receiver(DogEditActivity activity2) {
            this.activity = activity2;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored.
            if (intent != null) {
                // Only raises the flag; whichever deferred task is pending reacts to it when its
                // 200 ms are up.
                if ("com.zenvera.btle.action.COLLAR_PAIRING_MODE".equalsIgnoreCase(intent.getAction())) {
                    DogEditActivity.collarPairingMode = true;
                }
                // A lost connection sends the user back to DogListActivity and closes this screen;
                // BT_PAIRING below does the same.
                if ("com.zenvera.btle.action.BT_DISCONNECTED".equals(intent.getAction())) {
                    Intent intent2 = new Intent(this.activity, DogListActivity.class);
                    intent2.setFlags(604012544);
                    this.activity.startActivity(intent2);
                    this.activity.finish();
                }
                if ("com.zenvera.btle.action.BT_PAIRING".equals(intent.getAction())) {
                    Intent inBti = new Intent(this.activity, DogListActivity.class);
                    inBti.setFlags(604012544);
                    this.activity.startActivity(inBti);
                    this.activity.finish();
                }
                // Deletes a dog on the device, then after 200 ms removes it from the local model
                // and returns to the dog list.
                if ("com.zenvera.btle.action.SEND_DELETEDOG".equals(intent.getAction())) {
                    // -1 marks a missing extra; it is still sent to the service, but the local
                    // cleanup below is skipped for it.
                    int selectedDogId = intent.getIntExtra("dogID", -1);
                    if (this.activity.service == null || BTConnectionService.connectionState != 2) {
                        AppUtils.showDialogWithNegativeButton(this.activity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    } else {
                        if (this.activity.pendingTimer != null) {
                            this.activity.pendingTimer.cancel();
                            this.activity.pendingTimer = null;
                            DogEditActivity.collarPairingMode = false;
                        }
                        this.activity.pendingTimer = new Timer();
                        final int intExtra = selectedDogId;
                        // The follow-up runs on the Timer's own thread, so all UI and model work
                        // is posted to the main thread.
                        this.activity.pendingTask = new TimerTask() {
                            @Override
                            public void run() {
                                Receiver.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the collar entered pairing mode within the 200 ms,
                                        // the deletion is treated as not done: an alert appears,
                                        // the model is untouched and the screen stays open.
                                        if (DogEditActivity.collarPairingMode) {
                                            AppUtils.showDialogWithNegativeButton(Receiver.this.activity, R.string.collar_pairing_title, R.string.collar_pairing_msg, R.string.dialog_ok);
                                            DogEditActivity.collarPairingMode = false;
                                            return;
                                        }
                                        // Every device-state entry whose value equals the deleted
                                        // dog id is reset to 0; the keys themselves stay.
                                        for (Integer entry : Receiver.this.activity.dogs.deviceStates.keySet()) {
                                            int dogid = Receiver.this.activity.dogs.deviceStates.get(entry);
                                            if (dogid == intExtra) {
                                                Receiver.this.activity.dogs.deviceStates.put(entry, 0);
                                            }
                                        }
                                        // Runs only for a real id and a non-empty device map;
                                        // either way the screen then moves to DogListActivity.
                                        if (!(intExtra == -1 || Receiver.this.activity.dogs.devices == null || Receiver.this.activity.dogs.devices.size() == 0)) {
                                            // The dog's markerType.width serves as its index into
                                            // the shared deviceColors list, and that color is
                                            // marked not enabled; SAVE_COLOR marks a color enabled
                                            // when it assigns one.
                                            int colorIndex = Receiver.this.activity.dogs.devices.get(intExtra).markerType.width;
                                            TrackingController.deviceColors.get(colorIndex).enabled = false;
                                            // If the selection points at the last position it
                                            // moves back one, so it stays in range once the map
                                            // shrinks: with three dogs and selectedIndex 2 it
                                            // becomes 1.
                                            if (Receiver.this.activity.dogs.selectedIndex == Receiver.this.activity.dogs.devices.size() - 1) {
                                                Receiver.this.activity.dogs.selectedIndex--;
                                            }
                                            // Trail and markers are hidden before the tracker is
                                            // dropped, so nothing from it stays on the map.
                                            Receiver.this.activity.dogs.devices.get(intExtra).hideTrail();
                                            Receiver.this.activity.dogs.devices.get(intExtra).hideMarkers();
                                            Receiver.this.activity.dogs.devices.get(intExtra).isMasterFlag = false;
                                            // The boxed Integer makes the removal go by the id
                                            // value itself, never by a position.
                                            Receiver.this.activity.dogs.devices.remove(Integer.valueOf(intExtra));
                                            Receiver.this.activity.dogs.orderedIds.remove(Integer.valueOf(intExtra));
                                            // Checked positions are cleared because they refer to
                                            // positions that shift once the item is removed.
                                            Receiver.this.activity.dogs.doglistAdapter.getCheckedPositions().clear();
                                            Receiver.this.activity.dogs.doglistAdapter.updateData(Receiver.this.activity.dogs.devices);
                                            Receiver.this.activity.dogs.doglistAdapter.removeItem(Receiver.this.activity.dogs.doglistAdapter.findPosition(intExtra));
                                            Receiver.this.activity.dogs.ecollarAdapter.updateItems(Receiver.this.activity.dogs.devices);
                                            int index = Receiver.this.activity.dogs.ecollarAdapter.indexOfKey(intExtra);
                                            if (!(index == -1 || !Receiver.this.activity.dogs.ecollarAdapter.sortPending)) {
                                                Receiver.this.activity.dogs.ecollarAdapter.notifyItemChanged(index);
                                            }
                                            DogInfoPagerAdapter dogStatusAdapter = Receiver.this.activity.dogs.statusAdapter;
                                            // The cached page at currentPosition is dropped and
                                            // the pager's position moved back by one, clamped at
                                            // 0: from 3 it becomes 2, from 0 it stays 0.
                                            dogStatusAdapter.cachedViews.remove(Receiver.this.activity.currentPosition);
                                            dogStatusAdapter.currentPosition--;
                                            if (dogStatusAdapter.currentPosition < 0) {
                                                dogStatusAdapter.currentPosition = 0;
                                            }
                                            Receiver.this.activity.dogs.statusAdapter.setDogs(Receiver.this.activity.dogs.devices);
                                            Receiver.this.activity.dogs.statusAdapter.refresh();
                                            // Lets other screens drop the deleted dog from their
                                            // lists.
                                            Intent intent = new Intent("com.zenvera.btle.action.UPDATE_DOG_LIST");
                                            intent.putExtra("dogId", intExtra);
                                            Receiver.this.activity.sendBroadcast(intent);
                                        }
                                        Intent inBti = new Intent(Receiver.this.activity, DogListActivity.class);
                                        inBti.setFlags(604012544);
                                        Receiver.this.activity.startActivity(inBti);
                                        Receiver.this.activity.finish();
                                    }
                                });
                            }
                        };
                        // The delete is sent before the 200 ms check is scheduled, matching the
                        // other command paths.
                        this.activity.service.deleteDog(selectedDogId);
                        try {
                            this.activity.pendingTimer.schedule(this.activity.pendingTask, 200);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Another screen can ask this one to return to the dog list; the same flags are
                // used as for a disconnect.
                if ("com.zenvera.btle.action.MOVE_TO_LIST_ACTIVITY".equals(intent.getAction())) {
                    Intent setBtStatus = new Intent(this.activity, DogListActivity.class);
                    setBtStatus.setFlags(604012544);
                    this.activity.startActivity(setBtStatus);
                    this.activity.finish();
                }
                // Starts an ID scan for a requested channel and slot and shows the progress dialog
                // while the device answers.
                if ("com.zenvera.btle.action.SCAN_ID".equals(intent.getAction())) {
                    final int row = intent.getIntExtra("channel", -1);
                    final int column = intent.getIntExtra("slot", -1);
                    // Needs both channel and slot extras and a non-empty device map; otherwise the
                    // broadcast is ignored.
                    if (!(row == -1 || column == -1 || this.activity.dogs.devices == null || this.activity.dogs.devices.size() == 0)) {
                        try {
                            if (this.activity.service == null || BTConnectionService.connectionState != 2) {
                                AppUtils.showDialogWithNegativeButton(this.activity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                            } else {
                                if (this.activity.pendingTimer != null) {
                                    this.activity.pendingTimer.cancel();
                                    this.activity.pendingTimer = null;
                                    DogEditActivity.collarPairingMode = false;
                                }
                                this.activity.pendingTimer = new Timer();
                                // After 200 ms this task either aborts for collar pairing or shows
                                // the progress dialog with the change message.
                                this.activity.pendingTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        Receiver.this.activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Collar pairing aborts the scan: alert, leave the
                                                // waiting state, clear the flag, and no progress
                                                // dialog.
                                                if (DogEditActivity.collarPairingMode) {
                                                    AppUtils.showDialogWithNegativeButton(Receiver.this.activity, R.string.collar_pairing_title, R.string.collar_pairing_msg, R.string.dialog_ok);
                                                    DogEditActivity.setWaiting(Receiver.this.activity, false);
                                                    DogEditActivity.collarPairingMode = false;
                                                    return;
                                                }
                                                DogMarkerTracker dogmarker = Receiver.this.activity.dogs.devices.get(Receiver.this.activity.currentDog);
                                                try {
                                                    // The requested pair is written again here; a
                                                    // failure is only logged because the message below
                                                    // doesn't depend on it.
                                                    Receiver.this.activity.dogs.devices.get(Receiver.this.activity.currentDog).stats = new PairKey(row, column);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // The message holds the current ID as
                                                // typeIndex-trackingType and the requested one as
                                                // channel-slot, for example "2-7" and "3-5".
                                                String message = String.format(Receiver.this.activity.getResources().getString(R.string.change_id_msg), new Object[]{dogmarker.typeIndex + "-" + dogmarker.trackingType, row + "-" + column});
                                                Receiver.this.activity.dialogBuilder.messageView.setText(message);
                                                DogEditActivity.showDialog(Receiver.this.activity);
                                            }
                                        });
                                    }
                                };
                                // The requested pair is stored before the scan starts, so a
                                // SCAN_ID_RESULT that arrives quickly already finds it for
                                // comparison.
                                this.activity.dogs.devices.get(this.activity.currentDog).stats = new PairKey(row, column);
                                // Enters the waiting state before anything is sent; it is left
                                // again by the result dialogs, a collar-pairing abort or
                                // SLOT_CHANGE_COMPLETE.
                                DogEditActivity.setWaiting(this.activity, true);
                                try {
                                    this.activity.pendingTimer.schedule(this.activity.pendingTask, 200);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                                // scanId is the last call, after the follow-up has been scheduled.
                                this.activity.service.scanId(row, column);
                            }
                        } catch (Exception e3) {
                            // Any exception in this path is logged and the broadcast is dropped.
                            e3.printStackTrace();
                        }
                    }
                }
                // Compares the device's scan answer with the pair stored on the dog by SCAN_ID and
                // decides between changing at once, reporting no free slot, or offering
                // alternatives.
                if ("com.zenvera.btle.action.SCAN_ID_RESULT".equals(intent.getAction())) {
                    final int row = intent.getIntExtra("result_ch", -1);
                    final int column = intent.getIntExtra("result_slot", -1);
                    if (!(row == -1 || column == -1 || this.activity.dogs.devices == null || this.activity.dogs.devices.size() == 0)) {
                        // rate and state are the dog's current typeIndex and trackingType; they
                        // pass on to requestSlotChange and appear in the recommendation title.
                        final int rate = this.activity.dogs.devices.get(this.activity.currentDog).typeIndex;
                        final int state = this.activity.dogs.devices.get(this.activity.currentDog).trackingType;
                        final PairKey stats = this.activity.dogs.devices.get(this.activity.currentDog).stats;
                        boolean isAvailable = false;
                        // The requested slot counts as free only when the scan returns exactly the
                        // stored pair. Stored 3-5 with result 3-5 goes straight to
                        // requestSlotChange; a 0 in either part means no free slot; any other
                        // pair, such as 4-2, opens the recommendation list.
                        if (stats.row == row && stats.column == column) {
                            isAvailable = true;
                        }
                        if (isAvailable) {
                            DogEditActivity.dismissDialog(this.activity);
                            DogEditActivity.requestSlotChange(this.activity, rate, state, row, column);
                        } else if (row == 0 || column == 0) {
                            DogEditActivity.dismissDialog(this.activity);
                            AppUtils.showDialogWithNegativeAndCancel(this.activity, R.string.channel_dialog_title, R.string.non_exist_available_slot, R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Receiver.this.activity.timeoutTimer != null) {
                                        Receiver.this.activity.timeoutTimer.cancel();
                                        Receiver.this.activity.timeoutTimer = null;
                                    }
                                    DogEditActivity.setWaiting(Receiver.this.activity, false);
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    if (Receiver.this.activity.timeoutTimer != null) {
                                        Receiver.this.activity.timeoutTimer.cancel();
                                        Receiver.this.activity.timeoutTimer = null;
                                    }
                                    DogEditActivity.setWaiting(Receiver.this.activity, false);
                                }
                            });
                        } else {
                            DogEditActivity.dismissDialog(this.activity);
                            // Three entries in click order: use the scanned pair, keep the
                            // requested pair from stats.getKey(), or cancel.
                            CharSequence[] msgs = {String.format(Receiver.this.activity.getString(R.string.slot_recommand_msg_1), new Object[]{row + "-" + column}), String.format(Receiver.this.activity.getString(R.string.slot_recommand_msg_2), new Object[]{stats.getKey()}), Receiver.this.activity.getString(R.string.slot_recommand_msg_3)};
                            ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
                            // The title shows the current rate and state numbers and the requested
                            // pair's key.
                            String title = String.format(this.activity.getResources().getString(R.string.slot_recommand_title), Integer.valueOf(rate), Integer.valueOf(state), stats.getKey());
                            final DogEditActivity dogEditActivity = this.activity;
                            final TitledDialogBuilder titledDialogBuilder = new TitledDialogBuilder(themedContext);
                            titledDialogBuilder.setTitleLayout(R.layout.dialog_title);
                            titledDialogBuilder.titleView.setText(title);
                            titledDialogBuilder.setItems(msgs, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Options 0 and 1 both go through requestSlotChange, which
                                    // repeats the connection check and cancels any earlier pending
                                    // timer.
                                    switch (which) {
                                        case 0:
                                            DogEditActivity.requestSlotChange(dogEditActivity, rate, state, row, column);
                                            return;
                                        case 1:
                                            // Option 1 asks for the originally requested pair even
                                            // though the scan returned a different one.
                                            DogEditActivity.requestSlotChange(dogEditActivity, rate, state, stats.row, stats.column);
                                            return;
                                        // Cancel mirrors the no-slot alert: stop the timeout and
                                        // leave the waiting state.
                                        case 2:
                                            if (dogEditActivity.timeoutTimer != null) {
                                                dogEditActivity.timeoutTimer.cancel();
                                                dogEditActivity.timeoutTimer = null;
                                            }
                                            DogEditActivity.setWaiting(dogEditActivity, false);
                                            return;
                                        default:
                                            return;
                                    }
                                }
                            });
                            // Runs whenever this list dialog is dismissed, cancelling the timeout
                            // and clearing the waiting state.
                            titledDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (dogEditActivity.timeoutTimer != null) {
                                        dogEditActivity.timeoutTimer.cancel();
                                        dogEditActivity.timeoutTimer = null;
                                    }
                                    DogEditActivity.setWaiting(dogEditActivity, false);
                                }
                            });
                            final AlertDialog dialog = titledDialogBuilder.create();
                            // Same divider and negative-button styling as the progress dialog,
                            // applied once the dialog exists.
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    int dividerId = DialogResources.getResourceId(dialog, "titleDivider", "id", "android");
                                    View divider = DialogViews.findDialogView(dialog, dividerId);
                                    divider.setBackgroundColor(Receiver.this.activity.getColor(R.color.marker_text));
                                    Button negativeButton = dialog.getButton(-2);
                                    negativeButton.setTextColor(Receiver.this.activity.getColor(R.color.marker_text));
                                    negativeButton.setBackgroundColor(Color.WHITE);
                                }
                            });
                            dialog.show();
                        }
                    }
                }
                // Reports a finished slot change, syncs the ID list to the new pair and clears the
                // waiting and pending flags.
                if ("com.zenvera.btle.action.SLOT_CHANGE_COMPLETE".equals(intent.getAction())) {
                    final int id = intent.getIntExtra("channel", -1);
                    final int slot = intent.getIntExtra("slot", -1);
                    final int dogId = intent.getIntExtra("dogId", -1);
                    // A Handler on the main looper gives the 200 ms delay and runs the block on
                    // the UI thread, so no runOnUiThread is needed here.
                    new Handler(this.activity.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The completion message shows the new channel and slot as plain
                            // numbers.
                            String message = String.format(Receiver.this.activity.getResources().getString(R.string.slot_change_complete_msg), new Object[]{Integer.valueOf(id), Integer.valueOf(slot)});
                            String title = Receiver.this.activity.getString(R.string.alert);
                            String positive = Receiver.this.activity.getString(R.string.dialog_ok);
                            ContextThemeWrapper themedContext = new ContextThemeWrapper(Receiver.this.activity, android.R.style.Theme_Holo_Light_Dialog);
                            final AlertDialog dialog = new TitledDialogBuilder(themedContext, title, message).setNegativeButton(positive, new NoOpClickListener()).create();
                            dialog.setOnShowListener(new DialogThemeOneButtonListener(dialog, Receiver.this.activity));
                            dialog.show();
                            if (Receiver.this.activity.timeoutTimer != null) {
                                Receiver.this.activity.timeoutTimer.cancel();
                                Receiver.this.activity.timeoutTimer = null;
                            }
                            DogEditActivity.setWaiting(Receiver.this.activity, false);
                            // The ID list fragment is pointed at the new channel and slot and
                            // reloads its entries.
                            IdListFragment idFragment = Receiver.this.activity.editFragment.idFragment;
                            idFragment.channel = id;
                            idFragment.slot = slot;
                            idFragment.loadEntries();
                            SelectableAdapter slotAdapter = idFragment.adapter;
                            // checkedStates is rebuilt with the size of the reloaded entries, so
                            // it matches the new item list one to one.
                            slotAdapter.checkedStates = new boolean[(slotAdapter.items = idFragment.entries).size()];
                            slotAdapter.selectedItem.row = id;
                            slotAdapter.selectedItem = new PairKey(id, slot);
                            slotAdapter.notifyDataSetChanged();
                            // Lets other screens pick up the dog's new channel and slot.
                            Intent intent = new Intent("com.zenvera.btle.action.SLOT_CHANGE_UPDATE");
                            intent.putExtra("channel", id);
                            intent.putExtra("slot", slot);
                            Receiver.this.activity.sendBroadcast(intent);
                            // If a share fragment is on top of the back stack it is removed and
                            // popped, like backing out of it in onBackPressed but without
                            // restarting sharing.
                            int position = Receiver.this.activity.fragmentManager.getBackStackEntryCount();
                            if (position != 0) {
                                String tag = Receiver.this.activity.fragmentManager.getBackStackEntryAt(position - 1).getName();
                                if (tag.equalsIgnoreCase("share")) {
                                    Receiver.this.activity.fragmentManager.beginTransaction().remove(Receiver.this.activity.fragmentManager.findFragmentByTag(tag)).commit();
                                    Receiver.this.activity.fragmentManager.popBackStack();
                                }
                            }
                            DogEditActivity.dismissDialog(Receiver.this.activity);
                            // Clears the global send-pending flag and, when the dog is still in
                            // the map, its slotChangePending flag; a failure there is only logged.
                            TrackingController.sendPending = false;
                            if (Receiver.this.activity.dogs.devices != null && Receiver.this.activity.dogs.devices.size() != 0) {
                                try {
                                    Receiver.this.activity.dogs.devices.get(dogId).slotChangePending = false;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 200);
                }
                // Sends a new reporting rate for a dog and, if the collar turns out to be pairing,
                // restores the fragment's previous rate.
                if ("com.zenvera.btle.action.SEND_CHANGE_RATE".equals(intent.getAction())) {
                    final int selectedDogId = intent.getIntExtra("targetdogId", -1);
                    final int rate = intent.getIntExtra("gpsRate", -1);
                    final int beforeRate = intent.getIntExtra("beforeRate", -1);
                    // Both the dog id and the new rate must be present; beforeRate may still be
                    // -1.
                    if (!(selectedDogId == -1 || rate == -1)) {
                        if (this.activity.service == null || BTConnectionService.connectionState != 2) {
                            AppUtils.showDialogWithNegativeButton(this.activity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                        } else {
                            if (this.activity.pendingTimer != null) {
                                this.activity.pendingTimer.cancel();
                                this.activity.pendingTimer = null;
                                DogEditActivity.collarPairingMode = false;
                            }
                            this.activity.pendingTimer = new Timer();
                            this.activity.pendingTask = new TimerTask() {
                                @Override
                                public void run() {
                                    Receiver.this.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only the collar-pairing case does anything: the
                                            // fragment's rate, its changedRate argument and
                                            // pendingRate all go back to beforeRate. Without
                                            // pairing mode the new rate is kept as the fragment
                                            // already holds it.
                                            if (DogEditActivity.collarPairingMode) {
                                                AppUtils.showDialogWithNegativeButton(Receiver.this.activity, R.string.collar_pairing_title, R.string.collar_pairing_msg, R.string.dialog_ok);
                                                DogEditActivity.collarPairingMode = false;
                                                DogEditFragment fragment = Receiver.this.activity.editFragment;
                                                fragment.rate = beforeRate;
                                                fragment.arguments.putInt("changedRate", beforeRate);
                                                fragment.pendingRate = beforeRate;
                                            }
                                        }
                                    });
                                }
                            };
                            // The rate goes out before the 200 ms check is scheduled.
                            this.activity.service.sendRate(selectedDogId, rate);
                            try {
                                this.activity.pendingTimer.schedule(this.activity.pendingTask, 200);
                            } catch (Exception e22) {
                                e22.printStackTrace();
                            }
                        }
                    }
                }
                // Switches rescue on or off for a dog by writing a raw command to the device
                // characteristic.
                if ("com.zenvera.btle.action.SEND_RESCUE".equals(intent.getAction())) {
                    final int targetdogId = intent.getIntExtra("targetdogId", -1);
                    // targetRescue defaults to false, which sends the off value.
                    final boolean targetrescue = intent.getBooleanExtra("targetRescue", false);
                    if (targetdogId != -1) {
                        if (this.activity.service == null || BTConnectionService.connectionState != 2) {
                            AppUtils.showDialogWithNegativeButton(this.activity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                        } else {
                            if (this.activity.pendingTimer != null) {
                                this.activity.pendingTimer.cancel();
                                this.activity.pendingTimer = null;
                                DogEditActivity.collarPairingMode = false;
                            }
                            this.activity.pendingTimer = new Timer();
                            this.activity.pendingTask = new TimerTask() {
                                @Override
                                public void run() {
                                    Receiver.this.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (DogEditActivity.collarPairingMode) {
                                                AppUtils.showDialogWithNegativeButton(Receiver.this.activity, R.string.collar_pairing_title, R.string.collar_pairing_msg, R.string.dialog_ok);
                                                DogEditActivity.collarPairingMode = false;
                                            }
                                        }
                                    });
                                }
                            };
                            BTConnectionService connection = Receiver.this.activity.service;
                            // Rescue command: opcode 21, dog id (high byte, low byte), on/off flag
                            byte[] idBytes = {(byte) (targetdogId >> 8), (byte) (targetdogId & 0xff)};
                            // For dog id 300 with rescue on the command is 21, 1, 44, 1, since 300
                            // is 1 in the high byte and 44 in the low byte; only the low 16 bits
                            // of the id are sent.
                            byte[] command = targetrescue ? new byte[]{21, idBytes[0], idBytes[1], 1} : new byte[]{21, idBytes[0], idBytes[1], 0};
                            // If the GATT connection, service or characteristic is missing nothing
                            // is written, yet the 200 ms follow-up below is still scheduled.
                            BluetoothGatt gatt = BTConnectionService.connectedGatt;
                            if (gatt != null) {
                                BluetoothGattService gattService = gatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));
                                if (gattService != null) {
                                    BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb"));
                                    if (characteristic != null) {
                                        characteristic.setValue(command);
                                        // The service decides whether to write now or queue the
                                        // characteristic behind other pending writes.
                                        connection.sendOrQueue(characteristic);
                                    }
                                }
                            }
                            try {
                                this.activity.pendingTimer.schedule(this.activity.pendingTask, 200);
                            } catch (Exception e222) {
                                e222.printStackTrace();
                            }
                        }
                    }
                }
                // Ends a share session: the session counter goes back to 0 and the progress dialog
                // and its dots stop.
                if ("com.zenvera.btle.action.SHARE_CANCEL".equals(intent.getAction())) {
                    this.activity.dogs.sessionCount = 0;
                    this.activity.dialog.dismiss();
                    this.activity.stopAnimations();
                }
                // Renames a dog, going through the device when it is the selected dog and straight
                // to local storage otherwise.
                if ("com.zenvera.btle.action.SAVE_NAME".equals(intent.getAction())) {
                    final String dogName = intent.getStringExtra("name");
                    final int intExtra = intent.getIntExtra("dogId", -1);
                    // An empty name only raises the alert; any other length is accepted here,
                    // unlike onClick, which needs at least 3 characters.
                    if (dogName.length() < 1) {
                        AppUtils.showDialogWithNegativeButton(this.activity, R.string.alert, R.string.edit_alert_name, R.string.dialog_ok);
                        return;
                    }
                    DogMarkerTracker selectedDevice = this.activity.dogs.selectedDevice;
                    // Only the dog currently selected on the device is renamed over Bluetooth; any
                    // other dog is renamed locally straight away.
                    if (selectedDevice != null && intExtra == selectedDevice.dogId) {
                        if (this.activity.service != null && BTConnectionService.connectionState == 2) {
                            if (this.activity.pendingTimer != null) {
                                this.activity.pendingTimer.cancel();
                                this.activity.pendingTimer = null;
                                DogEditActivity.collarPairingMode = false;
                            }
                            this.activity.pendingTimer = new Timer();
                            this.activity.pendingTask = new TimerTask() {
                                @Override
                                public void run() {
                                    Receiver.this.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Collar pairing cancels the rename: alert, clear the
                                            // flag, and keep the old name locally.
                                            if (DogEditActivity.collarPairingMode) {
                                                AppUtils.showDialogWithNegativeButton(Receiver.this.activity, R.string.collar_pairing_title, R.string.collar_pairing_msg, R.string.dialog_ok);
                                                DogEditActivity.collarPairingMode = false;
                                                return;
                                            }
                                            // The new label is applied to the selected tracker
                                            // before saveDogName writes the database and leaves
                                            // the screen.
                                            DogMarkerTracker selected = Receiver.this.activity.dogs.selectedDevice;
                                            selected.label = dogName;
                                            selected.refreshMarkerView();
                                            DogEditActivity.saveDogName(Receiver.this.activity, intExtra, dogName);
                                        }
                                    });
                                }
                            };
                            // The name is sent to the device before the 200 ms check is scheduled.
                            Receiver.this.activity.service.sendDogName(intExtra, dogName);
                            try {
                                this.activity.pendingTimer.schedule(this.activity.pendingTask, 200);
                            } catch (Exception e2222) {
                                e2222.printStackTrace();
                            }
                        } else {
                            // A disconnected or unbound service leaves the name unchanged and
                            // shows the disconnect alert.
                            AppUtils.showDialogWithNegativeButton(this.activity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                        }
                    } else {
                        // Non-selected dogs are saved without any device round trip; saveDogName
                        // then refreshes the adapters and leaves.
                        this.activity.dogs.devices.get(intExtra).refreshMarkerView();
                        DogEditActivity.saveDogName(this.activity, intExtra, dogName);
                    }
                }
                // Assigns a color to a dog in both tables and in memory, then updates the edit
                // fragment's preview and notifies other screens.
                if ("com.zenvera.btle.action.SAVE_COLOR".equals(intent.getAction())) {
                    // current is the list position used for the fragment's preview tint and
                    // colorKey the color assigned to the dog; both index
                    // TrackingController.deviceColors.
                    int current = intent.getIntExtra("current", -1);
                    int colorkey = intent.getIntExtra("colorKey", -1);
                    int dogId = intent.getIntExtra("dogId", -1);
                    ArrayList<StyleConfig> colors = TrackingController.deviceColors;
                    // The chosen color is marked enabled before any database write, so it stays
                    // marked even if the writes below fail.
                    colors.get(colorkey).enabled = true;
                    try {
                        ContentValues values = new ContentValues();
                        values.put("colorCode", colorkey);
                        // The colorCode column is written in both DOG and HUNTING_DOG for this
                        // dogId; a dog missing from a table just updates no rows there.
                        this.activity.db.database.update("DOG", values, "dogId=?", new String[]{String.valueOf(dogId)});
                        ContentValues huntingValues = new ContentValues();
                        huntingValues.put("colorCode", colorkey);
                        this.activity.db.database.update("HUNTING_DOG", huntingValues, "dogId=?", new String[]{String.valueOf(dogId)});
                        DogMarkerTracker selectedDevice = this.activity.dogs.selectedDevice;
                        // The selected tracker is updated separately, because it is compared by
                        // dogId rather than taken from the devices map.
                        if (selectedDevice != null && dogId == selectedDevice.dogId) {
                            selectedDevice.deviceIndex = colorkey;
                            selectedDevice.markerType = colors.get(colorkey);
                            this.activity.dogs.selectedDevice.refreshMarkerView();
                            this.activity.dogs.selectedDevice.setTrailWidth(colors.get(colorkey).color);
                        }
                        // The same color index and style go onto the tracker in the devices map,
                        // followed by a marker and trail refresh.
                        this.activity.dogs.devices.get(dogId).deviceIndex = colorkey;
                        this.activity.dogs.devices.get(dogId).markerType = colors.get(colorkey);
                        this.activity.dogs.devices.get(dogId).refreshMarkerView();
                        this.activity.dogs.devices.get(dogId).setTrailWidth(colors.get(colorkey).color);
                    } catch (Exception e3) {
                        // A failed write or a missing tracker is only logged; the fragment and
                        // broadcast updates below still run.
                        e3.printStackTrace();
                    }
                    DogEditFragment fragment = this.activity.editFragment;
                    // The fragment's position, preview tint and arguments follow the chosen color
                    // so it shows the new choice and onClick saves it.
                    fragment.position = current;
                    fragment.profileImage.setColorFilter(TrackingController.deviceColors.get(current).color, PorterDuff.Mode.SRC_IN);
                    this.activity.editFragment.getArguments().putInt("currentPosition", current);
                    this.activity.editFragment.getArguments().putInt("changedColor", colorkey);
                    // refreshDog pushes the changed tracker into the adapters and sends
                    // UPDATE_DOG_LIST before the color-changed broadcast.
                    this.activity.refreshDog(dogId);
                    Intent sendColorChanged = new Intent("com.zenvera.btle.action.SEND_COLOR_CHANGED");
                    sendColorChanged.putExtra("dogId", dogId);
                    sendColorChanged.putExtra("colorkey", colorkey);
                    this.activity.sendBroadcast(sendColorChanged);
                }
            }
        }

    }

    /**
     * Binds the service, registers the receiver for every action handled above, builds the
     * progress dialog and adds the edit fragment; any failure while setting up the dialog or
     * fragment finishes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this activity's simple class name in the shared TrackingController.label.
        TrackingController.label = getClass().getSimpleName();
        setContentView(R.layout.ac_edit);
        Intent bindIntent = new Intent(this, BTConnectionService.class);
        // bound takes the bindService result, so onDestroy unbinds even if the connection never
        // completes.
        if (!this.bound) {
            this.bound = bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        this.sensorListener = ProximityController.create(this, getWindow());
        this.prefs3 = PreferenceManager.getDefaultSharedPreferences(this);
        // Both are shared instances, so edits made here are seen by every screen that uses them.
        this.dogs = TrackingController.getInstance(this);
        this.db = DogDatabase.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvera.btle.action.COLLAR_PAIRING_MODE");
        intentFilter.addAction("com.zenvera.btle.action.BT_DISCONNECTED");
        intentFilter.addAction("com.zenvera.btle.action.BT_PAIRING");
        intentFilter.addAction("com.zenvera.btle.action.SEND_DELETEDOG");
        intentFilter.addAction("com.zenvera.btle.action.SCAN_ID");
        // ActionFilterUtils adds several actions in one call; together with the single adds this
        // filter covers each action the receiver checks, plus RATE_CHANGE_COMPLETE.
        ActionFilterUtils.addActions(intentFilter, "com.zenvera.btle.action.SCAN_ID_RESULT", "com.zenvera.btle.action.SEND_CHANGE_RATE", "com.zenvera.btle.action.RATE_CHANGE_COMPLETE", "com.zenvera.btle.action.MOVE_TO_LIST_ACTIVITY");
        ActionFilterUtils.addActions(intentFilter, "com.zenvera.btle.action.SLOT_CHANGE_COMPLETE", "com.zenvera.btle.action.SHARE_CANCEL", "com.zenvera.btle.action.SAVE_NAME", "com.zenvera.btle.action.SAVE_COLOR");
        intentFilter.addAction("com.zenvera.btle.action.SEND_RESCUE");
        this.receiverRegistered = true;
        // Registered as not exported, so these actions reach the receiver only from within the app
        // and the system.
        registerReceiver(this.receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        // A fresh timeout task is prepared while its timer starts out null.
        this.timeoutTask = new DogEditTimeoutTask(this);
        this.timeoutTimer = null;
        try {
            createDialog();
            Intent intent = getIntent();
            // Defaults to 0 when the extra is missing.
            currentDog = intent.getIntExtra("currentDog", 0);
            this.currentPosition = intent.getIntExtra("currentPosition", 0);
            DogMarkerTracker dogmarker = this.dogs.devices.get(currentDog);
            DogEditFragment allEditFragment = new DogEditFragment();
            this.editFragment = allEditFragment;
            Bundle b = new Bundle();
            b.putInt("currentDog", currentDog);
            // The fragment's currentPosition argument is the dog's markerType.width, not the
            // intent's currentPosition; SAVE_COLOR later overwrites it with the chosen list
            // position.
            b.putInt("currentPosition", dogmarker.markerType.width);
            this.editFragment.setArguments(b);
            this.fragmentManager = getSupportFragmentManager();
            // The tag and back-stack name "Edit" let onBackPressed recognise this entry; its
            // comparison ignores case.
            this.fragmentManager.beginTransaction().replace(R.id.fr_content, this.editFragment, "Edit").addToBackStack("Edit").commit();
        } catch (Exception e2) {
            // Any failure here, such as no tracker for currentDog, ends the activity.
            e2.printStackTrace();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // The timeout and pending timers are cancelled before the receiver and the service go
        // away, so that no pending callback reaches a destroyed screen.
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer = null;
        }
        if (this.pendingTimer != null) {
            this.pendingTimer.cancel();
            this.pendingTimer = null;
            collarPairingMode = false;
        }
        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            unregisterReceiver(this.receiver);
        }
        // bound is set from the bind result and again in onServiceConnected, so a bind is
        // unbound here even before the connection completes.
        if (this.bound) {
            unbindService(this.serviceConnection);
            this.bound = false;
        }
        super.onDestroy();
    }

    /**
     * Does nothing while busy. Otherwise an empty back stack or the edit entry returns to
     * DogInfoActivity, and any other top entry is removed and popped.
     */
    @Override
    public void onBackPressed() {
        if (!this.busy) {
            int n = fragmentManager.getBackStackEntryCount();
            // With an empty stack DogInfoActivity is started with the current position before the
            // default back handling finishes this activity.
            if (n == 0) {
                Intent intent = new Intent(this, DogInfoActivity.class);
                intent.putExtra("position", currentPosition);
                intent.addFlags(603979776);
                startActivity(intent);
                super.onBackPressed();
            } else {
                String tag = fragmentManager.getBackStackEntryAt(n - 1).getName();
                // The color picker is removed explicitly before popping, so the fragment is gone
                // even if the pop is deferred.
                if (tag.equalsIgnoreCase("color")) {
                    fragmentManager.beginTransaction().remove(fragmentManager.findFragmentByTag(tag)).commit();
                    fragmentManager.popBackStack();
                } else if (tag.equalsIgnoreCase("edit")) {
                    Intent intent2 = new Intent(this, DogInfoActivity.class);
                    intent2.putExtra("position", currentPosition);
                    intent2.setFlags(603979776);
                    startActivity(intent2);
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else if (tag.equalsIgnoreCase("share")) {
                    fragmentManager.beginTransaction().remove(fragmentManager.findFragmentByTag(tag)).commit();
                    fragmentManager.popBackStack();
                    dogs.sessionCount = 0;
                    if (service != null && BTConnectionService.connectionState == 2) {
                        service.startShare();
                    } else {
                        AppUtils.showDialogWithNegativeButton(this, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                } else {
                    fragmentManager.beginTransaction().remove(fragmentManager.findFragmentByTag(tag)).commit();
                    fragmentManager.popBackStack();
                }
            }
        }
    }

    /**
     * Saves name and color from the edit fragment's arguments, sends the name to the device for
     * the selected dog and returns to DogInfoActivity.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_edit) {
            Bundle data = this.editFragment.getArguments();
            String name = data.getString("changedName");
            int colorKey = data.getInt("changedColor");
            int dogId = data.getInt("currentDog");
            // Names need at least 3 characters: "Rex" is saved, while "Bo" only gets the name
            // alert.
            if (name.length() > 2) {
                DogMarkerTracker selectedDevice = this.dogs.selectedDevice;
                // Only the selected dog's name is sent to the device; other dogs are stored
                // locally only.
                if (selectedDevice != null && dogId == selectedDevice.dogId) {
                    selectedDevice.label = name;
                    // A disconnected service only shows the alert; the name and color are still
                    // saved locally below.
                    if (this.service != null && BTConnectionService.connectionState == 2) {
                        this.service.sendDogName(dogId, name);
                    } else {
                        AppUtils.showDialogWithNegativeButton(this, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                }
                // Both tables and the tracker are updated in one try block; a failure is logged
                // and the rest of the save still runs.
                try {
                    this.db.updateNameAndColor(dogId, name, colorKey);
                    this.db.updateHuntingNameAndColor(dogId, name, colorKey);
                    this.dogs.devices.get(dogId).deviceIndex = colorKey;
                    this.dogs.devices.get(dogId).markerType = TrackingController.deviceColors.get(colorKey);
                    this.dogs.devices.get(dogId).label = name;
                    this.dogs.devices.get(dogId).refreshMarkerView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // refreshDog and the color-changed broadcast run even if the database step failed.
                refreshDog(dogId);
                Intent intent = new Intent("com.zenvera.btle.action.SEND_COLOR_CHANGED");
                intent.putExtra("dogId", dogId);
                intent.putExtra("colorkey", colorKey);
                sendBroadcast(intent);
                // Returns to DogInfoActivity at the current position and closes this screen.
                Intent inBti = new Intent(this, DogInfoActivity.class);
                inBti.putExtra("position", currentPosition);
                inBti.setFlags(604012544);
                startActivity(inBti);
                finish();
                return;
            }
            AppUtils.showDialogWithNegativeButton(this, R.string.alert, R.string.edit_alert_name, R.string.dialog_ok);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the back key. Under the Cat_Phone preference it finishes at once with the
        // slide animation, bypassing the busy and back-stack checks in onBackPressed; otherwise
        // those checks apply.
        if (keyCode == 4) {
            if (this.prefs3.getBoolean("Cat_Phone", false)) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                super.onBackPressed();
            } else {
                onBackPressed();
            }
            return true;
        } else if (this.prefs3.getBoolean("Cat_Phone", false) && this.prefs3.getBoolean("ptt", true) && (keyCode == 288 || keyCode == 294)) {
            Log.i("XXX", "Long press PTT DOWN");
            Intent pttIntent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
            pttIntent.putExtra("action", true);
            sendBroadcast(pttIntent);
            finish();
        }
        // Apart from back, the event is passed on to the superclass, even after it has been handled above.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        // The proximitySensor preference is read on each resume, so a changed setting takes effect
        // the next time the screen comes back.
        if (this.prefs3.getBoolean("proximitySensor", false)) {
            if (this.sensorListener != null) {
                this.sensorListener.start(0);
            }
        } else if (this.sensorListener != null) {
            this.sensorListener.sensorManager.unregisterListener(this.sensorListener);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // The listener is always unregistered while paused, whatever the preference says; onResume
        // decides again whether to start it.
        if (this.sensorListener != null) {
            this.sensorListener.sensorManager.unregisterListener(this.sensorListener);
        }
        super.onPause();
    }
}
