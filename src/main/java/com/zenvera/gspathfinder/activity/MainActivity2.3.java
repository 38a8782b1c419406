package com.zenvera.gspathfinder.activity;

import app.dialog.AppUtils;
import app.dialog.RoutePointComparator;

import android.animation.Animator;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.os.Process;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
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

import app.ui.PreferenceUtil;
import app.ui.KeyguardBaseActivity;
import app.ui.MainDelayedCall;
import app.ui.BluetoothReconnectTask;

import app.adapter.RecyclerItemAdapter;
import app.audio.TextJoiner;
import app.map.CompassFragment;
import app.map.MapFragment;
import app.map.TrackingFragment;
import app.map2.ProximityController;
import app.model.DogTracker;
import app.map2.TrackingController;
import app.list.DogStateLayout;

import app.drawer.DrawerToggleHelper;
import app.color.ColorPicker;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.customview.RippleBackground;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.material.navigation.NavigationView;

import io.codetail.widget.RevealFrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen: hosts the map, compass and tracking fragments, the navigation drawer with its
 * device list, and the Bluetooth connection status. The static helpers below give other classes
 * access to fields and steps by taking the activity as an argument.
 */
public class MainActivity2 extends KeyguardBaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, RecyclerView.q_2, TrackingFragment.ControlListener
{
    /**
     * Shared by every instance and null until assigned elsewhere; refreshDeviceList clears and
     * refills it in place.
     */
    public static ArrayList<DogTracker> dogList = null;
    /**
     * Decides what a confirmed exit does: 2 kills the process, any other value places an end
     * marker.
     */
    public static int compassModeCode = 2;

    public Toolbar toolbar;

    public ImageView btConnectionIcon;
    public TrackingController dogManager;
    public BTConnectionService btService = null;
    public ProximityController proximityController = null;
    public Vibrator vibrator;
    public TextView statusText;
    public Button mapTabButton;
    public Button compassTabButton;
    public Button actionButton;
    public SharedPreferences prefs10;
    public DrawerToggleHelper connectionHelper;
    public FrameLayout contentFrame;
    public FrameLayout compFrame;
    public FrameLayout ecollarFrame;
    public FrameLayout bottomFrame;
    public AlertDialog dialog;
    public ImageButton menuButton;
    public FrameLayout headerFrame;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public RecyclerItemAdapter deviceListAdapter;
    public ColorPicker colorPicker;
    public Button actionButton2;
    public EditText noteInput;
    public ConstraintLayout bottomPanel;
    public LinearLayout bottomBar;
    public ConstraintLayout bottomBar2;
    public LinearLayout bottomBar3;
    public DogStateLayout dogStateLayout;
    public RippleBackground rippleView;
    public RevealFrameLayout revealLayout;
    public boolean isRunning = false;
    public boolean groupExpanded = false;
    public boolean isPending = false;
    public boolean exitPending = false;
    public boolean connectPending = false;
    public boolean isBusy = false;
    public boolean autoCenter = true;
    public boolean drawerOpen = false;
    public int elapsedSeconds = 0;
    public Timer pollTimer2 = null;
    public TimerTask pollTask = null;
    public Timer refreshTimer = null;
    public TimerTask refreshTask = null;
    public boolean dialogShown = false;
    public WindowManager windowManager = null;
    public WindowManager.LayoutParams overlayParams;
    public View overlayView;

    public boolean bleStarted = false;
    public boolean firstRun = true;
    public boolean cardShown = false;
    public boolean keyboardVisible = false;
    public boolean hintEnabled = true;

    public void lockDrawer() {
        drawerLayout.requestDisallowInterceptTouchEvent(true);
        // Lock mode 1 is DrawerLayout.LOCK_MODE_LOCKED_CLOSED: the drawer stays closed and ignores
        // swipes until unlocked.
        drawerLayout.setDrawerLockMode(1);
    }

    public View.OnClickListener pairClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // 8388611 is Gravity.START.
            MainActivity2.this.drawerLayout.c(8388611);

