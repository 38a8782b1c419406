package com.zenvera.gspathfinder.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.h_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.customview.RippleBackground;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.navigation.NavigationView;

import app.adapter.RecyclerItemAdapter;
import color.ColorPicker;
import app.db.DogDatabase;
import app.dialog.AppUtils;
import drawer.DrawerToggleHelper;
import app.list.DogStateLayout;
import app.map.CompassFragment;

import map.MapFragment;
import model.DogColor;
import app.model.DogTracker;
import app.model.TrackPoint;
import app.map2.ProximityController;
import app.map2.TrackingController;
import app.ui.KeyguardBaseActivity;

import io.codetail.widget.RevealFrameLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen. Its receiver turns Bluetooth adapter changes and app broadcasts into UI state,
 * track updates and collar commands.
 */
public class MainActivity2 extends KeyguardBaseActivity implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener, RecyclerView.q_2, TrackingFragment.ControlListener {

    /**
     * The static fields are shared by every instance and are read by other broadcasts. catMode and
     * viewMode steer the navigation and competition branches.
     */
    public static int catMode;
    public static int compassModeCode = 2;
    public static int viewMode = 1;
    public static TrackPoint lastLocation2;
    public static boolean hasLoaded;
    public static ArrayList<DogTracker> dogList;

    public Vibrator vibrator;
    public Animation animationIn;
    public Animation animationOut;
    public Animation fadeOut;
    public Animation fadeOut2;
    public h_2 fragmentManager;
    public Timer scanTimer;
    public SettingsClient settingsClient;
    public LocationRequest locationRequest;
    public MapFragment mapFragment;
    public CompassFragment compassFragment;
    public TrackingFragment ecollarFragment;
    public FrameLayout ecollarView;
    public FrameLayout contentFrame;
    public FrameLayout bottomFrame;
    public FrameLayout compFrame;
    public AlertDialog dialog;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public ImageView btConnectionIcon;
    public TextView statusText;
    public ImageButton menuButton;
    public FrameLayout contentFrame2;
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public RecyclerItemAdapter deviceListAdapter;
    public ColorPicker colorPicker;
    public Button actionButton;
    public Button actionButton2;
    public Button mapTabButton;
    public Toolbar toolbar;
    public SharedPreferences prefs10;
    public DrawerToggleHelper connectionHelper;
    public Button compassTabButton;
    public TrackingController dogManager;
    public ConstraintLayout bottomPanel;
    public DogDatabase appSettings;
    public EditText noteInput;
    public LinearLayout bottomBar;
    public ConstraintLayout bottomBar2;
    public DogStateLayout catPhoneHelper;
    public RippleBackground rippleView;
    public RevealFrameLayout revealLayout;
    public WindowManager.LayoutParams overlayParams;
    public Location lastLocation = null;
    public BTConnectionService btService = null;
    public ProximityController proximityController = null;
    public boolean traceParkingPending = false;
    public boolean bleReady = false;
    public boolean configChange = false;
    public boolean isPending = false;
    public boolean exitPending = false;
    /**
     * serviceBound is read by each 200 ms pairing check. A check that finds it true shows the
     * pairing dialog and clears it.
     */
    public boolean serviceBound = false;
    public boolean isFirstLaunch = false;
    public boolean competitionEnabled = true;
    /**
     * reconnectAttempts is reset by the continuous STOP actions. retryCount counts ticks of the
     * repeat loops and returns to 0 only at the limit.
     */
    public int reconnectAttempts = 0;
    public int retryCount = 0;
    /**
     * pollTimer2 and pollTask are replaced on every repeat tick. refreshTimer and refreshTask
     * drive the repeat loop itself.
     */
    public Timer pollTimer2 = null;
    public TimerTask pollTask = null;
    public Timer refreshTimer = null;
    public TimerTask refreshTask = null;
    public boolean pairingReset = false;
    public WindowManager windowManager = null;
    public boolean bleStarted = false;
    public boolean keyboardVisible = false;
    public boolean compassMode = false;
    public CardView infoCard = null;
    public TimerTask scanTask = null;
    public boolean isRunning = false;

