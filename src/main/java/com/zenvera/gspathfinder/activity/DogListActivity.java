/*
 * Shows the dogs held by the shared TrackingController and sends a dog record to, or asks to
 * receive one from, a collar through a GATT characteristic of the bound BTConnectionService.
 * onCreate binds the service, registers a receiver for the share and reorder broadcast actions,
 * and builds the toolbar, bottom sheet, list and the ID-change and share dialogs. Send and receive
 * each write a command packet, then schedule a 200 ms Timer task that posts to the UI thread and
 * shows a progress dialog, or a collar-pairing alert when collarPairing is true. Back, the cancel
 * menu item, the dialog listeners and resetSelection all unwind the same flags (selectMode,
 * shareInProgress, receiving), and waiting blocks back handling while a step is pending.
 */
package com.zenvera.gspathfinder.activity;

import app.db.DogDatabase;
import app.dialog.AppUtils;
import app.dialog.DialogResources;
import app.dialog.DialogViews;
import app.dialog.DividerItemDecoration;
import app.adapter.DogInfoPagerAdapter;
import app.adapter.DogListAdapter;
import app.adapter.SheetMenuAdapter;
import app.drag.DogListHost;
import app.drag.DogListTouchCallback;
import app.model.DogMarkerTracker;
import app.model.LabelInfo;
import app.model.PairKey;
import app.map2.ProximityController;
import app.map2.TrackingController;
import app.ui.DisconnectDialogClickListener;
import app.ui.DogListBackClickListener;
import app.ui.DogListDialogDismisser;
import app.ui.DogListDialogStyler;
import app.ui.DogListDialogStylerBasic;
import app.ui.DogListDialogStylerHidden;
import app.ui.DogListTimerTask;
import app.ui.KeyguardBaseActivity;
import app.list.TitledDialogBuilder;
import androidx.appcompat.view.ContextThemeWrapper;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DogListActivity extends KeyguardBaseActivity implements RecyclerView.OnItemTouchListener, DogListHost
{
    /**
     * Null until onServiceConnected runs; every call on it in this activity sits behind a
     * btService != null check together with connection state 2.
     */
    public BTConnectionService btService = null;
    /**
     * Lets onDestroy call unbindService only after a bind that returned true.
     */
    public boolean serviceBound = false;
    public DogDatabase connectionHelper;
    public TrackingController appState;
    public ProximityController proximityHelper = null;
    /**
     * Default shared preferences, read for the "proximitySensor", "hunter", "Cat_Phone" and "ptt"
     * keys.
     */
    public SharedPreferences prefs5;

    public RecyclerView pairedDogList;
    public LinearLayoutManager pairedLayoutManager;
    public TextView bluetoothInfoButton;
    public LinearLayout notRegisteredLayout;
    public TextView notRegisteredText;
    public ItemTouchHelper itemTouchHelper;

    public BottomSheetDialog bottomSheetDialog;
    public View bottomSheetView;
    public SheetMenuAdapter bottomSheetAdapter;
    public RecyclerView bottomSheetList;

    public Toolbar toolbar;
    public MenuItem cancelMenuItem;
    public MenuItem shareMenuItem;

    /**
     * True while the list shows selectable rows for picking a dog to send; each change is copied
     * into doglistAdapter.selectionMode before a refresh.
     */
    public boolean selectMode = false;
    /**
     * Set when the receive dialog is shown, and cleared by back handling or resetSelection, which
     * also zero the session count.
     */
    public boolean receiving = false;
    /**
     * -1 skips the slotChangePending reset in the cancel paths; any other value is used as a key
     * into appState.devices.
     */
    public int lastPosition = -1;
    /**
     * True while the ID-change dialog is busy or a receive request awaits its timer; while it
     * holds, onKeyDown consumes the back key and onBackPressed does nothing.
     */
    public boolean waiting = false;

    /**
     * When true, a back press that reaches the last branch first leaves reorder mode through
     * setReorderMode(false).
     */
    public boolean reordering = false;

    public TitledDialogBuilder dialogBuilder;

    public Timer pollTimer;
    public TimerTask pollTask;
    public AlertDialog idChangeDialog;
    public TitledDialogBuilder idChangeDialogBuilder;
    public TitledDialogBuilder shareDialogBuilder;
    public AlertDialog shareDialog;
    /**
     * One-shot timer for the 200 ms delay after a share command is written; each send or receive
     * cancels the old one before making a new one, and onDestroy cancels it.
     */
    public Timer shareTimer;
    public TimerTask shareTask;
    /**
     * Read by the share timer tasks: when true they show the collar-pairing alert instead of the
     * share dialog and reset it to false.
     */
    public boolean collarPairing = false;
    /**
     * Set before registerReceiver so that onDestroy unregisters the receiver exactly once.
     */
    public boolean receiverRegistered = false;
    public boolean shareInProgress;

    /**
     * Passes the flag through buttonHandler, which was created with the activity's thread looper,
     * so a caller on any thread gets the dialog update on that thread; the boolean is boxed into
     * msg.obj and unboxed in handleMessage.
     */
    public static void sendWaitingState(DogListActivity activity, boolean waiting) {
        Message msg = activity.buttonHandler.obtainMessage();
        msg.obj = waiting;
        activity.buttonHandler.sendMessage(msg);
    }

    /**
     * Drops dogId from both the devices map and orderedIds, then pushes the reduced map into the
     * list adapter, the ecollar adapter and the status pager in turn, and finally broadcasts
     * UPDATE_DOG_LIST carrying the removed id.
     */
    public static void removeDog(DogListActivity activity, int dogId) {
        activity.appState.devices.remove(Integer.valueOf(dogId));
        activity.appState.orderedIds.remove(Integer.valueOf(dogId));

        // Checked positions are cleared before the data changes, because removing a row shifts the
        // positions they refer to.
        activity.appState.doglistAdapter.getCheckedPositions().clear();
        TrackingController appState = activity.appState;
        appState.doglistAdapter.updateData(appState.devices);

        int position = activity.appState.doglistAdapter.findPosition(dogId);
        DogListAdapter doglist = activity.appState.doglistAdapter;
        doglist.removeItem(position);

        TrackingController appState1 = activity.appState;
        appState1.ecollarAdapter.updateItems(appState1.devices);

        // The ecollar row is removed only when the key is still present (-1 means absent) and
        // sortPending is true; setReorderMode holds sortPending true only during its own resort.
        int ecollarIdx = activity.appState.ecollarAdapter.indexOfKey(dogId);
        if (ecollarIdx != -1 && activity.appState.ecollarAdapter.sortPending)
            activity.appState.ecollarAdapter.removeAt(ecollarIdx);

        DogInfoPagerAdapter statusAdapter = activity.appState.statusAdapter;
        statusAdapter.cachedViews.remove(dogId);
        // The pager index steps back by one and is clamped at zero, so a current position of 0
        // becomes -1 and then 0 again.
        if (--statusAdapter.currentPosition < 0)
            statusAdapter.currentPosition = 0;

        TrackingController appState3 = activity.appState;
        appState3.statusAdapter.setDogs(appState3.devices);
        activity.appState.statusAdapter.refresh();

        Intent broadcastIntent = new Intent("com.zenvera.btle.action.UPDATE_DOG_LIST");
        broadcastIntent.putExtra("dogId", dogId);
        activity.sendBroadcast(broadcastIntent);
    }

    /**
     * Collects every key of deviceStates whose state is 0 and pairs the first one, in the map's
     * iteration order, with majorId. For example, states {3→1, 5→0} give PairKey(majorId, 5); when
     * no state is 0 the result is null.
     */
    public static PairKey findUnusedSlot(DogListActivity activity, int majorId, int minorId)
    {
        Iterator<Integer> iterator = activity.appState.deviceStates.keySet().iterator();
        ArrayList<Integer> availableSlots = new ArrayList<>();

        while(iterator.hasNext())
        {
            int pairId = iterator.next();
            if(activity.appState.deviceStates.get(pairId).intValue() == 0)
            {
                availableSlots.add(pairId);
            }
        }

        PairKey pairKey;
        if(availableSlots.size() == 0)
        {
            pairKey = null;
        }
        else
        {
            pairKey = new PairKey(majorId, availableSlots.get(0));
            availableSlots.clear();
        }

        return pairKey;
    }

    /**
     * Unwinds one level per call. In select mode it ends an active share, or else unchecks rows if
     * any are checked, or else leaves select mode, then copies the flag to the adapter and
     * refreshes. Outside select mode it ends a share or a receive. For example, with rows checked,
     * a first call only unchecks them and a second leaves select mode. Unlike onBackPressed, it
     * never calls cancelShare or shows a toast.
     */
    public static void resetSelection(DogListActivity activity)
    {
        if(activity.selectMode)
        {
            if(activity.shareInProgress)
            {
                activity.appState.sessionCount = 0;
                activity.shareInProgress = false;
                activity.selectMode = false;
                activity.cancelMenuItem.setVisible(false);
                activity.shareMenuItem.setVisible(true);
            }
            else if(activity.appState.doglistAdapter.isAnyChecked())
                activity.appState.doglistAdapter.setAllChecked(false);
            else
            {
                activity.selectMode = false;
                activity.cancelMenuItem.setVisible(false);
                activity.shareMenuItem.setVisible(true);
            }

            TrackingController appState = activity.appState;
            appState.doglistAdapter.selectionMode = activity.selectMode;
            appState.doglistAdapter.refreshItems(appState.devices);
        }
        else if(activity.shareInProgress)
        {
            activity.appState.sessionCount = 0;
            activity.shareInProgress = false;
        }
        else if(activity.receiving)
        {
            activity.receiving = false;
            activity.appState.sessionCount = 0;
        }
    }

    /**
     * Negative button of the share dialog. With checked rows, selectMode stays true here, so the
     * onBackPressed that follows finds nothing checked and leaves select mode; with no checked
     * rows, both flags are already false and onBackPressed goes on to its later branches.
     */
    public DialogInterface.OnClickListener shareCancelListener = (dialogInterface, i) -> {
        cancelMenuItem.setVisible(false);
        shareMenuItem.setVisible(true);

        if(appState.doglistAdapter.isAnyChecked())
            appState.doglistAdapter.setAllChecked(false);
        else
        {
            receiving = false;
            selectMode = false;
            shareMenuItem.setVisible(true);
        }

        appState.doglistAdapter.selectionMode = selectMode;
        appState.doglistAdapter.refreshItems(appState.devices);
        onBackPressed();
        dialogInterface.dismiss();
    };

    /**
     * Stores the target dog in the shared shareSendListener, whose onClick reads it, and then
     * builds a new dialog from the builder. For example, dogName "Rex", minorId 3, trackingType 1
     * and sampleRate 5 give the message "Send Rex (ID : 3-1 Rate :5s)". The dialog is built with
     * cancelable false, so only its two buttons close it.
     */
    public static void showSendDialog(DogListActivity activity, int majorId, int minorId,
                                      int trackingType, int sampleRate, String dogName)
    {
        ShareSendListener listener = activity.shareSendListener;
        listener.idMajor = majorId;
        listener.idMinor = minorId;
        listener.trackingType = trackingType;
        listener.dogName = dogName;

        activity.shareDialogBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_share_content2);
        activity.shareDialogBuilder.setIconResource(R.drawable.dialog_share_send);
        activity.shareDialogBuilder.titleView.setText(activity.getString(R.string.share_dialog_title));
        activity.shareDialogBuilder.messageView.setText(
                "Send " + dogName + " (ID : " + minorId + "-" + trackingType + " Rate :" + sampleRate + "s)");
        activity.shareDialogBuilder.setPositiveButton(R.string.dialog_ok, activity.shareSendListener)
                .setNegativeButton(R.string.cancel, activity.shareCancelListener);
        activity.shareDialogBuilder.setCancelable(false);
        activity.shareDialog = null;
        activity.shareDialog = activity.shareDialogBuilder.create();
        activity.shareDialog.setOnShowListener(new DogListDialogStylerBasic(activity));
        activity.shareDialog.show();
    }

    /**
     * Back handling after the dismiss does nothing while waiting is true.
     */
    public DialogInterface.OnClickListener idChangeCancelListener = (dialogInterface, i) -> {
        idChangeDialog.dismiss();
        onBackPressed();
    };

    /**
     * Each message relabels the ID-change dialog's negative button and sets the dialog's
     * cancelable state to the opposite of the flag. A failure while relabelling is logged, and the
     * cancelable state is still updated.
     */
    public Handler buttonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean waiting = (boolean) msg.obj;
            if(idChangeDialog != null) {
                Button button;
                try {
                    if(waiting) {
                        button = idChangeDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        button.setText("Please Wait");
                        button.setEnabled(false);
                    }
                    else {
                        button = idChangeDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        button.setText(R.string.cancel);
                        button.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(waiting)
                    idChangeDialog.setCancelable(false);
                else
                    idChangeDialog.setCancelable(true);
            }

            // Stored even when the dialog is null, so onShow can set the right label when the
            // dialog is shown later.
            DogListActivity.this.waiting = waiting;
        }
    };

    /**
     * A drag starts only when the callback's movement flags allow dragging the row and the
     * holder's view is a direct child of the attached RecyclerView; ItemTouchHelper checks both.
     */
    @Override
    public void startDragging(RecyclerView.ViewHolder holder) {
        itemTouchHelper.startDrag(holder);
    }

    /**
     * Copies the edit flag to the list adapter, forces a resort of the ecollar adapter by raising
     * sortPending around updateItems and resortIfNeeded, and rebuilds the status pager from
     * re-sorted dogs with its cached views dropped. Drag works only while the ItemTouchHelper is
     * attached, so enabling attaches it to the list and disabling detaches it by passing null.
     */
    public final void setReorderMode(boolean enable) {
        appState.doglistAdapter.editMode = enable;
        DogListAdapter doglist = appState.doglistAdapter;
        doglist.refreshItems(appState.devices);

        appState.ecollarAdapter.sortPending = true;

        // This local name shadows the field but refers to the same TrackingController.
        TrackingController appState = this.appState;
        appState.ecollarAdapter.updateItems(appState.devices);

        appState.ecollarAdapter.resortIfNeeded();
        appState.ecollarAdapter.sortPending = false;

        // isShown is true only for the sort and refresh below and is reset to false afterwards.
        appState.statusAdapter.isShown = true;
        appState.statusAdapter.dogs = appState.statusAdapter.sortDogs(appState.devices);

        if (appState.statusAdapter.cachedViews != null)
            appState.statusAdapter.cachedViews.clear();
        appState.statusAdapter.refresh();

        appState.statusAdapter.isShown = false;

        if (enable) {
            shareMenuItem.setVisible(false);
            itemTouchHelper.attachToRecyclerView(pairedDogList);
        }
        else {
            shareMenuItem.setVisible(true);
            itemTouchHelper.attachToRecyclerView(null);
        }
    }

    /**
     * A single instance serves as the positive button of every share dialog; its fields hold the
     * dog from the most recent showSendDialog call.
     */
    public ShareSendListener shareSendListener = new ShareSendListener();

    public class ShareSendListener implements DialogInterface.OnClickListener {
        public int idMajor;
        public int idMinor;
        public int trackingType;
        public String dogName;

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The click does nothing unless the service is present and the connection state is 2.
            if(btService != null & BTConnectionService.connectionState == 2) {
                // Cancelling the earlier timer discards its pending task, so a stale task cannot
                // replace the dialog this click creates.
                if(shareTimer != null) {
                    shareTimer.cancel();
                    shareTimer = null;

                    collarPairing = false;
                }

                shareTimer = new Timer();
                // Runs once after the write, on the UI thread. When collarPairing is true it shows
                // the pairing alert, unchecks all rows and dismisses the dialog; otherwise, if a
                // dialog exists, it sets shareInProgress and replaces the dialog with the
                // send-progress dialog.
                shareTask = new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(collarPairing) {
                                    AppUtils.showDialogWithNegativeButton(DogListActivity.this, R.string.collar_pairing_title, R.string.collar_pairing_msg, R.string.dialog_ok);
                                    collarPairing = false;
                                    appState.doglistAdapter.setAllChecked(false);
                                    appState.doglistAdapter.refreshItems(appState.devices);
                                    if(shareDialog != null)
                                        shareDialog.dismiss();
                                }
                                else if(shareDialog != null) {
                                    shareInProgress = true;

                                    shareDialogBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_share_content2);
                                    shareDialogBuilder.setIconResource(R.drawable.dialog_share_send);
                                    shareDialogBuilder.setTitleAndMessage(R.string.share_dialog_title, R.string.share_dialog_msg_send);
                                    shareDialog = null;

                                    shareDialog = shareDialogBuilder.create();
                                    shareDialog.setOnShowListener(new DogListDialogStyler(DogListActivity.this));
                                    shareDialog.show();
                                }
                            }
                        });
                    }
                };

                // Send packet: command 0x21, dog id (2 bytes), ID byte, name padded to 14 bytes
                String name = dogName;
                // Big-endian split of the low 16 bits, for example 0x0123 gives {0x01, 0x23}.
                byte[] idBytes = {(byte) (idMajor >> 8), (byte) (idMajor & 0xff)};
                ArrayList<Byte> packet = new ArrayList<>();
                packet.add((byte) 33);
                // idMinor takes the bits above the low five and trackingType the low five, for
                // example 3 << 5 | 2 = 98 (0x62); the cast to byte keeps only the low 8 bits, so
                // only minor values 0 to 7 survive.
                int idByte = idMinor << 5 | trackingType;
                // A name longer than 14 bytes is cut to 13 characters, then whole characters are
                // dropped until its UTF-8 form fits 14 bytes.
                if(name.getBytes().length > 14)
                    name = name.substring(0, Math.min(13, name.length()));
                // For example, a name of 13 two-byte characters is 26 bytes, so one code point is
                // dropped per pass until 7 characters (14 bytes) remain.
                while (name.getBytes(Charset.forName("UTF-8")).length > 14)
                    name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
                for(int j = 0; j < 2; j++)
                    packet.add(idBytes[j]);
                packet.add((byte) idByte);
                // The name field is zero-filled, so a 5-byte name is followed by 9 zero bytes; the
                // packet is always 1 + 2 + 1 + 14 = 18 bytes.
                byte[] nameBytes = new byte[14];
                Arrays.fill(nameBytes, (byte) 0);
                byte[] encodedName = name.getBytes(Charset.forName("UTF-8"));
                for(int j = 0; j < encodedName.length && j < nameBytes.length; j++)
                    nameBytes[j] = encodedName[j];
                for(int j = 0; j < 14; j++)
                    packet.add(nameBytes[j]);
                byte[] data = new byte[packet.size()];
                for(int j = 0; j < packet.size(); j++)
                    data[j] = packet.get(j);

                // If the service or the characteristic is missing, nothing is written, but the
                // timer below is still scheduled and still swaps the dialog.
                BluetoothGattService gattService = BTConnectionService.connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));
                if(gattService != null) {
                    BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb"));
                    if(characteristic != null) {
                        characteristic.setValue(data);
                        btService.sendOrQueue(characteristic);
                    }
                }

                try {
                    // An exception from scheduling, such as on a cancelled timer, is caught and
                    // logged.
                    shareTimer.schedule(shareTask, 200);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // Returning false leaves every touch to the RecyclerView's normal handling.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {}

    /**
     * The first row is show, hide or hidden-info depending on the flags; reorder is added only
     * when opened, and cancel always comes last. For example (false, true) gives hide 0, reorder
     * 1, cancel 2, and (true, false) gives show 0, cancel 1.
     */
    public List<LabelInfo> buildBottomSheetItems(boolean closed, boolean opened) {
        ArrayList<LabelInfo> items = new ArrayList<LabelInfo>();

        if(closed)
            items.add(new LabelInfo(this, R.drawable.hide, R.string.doglist_show, 0));
        else {
            if(opened)
                items.add(new LabelInfo(this, R.drawable.hide, R.string.doglist_hide, 0));
            else
                items.add(new LabelInfo(this, R.drawable.hide, R.string.info_hidden_me, 0));
        }

        if(opened) {
            items.add(new LabelInfo(this, R.drawable.re_order, R.string.doglist_re_order, 1));
            items.add(new LabelInfo(this, R.string.cancel, 2));
        }
        else
            items.add(new LabelInfo(this, R.string.cancel, 1));

        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String contentStr;
        // Stores this class's simple name, "DogListActivity", in the shared TrackingController.
        TrackingController.label = this.getClass().getSimpleName();
        // A resource id of 0 sets no window animation style.
        this.getWindow().setWindowAnimations(0);
        this.setContentView(R.layout.ac_doglist3);
        Intent intent = new Intent(this, BTConnectionService.class);

        // serviceBound is set from the bind result and again in onServiceConnected.
        if(!serviceBound)
            serviceBound = this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        appState = TrackingController.getInstance(this);
        connectionHelper = DogDatabase.getInstance(this);
        proximityHelper = ProximityController.create(this, this.getWindow());
        prefs5 = PreferenceManager.getDefaultSharedPreferences(this);

        // Every action the ActionReceiver handles for this screen has to be listed here, or its
        // broadcasts are never delivered to it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvera.btle.action.SLOT_DUPLICATE");
        filter.addAction("com.zenvera.btle.action.SHARE_CANCEL");
        filter.addAction("com.zenvera.btle.action.SHARE_COMPLETE");
        filter.addAction("com.zenvera.btle.action.DOG_LIST_SIZE_UPDATE");
        filter.addAction("com.zenvera.btle.action.SHOW_PREPARE_DIALOG");
        filter.addAction("com.zenvera.btle.action.GO_TO_INFO");
        filter.addAction("com.zenvera.btle.action.SHOW_BOTTOM_SHEET");
        filter.addAction("com.zenvera.btle.action.HIDE_DOG");
        filter.addAction("com.zenvera.btle.action.RE_ORDER");
        filter.addAction("com.zenvera.btle.action.RE_ORDERED");
        filter.addAction("com.zenvera.btle.action.COMPLETE_ORDER");
        filter.addAction("com.zenvera.btle.action.NOT_SHAREING_SEND");
        filter.addAction("com.zenvera.btle.action.SLOT_CHANGE_COMPLETE");
        filter.addAction("com.zenvera.btle.action.SCAN_ID_RESULT");
        filter.addAction("com.zenvera.btle.action.COLLAR_PAIRING_MODE");
        receiverRegistered = true;
        this.registerReceiver(actionReceiver, filter);

        toolbar = (Toolbar)this.findViewById(R.id.toolbar1);
        contentStr = this.getResources().getString(R.string.menu_dogList);
        TextView title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        title.setText(contentStr);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.back_btn);
        toolbar.setNavigationOnClickListener(new DogListBackClickListener(this));

        pollTask = new DogListTimerTask(this);
        bottomSheetDialog = new BottomSheetDialog(this, 0);
        bottomSheetView = this.getLayoutInflater().inflate(R.layout.botton_sheet_layout, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        // With (false, true) the sheet lists hide, reorder and cancel.
        bottomSheetAdapter = new SheetMenuAdapter(this, buildBottomSheetItems(false, true), new DogListDialogDismisser(this));
        bottomSheetList = (RecyclerView)bottomSheetView.findViewById(R.id.recyclerView);
        bottomSheetList.setHasFixedSize(true);
        // The orientation argument 1 is LinearLayoutManager.VERTICAL.
        bottomSheetList.setLayoutManager(new LinearLayoutManager(this, 1, false));
        bottomSheetList.setAdapter(bottomSheetAdapter);
        bottomSheetList.addItemDecoration(new DividerItemDecoration(this, null, true, true));

        notRegisteredLayout = (LinearLayout)this.findViewById(R.id.lin_not_register);
        notRegisteredText = (TextView)this.findViewById(R.id.tv_not_register);
        bluetoothInfoButton = (TextView)this.findViewById(R.id.bluetooth_info_btn);
        bluetoothInfoButton.setOnClickListener(new DisconnectDialogClickListener(this));

        shareInProgress = false;
        selectMode = false;
        GestureListener gestureListener = new GestureListener();
        new GestureDetector(this, gestureListener, null);

        pairedDogList = (RecyclerView)this.findViewById(R.id.rv_dogList_paired);
        pairedLayoutManager = new LinearLayoutManager(this, 1, false);
        pairedLayoutManager.setOrientation(1);
        // The list adapter lives in the shared TrackingController, so it is pointed at this
        // activity and its notifications are switched on before it is attached; onPause and
        // onDestroy switch them off.
        appState.doglistAdapter.activity = this;
        appState.doglistAdapter.notifyChanges = true;
        ((SimpleItemAnimator)pairedDogList.getItemAnimator()).setSupportsChangeAnimations(false);
        pairedDogList.setAdapter(appState.doglistAdapter);

        // The helper is built here but is attached to the list only by setReorderMode(true).
        DogListTouchCallback sorter = new DogListTouchCallback(appState.doglistAdapter);
        itemTouchHelper = new ItemTouchHelper(sorter);

        // The text chosen here is overwritten by the "hunter" branch below; only the visibility
        // set here persists.
        if(appState.doglistAdapter.items.size() == 0) {
            if(BTConnectionService.connectionState == 2)
                notRegisteredText.setText(R.string.not_register_no_collar);
            else
                notRegisteredText.setText(R.string.not_register_bt_disconn);
            notRegisteredLayout.setVisibility(View.VISIBLE);
        }
        else
            notRegisteredLayout.setVisibility(View.GONE);

        pairedDogList.setLayoutManager(pairedLayoutManager);
        pairedDogList.addItemDecoration(new DividerItemDecoration(this, null, true, true));

        // With no stored "hunter" value, the info button is hidden; otherwise it is shown with the
        // other disconnected text.
        String hunterId = prefs5.getString("hunter", null);
        if(hunterId == null) {
            notRegisteredText.setText(R.string.not_register_bt_disconn);
            bluetoothInfoButton.setVisibility(View.GONE);
        }
        else {
            notRegisteredText.setText(R.string.popup_ble_disconnected2);
            bluetoothInfoButton.setVisibility(View.VISIBLE);
        }

        // Both dialog builders use this Holo Light dialog theme wrapper.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);

        idChangeDialogBuilder = new TitledDialogBuilder(themedContext);
        View.inflate(this, R.layout.dialog_channel_content, null);
        idChangeDialogBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_channel_content);
        idChangeDialogBuilder.titleView.setText("ID Change");
        idChangeDialogBuilder.setNegativeButton(R.string.cancel, idChangeCancelListener);

        idChangeDialog = idChangeDialogBuilder.create();
        // Looks up the platform "titleDivider" view by name to tint it and styles the negative
        // button. It also sets the button label from waiting, because buttonHandler may have run
        // before the dialog was shown.
        idChangeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                int res = DialogResources.getResourceId(idChangeDialog, "titleDivider", "id", "android");
                View titleDivider = DialogViews.findDialogView(idChangeDialog, res);
                titleDivider.setBackgroundColor(getColor(R.color.marker_text));
                Button button;
                button = idChangeDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                button.setTextColor(getColor(R.color.marker_text));
                button.setBackgroundColor(Color.WHITE);

                if(waiting) {
                    button.setText("Pleast Wait");
                    button.setEnabled(false);
                }
                else {
                    button.setText(R.string.cancel);
                    button.setEnabled(true);
                }
            }
        });
        idChangeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Both branches run back handling, and only the non-waiting branch also dismisses the
        // dialog; back handling itself does nothing while waiting.
        idChangeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(!waiting) {
                    dialog.dismiss();
                    onBackPressed();
                }
                else
                    onBackPressed();
            }
        });

        // Built once here so that the shareDialog != null checks in the timer tasks and in row
        // taps pass; showSendDialog and the timer tasks later replace it with new dialogs.
        shareDialogBuilder = new TitledDialogBuilder(themedContext);
        shareDialogBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_share_content2);
        shareDialogBuilder.setNegativeButton(R.string.cancel, shareCancelListener).setPositiveButton(R.string.dialog_ok, shareSendListener);

        shareDialog = shareDialogBuilder.create();
        shareDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                int res = DialogResources.getResourceId(shareDialog, "titleDivider", "id", "android");
                View titleDivider = DialogViews.findDialogView(shareDialog, res);
                titleDivider.setBackgroundColor(getColor(R.color.marker_text));

                Button button1 = shareDialog.getButton(android.app.Dialog.BUTTON_NEGATIVE);
                Button button2 = shareDialog.getButton(android.app.Dialog.BUTTON_POSITIVE);

                button1.setTextColor(getColor(R.color.marker_text));
                button1.setBackgroundColor(Color.WHITE);
                button2.setTextColor(getColor(R.color.marker_text));
                button2.setBackgroundColor(Color.WHITE);
            }
        });
        // Unlike shareCancelListener this keeps the checked rows, and leaves select mode only when
        // none are checked, before running back handling.
        shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelMenuItem.setVisible(false);
                shareMenuItem.setVisible(true);

                if(!appState.doglistAdapter.isAnyChecked()) {
                    selectMode = false;
                    shareMenuItem.setVisible(true);
                }

                appState.doglistAdapter.selectionMode = selectMode;
                appState.doglistAdapter.refreshItems(appState.devices);
                onBackPressed();
            }
        });
    }

    /**
     * Created when the activity instance is constructed, before onCreate registers it.
     */
    public final BroadcastReceiver actionReceiver = new ActionReceiver(this);

    /**
     * Stops the proximity listener and the adapter notifications; onResume restarts them.
     */
    @Override
    public void onPause() {
        if(proximityHelper != null)
            proximityHelper.sensorManager.unregisterListener(proximityHelper);

        appState.doglistAdapter.notifyChanges = false;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        appState.doglistAdapter.notifyChanges = true;

        // The proximity sensor is started only when the "proximitySensor" preference is true, and
        // is otherwise kept unregistered.
        if(prefs5.getBoolean("proximitySensor", false))
        {
            if(proximityHelper != null)
                proximityHelper.start(0);
        }
        else
        {
            if(proximityHelper != null)
                proximityHelper.sensorManager.unregisterListener(proximityHelper);
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        appState.doglistAdapter.notifyChanges = false;

        // Cancelling the timers discards their pending tasks, so none posts work to the activity
        // after it is destroyed.
        if(pollTimer != null)
        {
            pollTimer.cancel();
            pollTimer = null;
        }

        if(shareTimer != null)
        {
            shareTimer.cancel();
            shareTimer = null;
        }

        if(receiverRegistered)
        {
            receiverRegistered = false;
            unregisterReceiver(actionReceiver);
        }

        // A bind is unbound here even if it never connected.
        if(serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        super.onDestroy();
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casts the binder to BTConnectionService.ServiceBinder to reach the service, then
            // gives it the base context and starts it.
            btService = ((BTConnectionService.ServiceBinder)service).getService();
            serviceBound = true;
            btService.setContext(getBaseContext());
            btService.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_doglist, menu);

        // These references are what every later visibility toggle uses; the screen starts outside
        // select mode with share shown and cancel hidden.
        cancelMenuItem = menu.findItem(R.id.cancel);
        shareMenuItem = menu.findItem(R.id.share);

        cancelMenuItem.setVisible(false);
        shareMenuItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The cancel item runs the same steps as the select-mode branch of onBackPressed, but
        // without the waiting check.
        if (id == R.id.cancel) {
            if (selectMode) {
                if (shareInProgress) {
                    // While a send is pending, it is cancelled and, if lastPosition is set, that
                    // device's slotChangePending is cleared.
                    if (TrackingController.sendPending) {
                        if (btService != null & BTConnectionService.connectionState == 2) {
                            btService.cancelShare();
                            TrackingController.sendPending = false;
                            if (appState.devices != null && appState.devices.size() != 0) {
                                int lastPosition1 = lastPosition;
                                if (lastPosition1 != -1)
                                    appState.devices.get(Integer.valueOf(lastPosition1)).slotChangePending = false;
                            }
                        }
                    }

                    appState.sessionCount = 0;
                    // When connected, a toast confirms the cancel; otherwise the disconnect alert
                    // is shown. The share state is cleared either way.
                    if ((btService != null) & (BTConnectionService.connectionState == 2)) {
                        Toast.makeText(getApplicationContext(), R.string.share_cancel, Toast.LENGTH_SHORT).show();
                        btService.cancelShare();
                    }
                    else {
                        AppUtils.showDialogWithNegativeButton(this, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                    shareInProgress = false;
                    selectMode = false;
                    cancelMenuItem.setVisible(false);
                    shareMenuItem.setVisible(true);
                } else {
                    if (appState.doglistAdapter.isAnyChecked())
                        appState.doglistAdapter.setAllChecked(false);
                    else {
                        selectMode = false;
                        cancelMenuItem.setVisible(false);
                        shareMenuItem.setVisible(true);
                    }
                }
                appState.doglistAdapter.selectionMode = selectMode;
                appState.doglistAdapter.refreshItems(appState.devices);
            }
        }
        else if (id == R.id.receive) {
            // Receive is offered only at connection state 2; otherwise the info_cannot_use alert
            // is shown.
            if (BTConnectionService.connectionState == 2) {
                // When devices holds 22 entries, the receive request is refused with the
                // info_share_full alert.
                if (appState.devices.size() == 22) {
                    AppUtils.showDialogWithNegativeButton(this, R.string.alert, R.string.info_share_full, R.string.dialog_ok);

                    return super.onOptionsItemSelected(item);
                }

                if (btService != null & BTConnectionService.connectionState == 2) {
                    if (shareTimer != null) {
                        shareTimer.cancel();
                        shareTimer = null;
                        collarPairing = false;
                    }

                    // Stays true until the timer task sets it back to false, so the back key is
                    // ignored for about 200 ms.
                    waiting = true;
                    shareTimer = new Timer();
                    // When collarPairing is true it shows the pairing alert; otherwise, if a
                    // dialog exists, it sets receiving and shareInProgress and shows a
                    // non-cancelable receive dialog. In both cases it then clears waiting.
                    shareTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (collarPairing) {
                                        AppUtils.showDialogWithNegativeButton(DogListActivity.this, R.string.collar_pairing_title, R.string.collar_pairing_msg, R.string.dialog_ok);
                                        collarPairing = false;
                                    }
                                    else if (shareDialog != null) {
                                        receiving = true;
                                        shareInProgress = true;

                                        shareDialogBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_share_content2);
                                        shareDialogBuilder.setIconResource(R.drawable.dialog_share_receive);
                                        shareDialogBuilder.setTitleAndMessage(R.string.share_dialog_title, R.string.share_dialog_msg_receive);
                                        shareDialogBuilder.setCancelable(false);
                                        shareDialog = null;
                                        shareDialog = shareDialogBuilder.create();
                                        shareDialog.setOnShowListener(new DogListDialogStylerHidden(DogListActivity.this));
                                        shareDialog.show();
                                    }

                                    waiting = false;
                                }
                            });
                        }
                    };

                    // Receive request command
                    byte[] command = {32, 0, 0, 0};
                    // Same service and characteristic as the send path; if either is missing,
                    // nothing is written, but the task is still scheduled.
                    BluetoothGattService gattService = BTConnectionService.connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));
                    if (gattService != null) {
                        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb"));
                        if (characteristic != null) {
                            characteristic.setValue(command);
                            btService.sendOrQueue(characteristic);
                        }
                    }
                    try {
                        shareTimer.schedule(shareTask, 200);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    AppUtils.showDialogWithNegativeButton(this, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                }
            }
            else {
                AppUtils.showDialogWithNegativeButton(DogListActivity.this, R.string.alert, R.string.info_cannot_use, R.string.dialog_ok);
            }
        }
        else if(id == R.id.send) {
            // Enters select mode with every row unchecked; a later row tap opens the send dialog,
            // and the share item gives way to cancel.
            if(BTConnectionService.connectionState == 2) {
                appState.doglistAdapter.setAllChecked(false);
                selectMode = true;
                appState.doglistAdapter.selectionMode = selectMode;
                appState.doglistAdapter.refreshItems(appState.devices);
                shareMenuItem.setVisible(false);
                cancelMenuItem.setVisible(true);
            }
            else {
                AppUtils.showDialogWithNegativeButton(this, R.string.alert, R.string.info_cannot_use, R.string.dialog_ok);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While waiting, the back key is consumed and never reaches onBackPressed.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(!waiting) {
                return super.onKeyDown(keyCode, event);
            }
            return true;
        }
        else {
            // The PTT keys are acted on only when "Cat_Phone" is true and "ptt" (default true);
            // then a PTT_CLICK_EVENT broadcast with action true goes out and the activity
            // finishes.
            if(prefs5.getBoolean("Cat_Phone", false)) {
                if(prefs5.getBoolean("ptt", true))
                {
                    // PTT hardware keys
                    if(keyCode == 288 || keyCode == 294) {
                        Log.i("XXX", "Long press PTT DOWN");
                        Intent intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
                        intent.putExtra("action", true);
                        sendBroadcast(intent);
                        finish();
                    }
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ignored while waiting. Each press unwinds the first state that applies, in order: select
     * mode, an active share, receiving, and then reorder mode along with the super call. For
     * example, in select mode with checked rows the first press unchecks them, the second leaves
     * select mode, and the third reaches super.onBackPressed.
     */
    @Override
    public void onBackPressed() {
        if(!waiting) {
            if(selectMode) {
                if(shareInProgress) {
                    if(TrackingController.sendPending) {
                        if(btService != null & BTConnectionService.connectionState == 2) {
                            btService.cancelShare();
                            TrackingController.sendPending = false;

                            if(appState.devices != null && appState.devices.size() != 0) {
                                int lastPosition1 = lastPosition;
                                if(lastPosition1 != -1)
                                    appState.devices.get(Integer.valueOf(lastPosition1)).slotChangePending = false;
                            }
                        }
                    }

                    appState.sessionCount = 0;
                    if((btService != null & BTConnectionService.connectionState == 2)) {
                        Toast.makeText(getApplicationContext(), R.string.share_cancel, Toast.LENGTH_SHORT).show();
                        btService.cancelShare();
                    }
                    else {
                        AppUtils.showDialogWithNegativeButton(DogListActivity.this, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                    shareInProgress = false;
                    selectMode = false;
                    cancelMenuItem.setVisible(false);
                    shareMenuItem.setVisible(true);
                }
                else {
                    if(appState.doglistAdapter.isAnyChecked())
                        appState.doglistAdapter.setAllChecked(false);
                    else {
                        selectMode = false;
                        cancelMenuItem.setVisible(false);
                        shareMenuItem.setVisible(true);
                    }
                }

                appState.doglistAdapter.selectionMode = selectMode;
                appState.doglistAdapter.refreshItems(appState.devices);
            }
            else if(shareInProgress) {
                if(TrackingController.sendPending) {
                    if(btService != null & BTConnectionService.connectionState == 2) {
                        btService.cancelShare();
                        TrackingController.sendPending = false;

                        if(appState.devices != null && appState.devices.size() != 0) {
                            int lastPosition1 = lastPosition;
                            if(lastPosition1 != -1)
                                appState.devices.get(Integer.valueOf(lastPosition1)).slotChangePending = false;
                        }
                    }
                }

                appState.sessionCount = 0;
                if(btService != null & BTConnectionService.connectionState == 2) {
                    btService.cancelShare();
                }
                else {
                    AppUtils.showDialogWithNegativeButton(DogListActivity.this, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                }
                shareInProgress = false;
            }
            else if(receiving) {
                receiving = false;
                appState.sessionCount = 0;
            }
            else {
                // Leaving reorder mode rebuilds the adapters before the super call.
                if(reordering) {
                    reordering = false;
                    setReorderMode(reordering);
                }

                super.onBackPressed();
            }
        }
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap outside every row gives NO_POSITION (-1), which is clamped to 0, so the tap
            // acts on the first row.
            View child = pairedDogList.findChildViewUnder(e.getX(), e.getY());
            int position = pairedDogList.getChildAdapterPosition(child);

            if(position < 0)
                position = 0;

            // In select mode the row's check state is toggled. When devices holds 22 entries and
            // the tapped dog is selectedDevice, the full alert is shown; otherwise a row whose
            // markerMode is 3, 5 or 1 opens the send dialog, with typeIndex passed as the minor
            // id.
            if(selectMode) {
                appState.doglistAdapter.toggleSelection(position);
                appState.doglistAdapter.refreshItems(appState.devices);

                DogMarkerTracker item = appState.doglistAdapter.items.get(position);

                if(appState.devices.size() == 22) {
                    if(item.dogId == appState.selectedDevice.dogId) {
                        AppUtils.showDialogWithNegativeButton(DogListActivity.this, R.string.alert, R.string.info_share_full, R.string.dialog_ok);
                    }
                    else if(shareDialog != null) {
                        if((item.markerMode == 3) || (item.markerMode == 5) || (item.markerMode == 1)) {
                            showSendDialog(DogListActivity.this, item.dogId, item.typeIndex,
                                    item.trackingType, item.sampleRate, item.label);
                        }
                    }
                }
                else if(shareDialog != null) {
                    if((item.markerMode == 3) || (item.markerMode == 5) || (item.markerMode == 1)) {
                        showSendDialog(DogListActivity.this, item.dogId, item.typeIndex,
                                item.trackingType, item.sampleRate, item.label);
                    }
                }
            }
            else {
                // Outside select mode the tap leaves reorder mode, sets the pager to the tapped
                // position, opens DogInfoActivity with CLEAR_TOP and SINGLE_TOP, and finishes this
                // activity.
                try {
                    reordering = false;
                    setReorderMode(reordering);

                    appState.statusAdapter.currentPosition = position;
                    Intent intent = new Intent(DogListActivity.this, DogInfoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("position", position);

                    DogListActivity.this.startActivity(intent);
                    DogListActivity.this.finish();
                }
                catch(ArrayIndexOutOfBoundsException e1) {
                    e1.printStackTrace();
                }
            }

            // Returns the default result from SimpleOnGestureListener, which is false.
            return super.onSingleTapConfirmed(e);
        }
    }
}