            // Pairing opens only while no hunter is stored.
            if(MainActivity2.this.prefs10.getString("hunter", null) == null) {
                try {
                    Intent intent = new Intent(MainActivity2.this, PairingActivity2.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing PairingActivity2 on the stack
                    // instead of stacking a second copy.
                    final int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
                    intent.addFlags(flag);
                    intent.putExtra("activity", "main");
                    MainActivity2.this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };

    public View.OnClickListener groupToggleListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The two states are exclusive: the menu groups and the device list are never shown
            // together.
            if (MainActivity2.this.groupExpanded)
            {
                MainActivity2.this.groupExpanded = false;
                MainActivity2.this.menuButton.setImageResource(R.drawable.menu_ic_location_arrow_down);
                MainActivity2.this.navigationView.getMenu().setGroupVisible(R.id.group1, true);
                MainActivity2.this.navigationView.getMenu().setGroupVisible(R.id.group2, true);

                MainActivity2.this.recyclerView.setVisibility(View.GONE);
            }
            else
            {
                MainActivity2.this.groupExpanded = true;
                MainActivity2.this.menuButton.setImageResource(R.drawable.menu_ic_location_arrow_up);
                MainActivity2.this.navigationView.getMenu().setGroupVisible(R.id.group1, false);
                MainActivity2.this.navigationView.getMenu().setGroupVisible(R.id.group2, false);

                MainActivity2 activity = MainActivity2.this;
                // The list is rebuilt only while isRunning is false; otherwise the expand shows
                // whatever refreshDeviceList last produced.
                if (!activity.isRunning) {
                    activity.refreshDeviceList();
                }

                MainActivity2.this.recyclerView.setVisibility(View.VISIBLE);
            }
        }
    };
    public h_2 fragmentManager;
    public TrackingFragment trackingFragment;
    public MapFragment mapFragment;
    public CompassFragment compassFragment;
    public LocationCallback locationCallback;
    public FusedLocationProviderClient fusedLocationClient;
    public boolean compassMode = false;
    public Timer pollTimer;
    public Location lastLocation = null;
    public int lastUpdateCount = 0;
    public boolean hasConnected = false;
    public Animator pulseAnimator = null;
    public Animation fadeOut;
    public CardView infoCard = null;
    public TimerTask blinkTask = null;
    public Timer blinkTimer = null;
    public float alphaValue = 0;
    public boolean animateEnabled = true;
    public int selectedIndex = -1;
    public boolean competitionEnabled = false;
    public int currentLevel = 0;

    /**
     * These static accessors take the activity explicitly; each setter returns the value it stored
     * so callers can use it inside an expression.
     */
    public static RecyclerItemAdapter getDeviceListAdapter(MainActivity2 activity) {
        return activity.deviceListAdapter;
    }

    public static SharedPreferences getPrefs(MainActivity2 activity) {
        return activity.prefs10;
    }

    public static void connectIfPaired(MainActivity2 activity)
    {
        // Connection state 2 is treated as connected, as in updateBleDisconnectPopup, so nothing
        // happens while connected or with no service bound.
        if (activity.btService != null && BTConnectionService.connectionState != 2)
        {
            String hunter = activity.prefs10.getString("hunter", null);
            if (hunter != null)
            {
                // Alerts are switched off before a reconnect is tried, even when the adapter check
                // below then fails.
                TrackingController.enableAlerts = false;
                if (activity.btService.bluetoothAdapter.getState() == BluetoothDevice.BOND_BONDED)
                {
                    // No reconnect is queued while the label names the pairing screen, so that
                    // screen is not interrupted.
                    if (!TrackingController.label.contains("PairingActivity2"))
                    {
                        Handler handler = new Handler(activity.getMainLooper());
                        // The reconnect runs one second later on the main looper, not inline.
                        handler.postDelayed(new MainDelayedCall(activity, hunter), 1000L);
                    }
                }
            }
            else
            {
                // Without a stored hunter there is nothing to reconnect to, so a not-paired popup
                // is requested instead.
                activity.sendBroadcast(new Intent("com.zenvera.btle.action.POPUP_NOT_PAIRED"));
            }
        }
    }

    public static void invokeRefreshDeviceList(MainActivity2 activity) {
        activity.refreshDeviceList();
    }

    public static void startPollTimer(MainActivity2 activity)
    {
        // A new Timer each time, because a Timer stopped by cancelPollTimer cannot be scheduled
        // again.
        activity.pollTimer = new Timer();
        BluetoothReconnectTask r = new BluetoothReconnectTask(activity);
        // First run after 2 s, then every 2 s, on the Timer's own thread rather than the UI
        // thread.
        activity.pollTimer.schedule(r, 2000L, 2000L);
    }

    public static Toolbar getToolbar(MainActivity2 activity) {
        return activity.toolbar;
    }

    public static LinearLayout getBottomBar3(MainActivity2 activity) {
        return activity.bottomBar3;
    }

    public static DogStateLayout getDogStateLayout(MainActivity2 activity) {
        return activity.dogStateLayout;
    }

    public static MapFragment getMapFragment(MainActivity2 activity) {
        return activity.mapFragment;
    }

    public static AlertDialog getDialog(MainActivity2 activity) {
        return activity.dialog;
    }

    public static AlertDialog setDialog(MainActivity2 activity, AlertDialog dialog) {
        activity.dialog = dialog;
        return dialog;
    }

    public static boolean setConnectPending(MainActivity2 activity, boolean value) {
        activity.connectPending = value;
        return value;
    }