    /**
     * Sends one byte array through sendBytes to DogDatabase.snapshotTarget and returns it
     * unchanged. Only the first argument is used. A failed send is printed and the input is still
     * returned, but a call with no arguments throws at the return.
     */
    public class ByteSendTask extends AsyncTask<byte[], Double, byte[]> {
        @Override
        public byte[] doInBackground(byte[]... data) {
            try {
                // A failing send is caught here so the task still completes and returns its input.
                MainActivity2.sendBytes(MainActivity2.this, DogDatabase.snapshotTarget, data[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data[0];
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onPostExecute(byte[] result) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    // Closes the dialog without further action.
    public static class DialogCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }

    // Closes the dialog without further action.
    public static class DialogClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * 블루투스 상태가 변경됐을때 수신하는 리시버
     * 블루투스 연결/연결해제/페어링/데이터 수신 이벤트 별로 처리를 수행한다.
     */
    public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Adapter on/off changes are not handled here while TrackingController.getLabel()
            // contains "PairingActivity2".
            if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())
                    && !TrackingController.getLabel().contains("PairingActivity2")) {
                // 10 is BluetoothAdapter.STATE_OFF and 12 is STATE_ON. A missing extra reads as -1
                // and matches neither branch.
                if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1) == 10) {
                    BTConnectionService.disconnected = true;
                    BTConnectionService.disconnectCause = 2;
                    // placeEndMarker runs before reset() and the list clear, so it still sees the
                    // state from before the disconnect.
                    MainActivity2.this.placeEndMarker();
                    MainActivity2.setBtConnected(MainActivity2.this, false);
                    MainActivity2.updateConnectionState(MainActivity2.this, false);
                    // The disconnect popup is raised by broadcast, so any registered receiver can
                    // show it.
                    final Intent btErrIntent = new Intent("com.zenvera.btle.action.POPUP_BLE_DISCONNECT");
                    MainActivity2.this.sendBroadcast(btErrIntent);
                    MainActivity2.cancelPollTimer(MainActivity2.this);
                    MainActivity2.getAppState(MainActivity2.this).reset();
                    MainActivity2.getDeviceList().clear();
                    MainActivity2.getDeviceAdapter(MainActivity2.this).c();
                } else if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1) == 12
                        && !TrackingController.getLabel().contains("PairingActivity2")) {
                    // When the adapter turns back on, a reconnect is attempted through
                    // connectIfPaired.
                    MainActivity2.connectIfPaired(MainActivity2.this);
                }
            }
            if ("com.zenvera.btle.action.BT_CONNECTED".equals(intent.getAction())) {
                // BT_CONNECTED is ignored until a location exists in lastLocation2. Until then the
                // connection is not marked connected, the device list is not refreshed, and the
                // poll timer is not started.
                if (MainActivity2.lastLocation2 == null) {
                    return;
                }
                MainActivity2.setBtConnected(MainActivity2.this, true);
                BTConnectionService.disconnected = false;
                MainActivity2.updateConnectionState(MainActivity2.this, true);
                MainActivity2.refreshDeviceListSafely(MainActivity2.this);
                MainActivity2.startPollTimer(MainActivity2.this);
            }
            if ("com.zenvera.btle.action.FIRST_GPS_RECEIVED".equals(intent.getAction())) {
                MainActivity2.refreshDeviceListSafely(MainActivity2.this);
            }
            if ("com.zenvera.btle.action.BT_ERR".equals(intent.getAction())) {
                // BT_ERR keeps the connected indicator only when connectionState is 2. Any other
                // value shows disconnected.
                if (BTConnectionService.connectionState == 2) {
                    MainActivity2.updateConnectionState(MainActivity2.this, true);
                } else {
                    MainActivity2.updateConnectionState(MainActivity2.this, false);
                }
                // A reconnect is attempted after an error unless the label marks the pairing
                // screen.
                if (!TrackingController.getLabel().contains("PairingActivity2")) {
                    MainActivity2.connectIfPaired(MainActivity2.this);
                }
            }
            // For the UI a connecting link counts as disconnected. The last known point is still
            // written to the track so the path is not cut short.
            if ("com.zenvera.btle.action.BT_CONNECTING".equals(intent.getAction())) {
                MainActivity2.updateConnectionState(MainActivity2.this, false);
                final Intent btErrIntent = new Intent("com.zenvera.btle.action.POPUP_BLE_DISCONNECT");
                MainActivity2.this.sendBroadcast(btErrIntent);
                if (MainActivity2.lastLocation2 != null && MainActivity2.getAppState(MainActivity2.this).track != null) {
                    MainActivity2.getAppState(MainActivity2.this).track.addPoint(MainActivity2.getAppState(MainActivity2.this), MainActivity2.lastLocation2, 1);
                    MainActivity2.getAppState(MainActivity2.this).track.setTotal(MainActivity2.getAppState(MainActivity2.this).track.getTotal());
                }
                MainActivity2.getAppState(MainActivity2.this).markerManager.refresh(MainActivity2.getAppState(MainActivity2.this).devices);
            }
            // Full teardown. The last point is written to the track before placeEndMarker and
            // reset() run, and the device list and adapter are cleared last.
            if ("com.zenvera.btle.action.BT_DISCONNECTED".equals(intent.getAction())) {
                if (MainActivity2.lastLocation2 != null && MainActivity2.getAppState(MainActivity2.this).track != null) {
                    // In Cat_Phone mode the toolbar title is shown and the bottom bar and popup
                    // are hidden when the link drops.
                    if (MainActivity2.getPrefs(MainActivity2.this).getBoolean("Cat_Phone", false)) {
                        MainActivity2.getAppState(MainActivity2.this).disconnected = true;
                        ((TextView) MainActivity2.getToolbar(MainActivity2.this)
                                .findViewById(R.id.toolbar_title)).setVisibility(View.VISIBLE);
                        MainActivity2.getBottomBar(MainActivity2.this).setVisibility(View.GONE);
                        MainActivity2.getPopupHelper(MainActivity2.this).hide();
                    }
                    MainActivity2.getAppState(MainActivity2.this).track.addPoint(MainActivity2.getAppState(MainActivity2.this), MainActivity2.lastLocation2, 1);
                    MainActivity2.getAppState(MainActivity2.this).track.setTotal(MainActivity2.getAppState(MainActivity2.this).track.getTotal());
                }
                MainActivity2.this.placeEndMarker();
                MainActivity2.setBtConnected(MainActivity2.this, false);
                MainActivity2.updateConnectionState(MainActivity2.this, false);
                final Intent btErrIntent = new Intent("com.zenvera.btle.action.POPUP_BLE_DISCONNECT");
                MainActivity2.this.sendBroadcast(btErrIntent);
                MainActivity2.cancelPollTimer(MainActivity2.this);
                MainActivity2.getAppState(MainActivity2.this).reset();
                MainActivity2.getDeviceList().clear();
                MainActivity2.getDeviceAdapter(MainActivity2.this).c();
            }
            // The same teardown as a disconnect, then an immediate reconnect attempt. In Cat_Phone
            // mode pairingReset is also set.
            if ("com.zenvera.btle.action.BT_PAIRING".equals(intent.getAction())) {
                if (MainActivity2.lastLocation2 != null && MainActivity2.getAppState(MainActivity2.this).track != null) {
                    MainActivity2.getAppState(MainActivity2.this).track.addPoint(MainActivity2.getAppState(MainActivity2.this), MainActivity2.lastLocation2, 1);
                    MainActivity2.getAppState(MainActivity2.this).track.setTotal(MainActivity2.getAppState(MainActivity2.this).track.getTotal());
                }
                MainActivity2.this.placeEndMarker();
                MainActivity2.setBtConnected(MainActivity2.this, false);
                MainActivity2.cancelPollTimer(MainActivity2.this);
                MainActivity2.updateConnectionState(MainActivity2.this, false);
                MainActivity2.getAppState(MainActivity2.this).reset();
                MainActivity2.getDeviceList().clear();
                MainActivity2.getDeviceAdapter(MainActivity2.this).c();
                MainActivity2.connectIfPaired(MainActivity2.this);
                if (MainActivity2.getPrefs(MainActivity2.this).getBoolean("Cat_Phone", false)) {
                    MainActivity2.getAppState(MainActivity2.this).disconnected = true;
                    ((TextView) MainActivity2.getToolbar(MainActivity2.this)
                            .findViewById(R.id.toolbar_title)).setVisibility(View.VISIBLE);
                    // Both views are checked for null before hiding, because pairing can arrive
                    // before they exist.
                    if (MainActivity2.getBottomBar(MainActivity2.this) != null && MainActivity2.getPopupHelper(MainActivity2.this) != null) {
                        MainActivity2.getBottomBar(MainActivity2.this).setVisibility(View.GONE);
                        MainActivity2.getPopupHelper(MainActivity2.this).hide();
                    }
                    MainActivity2.this.pairingReset = true;
                }
            }
            // The snapshot is taken asynchronously, so its callback runs after the dialog is shown
            // and placeEndMarker has run.
            if ("com.zenvera.btle.action.NEW_HISTORY".equals(intent.getAction())) {
                try {
                    GoogleMap map = MapFragment.map;
                    if (map != null) {
                        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(Bitmap snapshot) {
                                if (MainActivity2.this.mapFragment.I()) {
                                    MapFragment fragment = MainActivity2.this.mapFragment;
                                    int listImageSize = fragment.listImageSize;
                                    fragment.setPendingImage(AppUtils.bitmapToPngBytes(snapshot, listImageSize));
                                }
                            }
                        });
                    }
                    // The history-limit dialog is built once and reused. The isShowing check below
                    // keeps repeated broadcasts from stacking copies.
                    if (MainActivity2.getAlertDialog(MainActivity2.this) == null) {
                        MainActivity2 activity = MainActivity2.this;
                        MainActivity2.setAlertDialog(activity,
                                AppUtils.createDialogWithNegativeAndCancel(activity, R.string.alert,
                                        R.string.history_max_message, R.string.dialog_ok,
                                        new DialogClickListener(), new DialogCancelListener()));
                    }
                    if (!MainActivity2.getAlertDialog(MainActivity2.this).isShowing()) {
                        MainActivity2.getAlertDialog(MainActivity2.this).show();
                    }
                    MainActivity2.setConnectPending(MainActivity2.this, true);
                    MainActivity2.this.placeEndMarker();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if ("com.zenvera.btle.action.USE_MAP_DATA_MODE".equals(intent.getAction())) {
                MainActivity2.getMapFragment(MainActivity2.this).toggleMapData();
            }
            // Runs only when a device collection exists and is not empty. A missing "NewdogID"
            // extra defaults to 0.
            if ("com.zenvera.btle.action.UPDATE_NEW_DOG".equals(intent.getAction())
                    && MainActivity2.getAppState(MainActivity2.this).devices != null
                    && MainActivity2.getAppState(MainActivity2.this).devices.size() != 0) {
                int newDogID = intent.getIntExtra("NewdogID", 0);
                try {
                    // A lookup that finds no entry throws and is caught. Entries whose collar id
                    // is 0 are never added, and the list refresh below runs either way.
                    if (MainActivity2.getAppState(MainActivity2.this).devices.get(newDogID).getCollarId() != 0) {
                        MainActivity2.getDeviceList().add(MainActivity2.getAppState(MainActivity2.this).devices.get(newDogID));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MainActivity2.refreshDeviceListSafely(MainActivity2.this);
            }
            // This is the one action matched without regard to case.
            if ("com.zenvera.btle.action.COLLAR_PAIRING_MODE".equalsIgnoreCase(intent.getAction())) {
                MainActivity2.setPairingInProgress(MainActivity2.this, true);
            }
            if ("com.zenvera.btle.action.SEND_SLEEP_MODE".equals(intent.getAction())) {
                boolean isSleep = intent.getBooleanExtra("sleep", false);
                BTConnectionService service = MainActivity2.this.btService;
                if (service != null) {
                    service.setSleepMode(isSleep);
                }
            }
            if ("com.zenvera.btle.action.SEND_DELETEDOG".equals(intent.getAction())) {
                if (MainActivity2.getPrefs(MainActivity2.this).getBoolean("Cat_Phone", false)) {
                    MainActivity2.this.refreshDeviceCard();
                }
                // The extra key here is "dogID". The color action below reads "dogId", so the keys
                // differ by case.
                int dogIdx = intent.getIntExtra("dogID", -1);
                if (dogIdx != -1 && MainActivity2.getAppState(MainActivity2.this).devices != null
                        && MainActivity2.getAppState(MainActivity2.this).devices.size() != 0) {
                    try {
                        DogTracker dog = MainActivity2.getAppState(MainActivity2.this).devices.get(dogIdx);
                        // The adapter is notified only when something was actually removed.
                        if (MainActivity2.getDeviceList().contains(dog)) {
                            MainActivity2.getDeviceList().remove(dog);
                            MainActivity2.getDeviceAdapter(MainActivity2.this).c();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if ("com.zenvera.btle.action.SEND_COLOR_CHANGED".equals(intent.getAction())) {
                int dogIdx = intent.getIntExtra("dogId", -1);
                // Both extras default to -1, and the list is only updated when both are present.
                int colorIdx = intent.getIntExtra("colorkey", -1);
                if (dogIdx != -1 && colorIdx != -1) {
                    try {
                        // Every list entry with a matching id is updated, and the adapter is
                        // notified once per match.
                        for (DogTracker d : MainActivity2.getDeviceList()) {
                            if (dogIdx == d.getId()) {
                                d.setColorKey(colorIdx);
                                d.setColor(TrackingController.deviceColors.get(colorIdx));
                                MainActivity2.getDeviceAdapter(MainActivity2.this).c();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs even when the extras were missing. An index of -1 or an unknown id throws
                // and is caught here, leaving the ecollar view unchanged.
                try {
                    if (((DogTracker) MainActivity2.getAppState(MainActivity2.this).dogStore.getDogs().get(dogIdx)).isSelected()) {
                        TrackingFragment ecollar = MainActivity2.getEventListener(MainActivity2.this);
                        ecollar.updateDogColor(TrackingController.deviceColors.get(colorIdx).getColorValue(),
                                ((DogTracker) MainActivity2.getAppState(MainActivity2.this).dogStore.getDogs().get(dogIdx)).getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if ("com.zenvera.btle.action.SEND_RECALL_N".equals(intent.getAction())) {
                int dogIdx = intent.getIntExtra("targetIdx", -1);
                String snBuffer = intent.getStringExtra("level");
                if (dogIdx != -1) {
                    MainActivity2 activity = MainActivity2.this;
                    if (activity.btService != null && BTConnectionService.connectionState == 2) {
                        if (MainActivity2.getScanTimer(activity) != null) {
                            MainActivity2.getScanTimer(MainActivity2.this).cancel();
                            MainActivity2.setScanTimer(MainActivity2.this, null);
                            MainActivity2.setPairingInProgress(MainActivity2.this, false);
                        }
                        // A cancelled java.util.Timer can never schedule again, so each command
                        // gets a fresh Timer and a fresh TimerTask. Reusing either would throw
                        // IllegalStateException from schedule().
                        MainActivity2.setScanTimer(MainActivity2.this, new Timer());
                        // Timeout check for this command. The task runs 200 ms after the send and
                        // hops to the UI thread. If serviceBound is still true then, it shows the
                        // collar pairing dialog once and clears the flag.
                        MainActivity2.setScanTask(MainActivity2.this, new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity2 activity = MainActivity2.this;
                                        if (activity.serviceBound) {
                                            AppUtils.showDialogWithNegativeButton(activity, R.string.collar_pairing_title,
                                                    R.string.collar_pairing_msg, R.string.dialog_ok);
                                            MainActivity2.this.serviceBound = false;
                                        }
                                    }
                                });
                            }
                        });
                        MainActivity2.this.btService.sendRecallN(dogIdx, snBuffer);
                        try {
                            // schedule() throws IllegalStateException if the timer was cancelled
                            // or the task is already scheduled. The exception is caught so the
                            // command that was just sent is not undone.
                            MainActivity2.getScanTimer(MainActivity2.this).schedule(MainActivity2.getScanTask(MainActivity2.this), 200L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (BTConnectionService.connectionState != 2) {
                        AppUtils.showDialogWithNegativeButton(activity, R.string.alert,
                                R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                }
            }
            // Continuous command. Any earlier repeat timer is stopped first, so two repeat loops
            // never send to the collar at once.
            if ("com.zenvera.btle.action.SEND_RECALL_C_START".equals(intent.getAction())) {
                if (MainActivity2.getRefreshTimer(MainActivity2.this) != null) {
                    MainActivity2.getRefreshTimer(MainActivity2.this).cancel();
                    MainActivity2.getRefreshTimer(MainActivity2.this).purge();
                    MainActivity2.setRefreshTimer(MainActivity2.this, null);
                    MainActivity2.setRefreshTask(MainActivity2.this, null);
                }
                int dogIdx = intent.getIntExtra("targetIdx", -1);
                String snBuffer = intent.getStringExtra("level");
                MainActivity2.this.lockDrawer();
                // The drawer is locked closed while the repeat runs. It is unlocked by the
                // matching STOP action or by the pairing-timeout dialog.
                MainActivity2.getDrawerLayout(MainActivity2.this).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                if (dogIdx != -1) {
                    MainActivity2 activity = MainActivity2.this;
                    if (activity.btService != null && BTConnectionService.connectionState == 2) {
                        if (MainActivity2.getScanTimer(activity) != null) {
                            MainActivity2.getScanTimer(MainActivity2.this).cancel();
                            MainActivity2.setScanTimer(MainActivity2.this, null);
                            MainActivity2.setPairingInProgress(MainActivity2.this, false);
                        }
                        MainActivity2.setScanTimer(MainActivity2.this, new Timer());
                        MainActivity2.setScanTask(MainActivity2.this, new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity2 activity = MainActivity2.this;
                                        if (activity.serviceBound) {
                                            AppUtils.showDialogWithNegativeButton(activity, R.string.collar_pairing_title,
                                                    R.string.collar_pairing_msg, R.string.dialog_ok);
                                            MainActivity2 activity1 = MainActivity2.this;
                                            activity1.serviceBound = false;
                                            activity1.unlockDrawer();
                                        }
                                    }
                                });
                            }
                        });
                        // Repeat loop. Each tick sends sendRecallContinuous with the same level
                        // string and arms its own 200 ms pairing check on pollTimer2.
                        MainActivity2.setRefreshTimer(MainActivity2.this, new Timer());
                        MainActivity2.setRefreshTask(MainActivity2.this, new TimerTask() {
                            @Override
                            public void run() {
                                // Every tick cancels the previous poll timer and clears
                                // serviceBound before arming a new 200 ms check. Only the check
                                // after the latest send can show the pairing dialog, and only if
                                // serviceBound becomes true again after being cleared here.
                                Timer timer = MainActivity2.this.pollTimer2;
                                if (timer != null) {
                                    timer.cancel();
                                    MainActivity2 activity1 = MainActivity2.this;
                                    activity1.pollTimer2 = null;
                                    activity1.serviceBound = false;
                                }
                                MainActivity2.this.pollTimer2 = new Timer();
                                MainActivity2.this.pollTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        MainActivity2.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainActivity2 activity = MainActivity2.this;
                                                if (activity.serviceBound) {
                                                    AppUtils.showDialogWithNegativeButton(activity,
                                                            R.string.collar_pairing_title,
                                                            R.string.collar_pairing_msg,
                                                            R.string.dialog_ok);
                                                    MainActivity2 activity1 = MainActivity2.this;
                                                    activity1.serviceBound = false;
                                                    activity1.unlockDrawer();
                                                }
                                            }
                                        });
                                    }
                                };
                                MainActivity2 activity1 = MainActivity2.this;
                                int count = activity1.retryCount;
                                // Repeat limit. The first tick fires after 1 ms and later ticks
                                // every 500 ms. Sends go out on ticks 1 to 24, the last at 1 + 23
                                // × 500 = 11,501 ms. Tick 25, at 12,001 ms, sends the stop and
                                // cancels this timer. The count starts from whatever retryCount
                                // already holds, and it goes back to 0 only when a run reaches 24.
                                if (count == 24) {
                                    activity1.retryCount = 0;
                                    activity1.btService.sendRecallStop(dogIdx);
                                    // In Cat_Phone mode a PTT_CLICK_EVENT with action=false and
                                    // click=false is broadcast when the limit is hit. When this
                                    // receiver gets it, the PTT_CLICK_EVENT branch further down
                                    // passes those values to sendRecallCommand.
                                    if (MainActivity2.this.prefs10.getBoolean("Cat_Phone", false)) {
                                        MainActivity2.this.sendBroadcast(new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT")
                                                .putExtra("action", false).putExtra("click", false));
                                    }
                                    try {
                                        MainActivity2 activity2 = MainActivity2.this;
                                        activity2.pollTimer2.schedule(activity2.pollTask, 200L);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // The run cancels its own Timer from inside its task. That is
                                    // allowed, and the current run finishes normally. The field is
                                    // then nulled so a later start sees no timer to cancel.
                                    MainActivity2.this.refreshTimer.cancel();
                                    MainActivity2.this.refreshTimer.purge();
                                    MainActivity2.this.refreshTimer = null;
                                } else {
                                    count++;
                                    activity1.retryCount = count;
                                    activity1.btService.sendRecallContinuous(dogIdx, snBuffer);
                                    try {
                                        MainActivity2 activity2 = MainActivity2.this;
                                        activity2.pollTimer2.schedule(activity2.pollTask, 200L);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
                        // The first run comes after 1 ms, then runs repeat at a fixed 500 ms
                        // period until the limit or a STOP action cancels the timer.
                        MainActivity2.getRefreshTimer(MainActivity2.this).schedule(MainActivity2.getRefreshTask(MainActivity2.this), 1L, 500L);
                        try {
                            MainActivity2.getScanTimer(MainActivity2.this).schedule(MainActivity2.getScanTask(MainActivity2.this), 200L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (BTConnectionService.connectionState != 2) {
                        AppUtils.showDialogWithNegativeButton(activity, R.string.alert,
                                R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                }
            }
            // reconnectAttempts is reset here, but retryCount is not.
            if ("com.zenvera.btle.action.SEND_RECALL_C_STOP".equals(intent.getAction())) {
                MainActivity2.setReconnectAttempts(MainActivity2.this, 0);
                if (MainActivity2.getPrefs(MainActivity2.this).getBoolean("Cat_Phone", false)) {
                    RippleBackground ripple = MainActivity2.this.rippleView;
                    // In Cat_Phone mode the info card animates out only while the ripple is still
                    // animating.
                    if (ripple != null && ripple.isAnimating()) {
                        MainActivity2.this.animateInfoCard(false, 0);
                    }
                }
                if (MainActivity2.getRefreshTimer(MainActivity2.this) != null) {
                    MainActivity2.getRefreshTimer(MainActivity2.this).cancel();
                    MainActivity2.getRefreshTimer(MainActivity2.this).purge();
                    MainActivity2.setRefreshTimer(MainActivity2.this, null);
                    MainActivity2.setRefreshTask(MainActivity2.this, null);
                }
                int dogIdx = intent.getIntExtra("targetIdx", -1);
                // The drawer is unlocked before the connection check, so it is released even when
                // the stop cannot be sent.
                MainActivity2.this.unlockDrawer();
                if (dogIdx != -1) {
                    MainActivity2 activity = MainActivity2.this;
                    if (activity.btService != null && BTConnectionService.connectionState == 2) {
                        if (MainActivity2.getScanTimer(activity) != null) {
                            MainActivity2.getScanTimer(MainActivity2.this).cancel();
                            MainActivity2.setScanTimer(MainActivity2.this, null);
                            MainActivity2.setPairingInProgress(MainActivity2.this, false);
                        }
                        MainActivity2.setScanTimer(MainActivity2.this, new Timer());
                        MainActivity2.setScanTask(MainActivity2.this, new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity2 activity = MainActivity2.this;
                                        if (activity.serviceBound) {
                                            AppUtils.showDialogWithNegativeButton(activity, R.string.collar_pairing_title,
                                                    R.string.collar_pairing_msg, R.string.dialog_ok);
                                            MainActivity2.this.serviceBound = false;
                                        }
                                    }
                                });
                            }
                        });
                        MainActivity2.this.btService.sendRecallStop(dogIdx);
                        try {
                            MainActivity2.getScanTimer(MainActivity2.this).schedule(MainActivity2.getScanTask(MainActivity2.this), 200L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (BTConnectionService.connectionState != 2) {
                        AppUtils.showDialogWithNegativeButton(activity, R.string.alert,
                                R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                }
            }
            // Sends a single tone. Any running repeat is cancelled first. No scan timer is armed
            // and no connection check is made.
            if ("com.zenvera.btle.action.SEND_RECALL_T_AUTO".equals(intent.getAction())) {
                if (MainActivity2.getRefreshTimer(MainActivity2.this) != null) {
                    MainActivity2.getRefreshTimer(MainActivity2.this).cancel();
                    MainActivity2.getRefreshTimer(MainActivity2.this).purge();
                    MainActivity2.setRefreshTimer(MainActivity2.this, null);
                    MainActivity2.setRefreshTask(MainActivity2.this, null);
                }
                int dogIdx = intent.getIntExtra("targetIdx", -1);
                if (dogIdx != -1) {
                    MainActivity2.this.btService.sendRecallTone(dogIdx);
                }
            }
            // The same repeat loop as the continuous start, but each tick sends a tone. Only
            // lockDrawer() is called, without the extra LOCKED_CLOSED mode.
            if ("com.zenvera.btle.action.SEND_RECALL_T".equals(intent.getAction())) {
                if (MainActivity2.getRefreshTimer(MainActivity2.this) != null) {
                    MainActivity2.getRefreshTimer(MainActivity2.this).cancel();
                    MainActivity2.getRefreshTimer(MainActivity2.this).purge();
                    MainActivity2.setRefreshTimer(MainActivity2.this, null);
                    MainActivity2.setRefreshTask(MainActivity2.this, null);
                }
                int dogIdx = intent.getIntExtra("targetIdx", -1);
                MainActivity2.this.lockDrawer();
                if (dogIdx != -1) {
                    MainActivity2 activity = MainActivity2.this;
                    if (activity.btService != null && BTConnectionService.connectionState == 2) {
                        if (MainActivity2.getScanTimer(activity) != null) {
                            MainActivity2.getScanTimer(MainActivity2.this).cancel();
                            MainActivity2.setScanTimer(MainActivity2.this, null);
                            MainActivity2.setPairingInProgress(MainActivity2.this, false);
                        }
                        MainActivity2.setScanTimer(MainActivity2.this, new Timer());
                        MainActivity2.setScanTask(MainActivity2.this, new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity2 activity = MainActivity2.this;
                                        if (activity.serviceBound) {
                                            AppUtils.showDialogWithNegativeButton(activity, R.string.collar_pairing_title,
                                                    R.string.collar_pairing_msg, R.string.dialog_ok);
                                            MainActivity2 activity1 = MainActivity2.this;
                                            activity1.serviceBound = false;
                                            activity1.unlockDrawer();
                                        }
                                    }
                                });
                            }
                        });
                        MainActivity2.setRefreshTimer(MainActivity2.this, new Timer());
                        MainActivity2.setRefreshTask(MainActivity2.this, new TimerTask() {
                            @Override
                            public void run() {
                                Timer timer = MainActivity2.this.pollTimer2;
                                if (timer != null) {
                                    timer.cancel();
                                    MainActivity2 activity1 = MainActivity2.this;
                                    activity1.pollTimer2 = null;
                                    activity1.serviceBound = false;
                                }
                                MainActivity2.this.pollTimer2 = new Timer();
                                MainActivity2.this.pollTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        MainActivity2.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainActivity2 activity = MainActivity2.this;
                                                if (activity.serviceBound) {
                                                    AppUtils.showDialogWithNegativeButton(activity,
                                                            R.string.collar_pairing_title,
                                                            R.string.collar_pairing_msg,
                                                            R.string.dialog_ok);
                                                    MainActivity2 activity1 = MainActivity2.this;
                                                    activity1.serviceBound = false;
                                                    activity1.unlockDrawer();
                                                }
                                            }
                                        });
                                    }
                                };
                                MainActivity2 activity1 = MainActivity2.this;
                                int count = activity1.retryCount;
                                if (count == 24) {
                                    activity1.retryCount = 0;
                                    activity1.btService.sendRecallStop(dogIdx);
                                    if (MainActivity2.this.prefs10.getBoolean("Cat_Phone", false)) {
                                        MainActivity2.this.sendBroadcast(new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT")
                                                .putExtra("action", false).putExtra("click", false));
                                    }
                                    try {
                                        MainActivity2 activity2 = MainActivity2.this;
                                        activity2.pollTimer2.schedule(activity2.pollTask, 200L);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    MainActivity2.this.refreshTimer.cancel();
                                    MainActivity2.this.refreshTimer.purge();
                                    MainActivity2.this.refreshTimer = null;
                                } else {
                                    count++;
                                    activity1.retryCount = count;
                                    activity1.btService.sendRecallTone(dogIdx);
                                    try {
                                        MainActivity2 activity2 = MainActivity2.this;
                                        activity2.pollTimer2.schedule(activity2.pollTask, 200L);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
                        MainActivity2.getRefreshTimer(MainActivity2.this).schedule(MainActivity2.getRefreshTask(MainActivity2.this), 1L, 500L);
                        try {
                            MainActivity2.getScanTimer(MainActivity2.this).schedule(MainActivity2.getScanTask(MainActivity2.this), 200L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (BTConnectionService.connectionState != 2) {
                        AppUtils.showDialogWithNegativeButton(activity, R.string.alert,
                                R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                }
            }
            if ("com.zenvera.btle.action.SEND_RECALL_L".equals(intent.getAction())) {
                int dogIdx = intent.getIntExtra("targetIdx", -1);
                // Defaults: "type" 0 and "on" true, so an intent that carries only targetIdx still
                // switches the light on.
                int sndIdx = intent.getIntExtra("type", 0);
                boolean isOn = intent.getBooleanExtra("on", true);
                if (dogIdx != -1) {
                    MainActivity2 activity = MainActivity2.this;
                    if (activity.btService != null && BTConnectionService.connectionState == 2) {
                        if (MainActivity2.getScanTimer(activity) != null) {
                            MainActivity2.getScanTimer(MainActivity2.this).cancel();
                            MainActivity2.setScanTimer(MainActivity2.this, null);
                            MainActivity2.setPairingInProgress(MainActivity2.this, false);
                        }
                        MainActivity2.setScanTimer(MainActivity2.this, new Timer());
                        MainActivity2.setScanTask(MainActivity2.this, new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity2 activity = MainActivity2.this;
                                        if (activity.serviceBound) {
                                            AppUtils.showDialogWithNegativeButton(activity, R.string.collar_pairing_title,
                                                    R.string.collar_pairing_msg, R.string.dialog_ok);
                                            MainActivity2.this.serviceBound = false;
                                        }
                                    }
                                });
                            }
                        });
                        // For these light modes the command is sent a second time after a short delay.
                        if (MainActivity2.getAppState(MainActivity2.this).devices != null
                                && MainActivity2.getAppState(MainActivity2.this).devices.get(dogIdx) != null
                                && (MainActivity2.getAppState(MainActivity2.this).devices.get(dogIdx).getLightMode() == 10
                                || MainActivity2.getAppState(MainActivity2.this).devices.get(dogIdx).getLightMode() == 30
                                || MainActivity2.getAppState(MainActivity2.this).devices.get(dogIdx).getLightMode() == 120)) {
                            // The delayed repeat runs on the main looper 150 ms after the
                            // immediate send below. So these modes send at 0 ms and about 150 ms,
                            // and the pairing check fires at 200 ms. btService is read again when
                            // the repeat runs, not captured now.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity2.this.btService.sendRecallLight(dogIdx, sndIdx, isOn);
                                }
                            }, 150L);
                        }
                        MainActivity2.this.btService.sendRecallLight(dogIdx, sndIdx, isOn);
                        try {
                            MainActivity2.getScanTimer(MainActivity2.this).schedule(MainActivity2.getScanTask(MainActivity2.this), 200L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (BTConnectionService.connectionState != 2) {
                        AppUtils.showDialogWithNegativeButton(activity, R.string.alert,
                                R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                }
            }
            // Continuous light command. Unlike the other start actions, no scan timer is armed
            // here, so the only pairing checks are the per-tick ones on pollTimer2.
            if ("com.zenvera.btle.action.SEND_RECALL_L_C_START".equals(intent.getAction())) {
                if (MainActivity2.getRefreshTimer(MainActivity2.this) != null) {
                    MainActivity2.getRefreshTimer(MainActivity2.this).cancel();
                    MainActivity2.getRefreshTimer(MainActivity2.this).purge();
                    MainActivity2.setRefreshTimer(MainActivity2.this, null);
                    MainActivity2.setRefreshTask(MainActivity2.this, null);
                }
                int dogIdx = intent.getIntExtra("targetIdx", -1);
                int sndIdx = intent.getIntExtra("type", 0);
                MainActivity2.this.lockDrawer();
                MainActivity2.getDrawerLayout(MainActivity2.this).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                if (dogIdx != -1) {
                    MainActivity2 activity = MainActivity2.this;
                    if (activity.btService != null && BTConnectionService.connectionState == 2) {
                        MainActivity2.setRefreshTimer(activity, new Timer());
                        MainActivity2.setRefreshTask(MainActivity2.this, new TimerTask() {
                            @Override
                            public void run() {
                                Timer timer = MainActivity2.this.pollTimer2;
                                if (timer != null) {
                                    timer.cancel();
                                    MainActivity2 activity1 = MainActivity2.this;
                                    activity1.pollTimer2 = null;
                                    activity1.serviceBound = false;
                                }
                                MainActivity2.this.pollTimer2 = new Timer();
                                MainActivity2.this.pollTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        MainActivity2.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainActivity2 activity = MainActivity2.this;
                                                if (activity.serviceBound) {
                                                    AppUtils.showDialogWithNegativeButton(activity,
                                                            R.string.collar_pairing_title,
                                                            R.string.collar_pairing_msg,
                                                            R.string.dialog_ok);
                                                    MainActivity2 activity1 = MainActivity2.this;
                                                    activity1.serviceBound = false;
                                                    activity1.unlockDrawer();
                                                }
                                            }
                                        });
                                    }
                                };
                                MainActivity2 activity1 = MainActivity2.this;
                                int count = activity1.retryCount;
                                // When the limit is reached, the loop sends sendRecallContinuous
                                // with "240" rather than sendRecallStop. This is the same code the
                                // L_C_STOP action sends.
                                if (count == 24) {
                                    activity1.retryCount = 0;
                                    activity1.btService.sendRecallContinuous(dogIdx, "240");
                                    if (MainActivity2.this.prefs10.getBoolean("Cat_Phone", false)) {
                                        MainActivity2.this.sendBroadcast(new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT")
                                                .putExtra("action", false).putExtra("click", false));
                                    }
                                    try {
                                        MainActivity2 activity2 = MainActivity2.this;
                                        activity2.pollTimer2.schedule(activity2.pollTask, 200L);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    MainActivity2.this.refreshTimer.cancel();
                                    MainActivity2.this.refreshTimer.purge();
                                    MainActivity2.this.refreshTimer = null;
                                } else {
                                    count++;
                                    activity1.retryCount = count;
                                    // "type" 0 selects "241", and any other value selects "242". A
                                    // missing extra defaults to 0.
                                    if (sndIdx == 0) {
                                        activity1.btService.sendRecallContinuous(dogIdx, "241");
                                    } else {
                                        activity1.btService.sendRecallContinuous(dogIdx, "242");
                                    }
                                    try {
                                        MainActivity2 activity2 = MainActivity2.this;
                                        activity2.pollTimer2.schedule(activity2.pollTask, 200L);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
                        MainActivity2.getRefreshTimer(MainActivity2.this).schedule(MainActivity2.getRefreshTask(MainActivity2.this), 1L, 500L);
                    } else if (BTConnectionService.connectionState != 2) {
                        AppUtils.showDialogWithNegativeButton(activity, R.string.alert,
                                R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                }
            }
            // Stops the continuous light. Any repeat loop is cancelled before the final code is
            // sent.
            if ("com.zenvera.btle.action.SEND_RECALL_L_C_STOP".equals(intent.getAction())) {
                MainActivity2.setReconnectAttempts(MainActivity2.this, 0);
                if (MainActivity2.getRefreshTimer(MainActivity2.this) != null) {
                    MainActivity2.getRefreshTimer(MainActivity2.this).cancel();
                    MainActivity2.getRefreshTimer(MainActivity2.this).purge();
                    MainActivity2.setRefreshTimer(MainActivity2.this, null);
                    MainActivity2.setRefreshTask(MainActivity2.this, null);
                }
                int dogIdx = intent.getIntExtra("targetIdx", -1);
                MainActivity2.this.unlockDrawer();
                if (dogIdx != -1) {
                    MainActivity2 activity = MainActivity2.this;
                    if (activity.btService != null && BTConnectionService.connectionState == 2) {
                        if (MainActivity2.getScanTimer(activity) != null) {
                            MainActivity2.getScanTimer(MainActivity2.this).cancel();
                            MainActivity2.setScanTimer(MainActivity2.this, null);
                            MainActivity2.setPairingInProgress(MainActivity2.this, false);
                        }
                        MainActivity2.setScanTimer(MainActivity2.this, new Timer());
                        MainActivity2.setScanTask(MainActivity2.this, new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity2 activity = MainActivity2.this;
                                        if (activity.serviceBound) {
                                            AppUtils.showDialogWithNegativeButton(activity, R.string.collar_pairing_title,
                                                    R.string.collar_pairing_msg, R.string.dialog_ok);
                                            MainActivity2.this.serviceBound = false;
                                        }
                                    }
                                });
                            }
                        });
                        // Ends the continuous light with the same "240" code the start loop sends
                        // when it reaches its limit.
                        MainActivity2.this.btService.sendRecallContinuous(dogIdx, "240");
                        try {
                            MainActivity2.getScanTimer(MainActivity2.this).schedule(MainActivity2.getScanTask(MainActivity2.this), 200L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (BTConnectionService.connectionState != 2) {
                        AppUtils.showDialogWithNegativeButton(activity, R.string.alert,
                                R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                }
            }
            if ("com.zenvera.btle.action.USE_PROXIMITY_SENSOR".equals(intent.getAction())) {
                if (intent.getBooleanExtra("proximitySensor", false)) {
                    // start(0) here and start(1) for shake mode use the same sensor listener.
                    // After either kind is stopped, unregisterSensorIfUnused decides whether the
                    // listener can be released.
                    if (MainActivity2.getSensorListener(MainActivity2.this) != null) {
                        MainActivity2.getSensorListener(MainActivity2.this).start(0);
                    }
                } else {
                    if (MainActivity2.getSensorListener(MainActivity2.this) != null) {
                        MainActivity2.getSensorListener(MainActivity2.this).stopProximity(null);
                    }
                    MainActivity2.unregisterSensorIfUnused(MainActivity2.this);
                }
            }
            if ("com.zenvera.btle.action.SHAKE_CONTROL_MODE".equals(intent.getAction())) {
                // shakeControl is stored as a string. The value "2" stops shake listening, and any
                // other number starts it. A missing value counts as "0".
                if (Integer.valueOf(MainActivity2.getPrefs(MainActivity2.this).getString("shakeControl", "0")).intValue() != 2) {
                    if (MainActivity2.getSensorListener(MainActivity2.this) != null) {
                        MainActivity2.getSensorListener(MainActivity2.this).start(1);
                    }
                } else {
                    if (MainActivity2.getSensorListener(MainActivity2.this) != null) {
                        MainActivity2.getSensorListener(MainActivity2.this).stopShake(null);
                    }
                    MainActivity2.unregisterSensorIfUnused(MainActivity2.this);
                }
            }
            if ("com.zenvera.btle.action.LOW_BATTERY".equals(intent.getAction())) {
                // The extra is multiplied by 10. The default of 1 gives setLowBattery(10), and 3
                // gives 30. A failure in setLowBattery is printed and ignored.
                int battIdx = intent.getIntExtra("lowBattery", 1);
                try {
                    MainActivity2.getAppState(MainActivity2.this).setLowBattery(battIdx * 10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if ("com.zenvera.btle.action.SHOW_KEYBOARD".equals(intent.getAction())) {
                // Types 1 to 5 pick the sticker hint. Any other value leaves the previous hint in
                // place.
                int type = intent.getIntExtra("type", 1);
                MainActivity2.setFirstLaunch(MainActivity2.this, false);
                MainActivity2.getEmptyStateLayout(MainActivity2.this).setVisibility(View.VISIBLE);
                // In Cat_Phone mode the map's bottom view is hidden only in view mode 1. Otherwise
                // bottomBar2 is hidden.
                if (MainActivity2.getPrefs(MainActivity2.this).getBoolean("Cat_Phone", false)) {
                    if (MainActivity2.viewMode == 1) {
                        MainActivity2.getMapFragment(MainActivity2.this).getBottomView().setVisibility(View.GONE);
                    }
                } else {
                    MainActivity2.this.bottomBar2.setVisibility(View.GONE);
                }
                MainActivity2.getSearchInput(MainActivity2.this).setEnabled(true);
                switch (type) {
                    case 1:
                        MainActivity2.getSearchInput(MainActivity2.this).setHint(R.string.sticker_truck);
                        break;
                    case 2:
                        MainActivity2.getSearchInput(MainActivity2.this).setHint(R.string.sticker_tree);
                        break;
                    case 3:
                        MainActivity2.getSearchInput(MainActivity2.this).setHint(R.string.sticker_dog);
                        break;
                    case 4:
                        MainActivity2.getSearchInput(MainActivity2.this).setHint(R.string.sticker_star);
                        break;
                    case 5:
                        MainActivity2.getSearchInput(MainActivity2.this).setHint(R.string.sticker_note);
                        break;
                    default:
                        break;
                }
                // Puts the cursor after any existing text before the keyboard opens.
                MainActivity2.getSearchInput(MainActivity2.this).setSelection(MainActivity2.getSearchInput(MainActivity2.this).length());
                MainActivity2.getSearchInput(MainActivity2.this).requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) MainActivity2.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED keeps the soft keyboard open until it is hidden explicitly.
                inputMethodManager.showSoftInput(MainActivity2.getSearchInput(MainActivity2.this), InputMethodManager.SHOW_FORCED);
                MainActivity2.hasLoaded = true;
            }
            if ("com.zenvera.btle.action.HIDE_KEYBOARD".equals(intent.getAction())) {
                MainActivity2.this.hideKeyboard();
            }
            if ("com.zenvera.btle.action.MOVE_COMPASS".equals(intent.getAction())) {
                MainActivity2.this.showCompassMode();
            }
            if ("com.zenvera.btle.action.MOVE_MAP".equals(intent.getAction())) {
                MainActivity2.moveToMap(MainActivity2.this);
            }
            if ("com.zenvera.btle.action.MOVE_ECOLLAR".equals(intent.getAction())) {
                MainActivity2.this.showRecallMode();
            }
            if ("com.zenvera.btle.action.USE_COMPETITION_MODE".equals(intent.getAction())) {
                // A missing "competition" extra gives catMode 0.
                MainActivity2.catMode = intent.getIntExtra("competition", 0);
                if (MainActivity2.getAppState(MainActivity2.this) != null) {
                    if (MainActivity2.catMode == 0) {
                        ArrayList<DogColor> colors = TrackingController.deviceColors;
                    } else {
                        ArrayList<DogColor> colors = TrackingController.deviceColors;
                    }
                }
                // Panels are reset only when entering a nonzero catMode while in view mode 3.
                if (MainActivity2.catMode != 0 && MainActivity2.viewMode == 3) {
                    MainActivity2.this.resetPanels();
                }
                // The current view mode is re-applied after catMode changes, and then the app
                // state is refreshed.
                MainActivity2.applyViewMode(MainActivity2.this, MainActivity2.viewMode);
                MainActivity2.getAppState(MainActivity2.this).refresh();
                if (MainActivity2.compassModeCode != 2) {
                    MainActivity2.applyViewMode(MainActivity2.this, MainActivity2.viewMode);
                    MainActivity2.setFirstLaunch(MainActivity2.this, false);
                    // competitionEnabled is set back to true 1000 ms later, on the main thread.
                    new Handler(MainActivity2.this.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity2.this.competitionEnabled = true;
                        }
                    }, 1000L);
                    try {
                        GoogleMap map = MapFragment.map;
                        if (map != null) {
                            map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                @Override
                                public void onSnapshotReady(Bitmap snapshot) {
                                    // The PNG is stored only when mapFragment.I() is true. The
                                    // send below runs either way with whatever pendingImageData
                                    // holds.
                                    if (MainActivity2.this.mapFragment.I()) {
                                        MapFragment fragment = MainActivity2.this.mapFragment;
                                        fragment.setPendingImage(AppUtils.bitmapToPngBytes(snapshot, fragment.listImageSize));
                                    }
                                    new ByteSendTask().doInBackground(new byte[][]{MainActivity2.this.mapFragment.pendingImageData});
                                }
                            });
                        }
                        // These two lines run before the snapshot callback, which arrives later.
                        MainActivity2.setConfigChange(MainActivity2.this, true);
                        MainActivity2.this.placeEndMarker();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if ("com.zenvera.btle.action.READ_DOGLIST_CHAR".equals(intent.getAction())) {
                BTConnectionService service = MainActivity2.this.btService;
                if (service != null && BTConnectionService.connectionState == 2) {
                    // This read is requested only with a bound service and connectionState 2.
                    // Otherwise the action is ignored.
                    service.readCharacteristic(11);
                }
            }
            if ("com.zenvera.btle.action.SEND_NAME".equals(intent.getAction())) {
                if (MainActivity2.getPrefs(MainActivity2.this).getBoolean("Cat_Phone", false)) {
                    MainActivity2.this.refreshDeviceCard();
                }
                MainActivity2 activity = MainActivity2.this;
                BTConnectionService service = activity.btService;
                if (service != null && BTConnectionService.connectionState == 2) {
                    try {
                        // A null track throws here and is caught, so no name is sent.
                        service.sendName(MainActivity2.getAppState(activity).track.getName(), MainActivity2.getAppState(MainActivity2.this).track.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if ("com.zenvera.btle.action.BACK_PAGE_MOVE".equals(intent.getAction())) {
                // Back navigation: view mode 1 goes to compass, 2 goes to recall, and anything
                // else goes to the map.
                int mode = MainActivity2.viewMode;
                if (mode == 1) {
                    MainActivity2.this.showCompassMode();
                } else if (mode == 2) {
                    MainActivity2.this.showRecallMode();
                } else {
                    MainActivity2.moveToMap(MainActivity2.this);
                }
            }
            if ("com.zenvera.btle.action.BACK_FINISH".equals(intent.getAction())) {
                MainActivity2.setExitPending(MainActivity2.this, true);
                // The current connection state is passed along so the exit path can depend on it.
                MainActivity2.applyExitMode(MainActivity2.this, BTConnectionService.connectionState);
            }
            if ("com.zenvera.btle.action.PTT_FIRST_SELECT".equals(intent.getAction())) {
                MainActivity2.this.refreshDeviceCard();
            }
            // Ignored while catMode is 1. A missing "click" extra counts as true and a missing
            // "action" as false.
            if ("com.zenvera.btle.action.PTT_CLICK_EVENT".equals(intent.getAction()) && MainActivity2.catMode != 1) {
                MainActivity2.this.sendRecallCommand(intent.getBooleanExtra("action", false), intent.getBooleanExtra("click", true));
            }
            if ("com.zenvera.btle.action.PTT_USING_SET".equals(intent.getAction())) {
                // The PTT flag is read but not acted upon.
                intent.getBooleanExtra("ptt", true);
            }
            // Screen on/off re-applies the keyguard only in Cat_Phone mode and only on the device
            // model checked here.
            if ((intent.getAction().equals("android.intent.action.SCREEN_OFF")
                    || intent.getAction().equals("android.intent.action.SCREEN_ON"))
                    && MainActivity2.getPrefs(MainActivity2.this).getBoolean("Cat_Phone", false) && Build.MODEL.equals("S48c")) {
                MainActivity2.this.updateKeyguard(false);
            }
            // A change of location provider clears the dialog flag.
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                MainActivity2.applyDialogFlag(MainActivity2.this, false);
            }
            if ("com.zenvera.btle.action.POLYLINE_TEST_COUNT".equals(intent.getAction())) {
                // The body posts to the UI thread because it adds and removes views.
                MainActivity2.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty bar is filled only when TrackingController.defaultUnit is above
                        // 3. It gets one TextView for each device with moveCount above 0.
                        if (MainActivity2.this.bottomBar.getChildCount() == 0) {
                            LinkedHashMap<Integer, DogTracker> devices = MainActivity2.this.dogManager.devices;
                            if (devices != null && devices.size() != 0) {
                                TrackingController manager = MainActivity2.this.dogManager;
                                if (TrackingController.defaultUnit > 3) {
                                    Iterator<Integer> iterator = manager.devices.keySet().iterator();
                                    try {
                                        while (iterator.hasNext()) {
                                            int dog = iterator.next().intValue();
                                            DogTracker d = MainActivity2.this.dogManager.devices.get(dog);
                                            if (d.moveCount > 0) {
                                                TextView textview = new TextView(MainActivity2.this);
                                                textview.setTextSize(13.0F);
                                                textview.setTextColor(Color.BLACK);
                                                // The view id is set to the device's dogId, so a
                                                // child can be mapped back to its entry in
                                                // dogManager.devices.
                                                textview.setId(d.dogId);
                                                MainActivity2.this.bottomBar.addView(textview);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            int childCount = MainActivity2.this.bottomBar.getChildCount();
                            MainActivity2 activity = MainActivity2.this;
                            // A bar holding fewer children than defaultUnit is cleared, and it is
                            // rebuilt on the next broadcast.
                            if (childCount < TrackingController.defaultUnit) {
                                activity.bottomBar.removeAllViews();
                            } else {
                                for (int i = 0; i < MainActivity2.this.bottomBar.getChildCount(); i++) {
                                    Log.d("dev ", " line_parent_view.getChildAt(i).getId(): " + MainActivity2.this.bottomBar.getChildAt(i).getId());
                                    MainActivity2 activity1 = MainActivity2.this;
                                    DogTracker d = activity1.dogManager.devices.get(activity1.bottomBar.getChildAt(i).getId());
                                }
                            }
                        }
                    }
                });
            }
        }
    };
}