    public static boolean setPending(MainActivity2 activity, boolean value) {
        activity.isPending = value;
        return value;
    }

    public static TrackingFragment getTrackingFragment(MainActivity2 activity) {
        return activity.trackingFragment;
    }

    public static Timer getPollTimer2(MainActivity2 activity) {
        return activity.pollTimer2;
    }

    public static Timer setPollTimer2(MainActivity2 activity, Timer timer) {
        activity.pollTimer2 = timer;
        return timer;
    }

    public static TimerTask getPollTask(MainActivity2 activity) {
        return activity.pollTask;
    }

    public static TimerTask setPollTask(MainActivity2 activity, TimerTask task) {
        activity.pollTask = task;
        return task;
    }

    public static Timer getRefreshTimer(MainActivity2 activity) {
        return activity.refreshTimer;
    }

    public static Timer setRefreshTimer(MainActivity2 activity, Timer timer) {
        activity.refreshTimer = timer;
        return timer;
    }

    public static TimerTask getRefreshTask(MainActivity2 activity) {
        return activity.refreshTask;
    }

    public static TimerTask setRefreshTask(MainActivity2 activity, TimerTask task) {
        activity.refreshTask = task;
        return task;
    }

    public static DrawerLayout getDrawerLayout(MainActivity2 activity) {
        return activity.drawerLayout;
    }

    public static int setElapsedSeconds(MainActivity2 activity, int seconds) {
        activity.elapsedSeconds = seconds;
        return seconds;
    }

    public static ProximityController getProximityController(MainActivity2 activity) {
        return activity.proximityController;
    }

    // Stops the sensor listener when only shake control would have used it
    public static void unregisterSensorIfUnused(MainActivity2 activity)
    {
        boolean proximitySensor = activity.prefs10.getBoolean("proximitySensor", false);
        int shakeControl = PreferenceUtil.getIntPref(activity.prefs10, "shakeControl", "0");
        ProximityController controller = activity.proximityController;
        if (controller != null && !proximitySensor && shakeControl == 2)
        {
            controller.sensorManager.unregisterListener(controller);
        }
    }

    public static boolean setAutoCenter(MainActivity2 activity, boolean value) {
        activity.autoCenter = value;
        return value;
    }

    public static ConstraintLayout getBottomPanel(MainActivity2 activity) {
        return activity.bottomPanel;
    }

    public static EditText getNoteInput(MainActivity2 activity) {
        return activity.noteInput;
    }

    public static void invokeRefreshUi(MainActivity2 activity) {
        activity.refreshUi();
    }

    public static void invokeUpdateLevel(MainActivity2 activity, int level) {
        activity.updateLevel(level);
    }

    public static boolean setBusy(MainActivity2 activity, boolean value) {
        activity.isBusy = value;
        return value;
    }

    public static boolean setExitPending(MainActivity2 activity, boolean value) {
        activity.exitPending = value;
        return value;
    }

    public static void invokeHandleBackExit(MainActivity2 activity, int mode) {
        activity.handleBackExit(mode);
    }

    public static void invokeSetFollowMode(MainActivity2 activity, boolean value) {
        activity.setFollowMode(value);
    }

    public static void invokeShowCompass(MainActivity2 activity, boolean value) {
        activity.showCompass(value);
    }

    public static void invokeUpdateBtStatus(MainActivity2 activity, boolean connected) {
        activity.updateBtStatus(connected);
    }

    public static void cancelPollTimer(MainActivity2 activity) {
        if (activity.pollTimer != null) {
            // cancel stops future runs and purge drops the cancelled tasks from the queue. The
            // field stays set, so calling this again is harmless.
            activity.pollTimer.cancel();
            activity.pollTimer.purge();
        }
    }

    public static void killApp(MainActivity2 activity)
    {
        try
        {
            activity.moveTaskToBack(true);
            activity.finish();
            // Killing the process ends everything at once, so onDestroy may never run.
            Process.killProcess(Process.myPid());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void saveHistoryImage(MainActivity2 activity, int id, byte[] data) {
        if (data != null) {
            // Null data is ignored; the history folder is created on the first save.
            File file = new File(activity.getFilesDir() + "/history");
            if (!file.exists()) {
                file.mkdirs();
            }
            // The id names the file, e.g. id 7 is written to files/history/7.png.
            AppUtils.saveBitmap(String.format(activity.getFilesDir() + "/history/%d.png", Integer.valueOf(id)),
                    BitmapFactory.decodeByteArray(data, 0, data.length));
        }
    }

    public static  String formatCountLabel(MainActivity2 activity, int count) {
        String str;
        // Zero yields an empty label rather than brackets around 0.
        if (count == 0) {
            str = "";
        } else {
            str = TextJoiner.join("[", count, "]");
        }
        return str;
    }

    public static TrackingController getDogManager(MainActivity2 activity) {
        return activity.dogManager;
    }

    public static  ArrayList getDeviceList() {
        return dogList;
    }

    public final void handleBackExit(int mode)
    {
        // With Cat_Phone set, every mode gets the confirmation dialog; otherwise only modes 1 and
        // 2 do, and any other mode exits at once.
        if (prefs10.getBoolean("Cat_Phone", false))
        {
            AppUtils.showDialogWithPositiveNegativeIds(MainActivity2.this, R.string.alert, R.string.app_exit_message, R.string.cancel, R.string.dialog_ok, new DismissOnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // Clearing exitPending lets the next back press ask again.
                    MainActivity2.this.exitPending = false;
                }
            }, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Handler() binds to the calling thread's looper, here the dialog's main
                    // thread; the exit step runs one second after OK.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            try
                            {
                                // Only compassModeCode 2 kills the process; any other value places
                                // an end marker instead.
                                if (MainActivity2.compassModeCode != 2)
                                {
                                    MainActivity2.this.placeEndMarker();
                                }
                                else
                                {
                                    MainActivity2.killApp(MainActivity2.this);
                                }
                                return;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            return;
                        }
                    }, 1000L);
                    return;
                }
            });
            return;
        }
        else if (mode != 2 && mode != 1)
        {
            try
            {
                moveTaskToBack(true);
                this.finish();
                Process.killProcess(Process.myPid());
                return;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
        else
        {
            AppUtils.showDialogWithPositiveNegativeIds(MainActivity2.this, R.string.alert, R.string.app_exit_message, R.string.cancel, R.string.dialog_ok, new DismissOnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    MainActivity2.this.exitPending = false;
                }
            }, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            try
                            {
                                if (MainActivity2.compassModeCode != 2)
                                {
                                    MainActivity2.this.placeEndMarker();
                                }
                                else
                                {
                                    MainActivity2.killApp(MainActivity2.this);
                                }
                                return;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            return;
                        }
                    }, 1000L);
                    return;
                }
            });
        }
    }

    public void hidePopupIfReady() {
        // Any failure, such as a null overlayView, is swallowed and the overlay stays as it was.
        try {
            // In the background the activity is brought forward before the overlay is hidden, but
            // only when an overlay window manager exists; in the foreground the overlay is just
            // hidden.
            if (isAppInBackground(MainActivity2.this)) {
                if (windowManager != null) {
                    getApplication().startActivity(new Intent(MainActivity2.this, MainActivity2.class));
                    overlayView.setVisibility(View.GONE);
                }
            } else {
                overlayView.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    public final void updateBleDisconnectPopup() {
        // Any state other than 2 counts as disconnected and raises the disconnect popup; state 2
        // closes it.
        if (BTConnectionService.connectionState != 2) {
            updateBtStatus(false);
            sendBroadcast(new Intent("com.zenvera.btle.action.POPUP_BLE_DISCONNECT"));
        } else {
            updateBtStatus(true);
            sendBroadcast(new Intent("com.zenvera.btle.action.POPUP_CLOSE"));
        }

    }

    /**
     * Rebuilds the shared static dogList in place, so dogList must already be non-null. The
     * adapter gets this same list object, not a copy.
     */
    public final void refreshDeviceList() {
        dogList.clear();
        DogTracker dog;
        // The selected device goes in first unless it is paused; the sort below can still move it.
        if (dogManager.selectedDevice != null && !dogManager.selectedDevice.isPaused ) {
            dogList.add(dogManager.selectedDevice);
        }
        for ( Integer localID : this.dogManager.devices.keySet()) {
            dog = dogManager.devices.get(localID);
            // Other devices are listed only when they have moved at least once, are not in marker
            // mode 1, and are not paused.
            if (dog.moveCount != 0) {
              if (dog.markerMode != 1) {
                  if (!dog.isPaused) {
                      dogList.add(dog);
                  }
                 }
            }
        }
        // Uses the same sortOrder as dogManager's own list adapter.
        Collections.sort(dogList, new RoutePointComparator(dogManager.doglistAdapter.sortOrder));

        deviceListAdapter.items = dogList;
        // Marks the list as built, so groupToggleListener stops rebuilding it on each expand until
        // isRunning is cleared.
        this.isRunning = true;
        deviceListAdapter.a.a();
    }

    /**
     * Button listener with no action of its own.
     */
    public static class NoOpClickListener implements DialogInterface.OnClickListener { @Override public void onClick(DialogInterface dialog, int which) {} }
    /**
     * Base for cancel buttons; handleBackExit extends it to also clear exitPending.
     */
    public static class DismissOnClickListener implements DialogInterface.OnClickListener { @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } }
}
