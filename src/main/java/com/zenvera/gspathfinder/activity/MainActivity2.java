/*
 * Runs the main tracking screen, where a map, a compass and an e-collar control panel take turns
 * in shared frames while a bound Bluetooth service talks to the collars and fused location updates
 * move the own position. Broadcast intents carry most of the traffic: bluetoothReceiver,
 * registered once during onResume setup, turns service events and UI requests into status changes,
 * collar commands and panel switches, and sendRecallCommand turns button and PTT presses back into
 * those same broadcasts. Each location result goes through the filter built in
 * initLocationTracking and then into handleLocation, which updates the map, every tracker and the
 * selected device. compassModeCode ties saveRecording, placeEndMarker and RecordSaveTask into an
 * open, close and save cycle for hunt records. Setup waits until firstRun is cleared, by the intro
 * result or by permissions already granted, and then onResume builds views, fragments and the
 * receiver once per instance.
 */
package com.zenvera.gspathfinder.activity;

import app.dialog.AppUtils;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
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
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.customview.RippleBackground;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.material.navigation.NavigationView;
import app.list.DogStateLayout;
import io.codetail.widget.RevealFrameLayout;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import app.map.CompassFragment;
import app.map.MapFragment;
import app.model.DogMarkerTracker;
import app.model.TrackPoint;
import app.model.StyleConfig;
import app.map2.TrackingController;
import app.map2.ProximityController;
import app.adapter.RecyclerItemAdapter;
import app.ui.KeyguardBaseActivity;
import app.db.DogDatabase;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import androidx.cardview.widget.CardView;
import com.google.android.gms.maps.GoogleMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import app.dialog.RoutePointComparator;
import android.animation.Animator;
import android.bluetooth.BluetoothDevice;
import android.graphics.BitmapFactory;
import android.os.Process;
import app.ui.PreferenceUtil;
import app.ui.MainDelayedCall;
import app.ui.BluetoothReconnectTask;
import app.audio.TextJoiner;
import app.map.TrackingFragment;
import java.io.File;
import java.util.Collections;
import app.dialog.DialogResources;
import app.dialog.DialogViews;
import android.provider.Settings;
import androidx.appcompat.view.ContextThemeWrapper;
import app.list.TitledDialogBuilder;
import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import theme.ThemeColors;
import java.util.List;
import android.database.Cursor;
import android.os.Message;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import app.list.TimerPanel;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import app.map.DialogHostCallback;
import app.map2.AddressFormatter;
import android.net.Uri;
import android.view.MenuItem;
import android.view.MotionEvent;
import androidx.core.view.GravityCompat;
import com.zenvera.gspathfinder.test.TestListActivity;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import app.model.MapMarkerHolder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.animation.AnimationUtils;
import app.ui.MarketLinkClickListener;
import app.ui.TaskCompleteListener;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentManager;
import app.ui.ActionFilterUtils;
import app.ui.MainDrawerListener;
import app.ui.MainLayoutListener;
import app.ui.MainMenuClickListener;
import app.ui.MainQuickMenuClickListener;
import android.view.GestureDetector;
import app.map.OverlayRefresher;

public class MainActivity2 extends KeyguardBaseActivity
        implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener,
        RecyclerView.OnItemTouchListener, TrackingFragment.ControlListener {
    /**
     * Set to the running activity in onCreate and set to null at the very start of onDestroy, so
     * any static reader sees null as soon as destruction begins.
     */
    public static MainActivity2 instance;
    /**
     * Set from the "competition" extra of USE_COMPETITION_MODE. Any non-zero value makes
     * setTabSelected disable the recall tab and makes tab_recall clicks do nothing; value 1 also
     * makes PTT click events ignored and makes back from the compass view go to the map instead of
     * recall.
     */
    public static int catMode;
    /**
     * Hunt phase shared by saveRecording and placeEndMarker, starting at 2. At 2 saveRecording
     * opens a new hunt and placeEndMarker returns at once; saveRecording always leaves it at 0,
     * where saveRecording itself returns early, and placeEndMarker sets it back to 2 after closing
     * the hunt.
     */
    public static int compassModeCode = 2;
    /**
     * Front panel: showMainPanel and resetPanels set 1, showCompassMode sets 2, showRecallMode
     * sets 3. Each show method checks it first and, when already in its own mode, only sets
     * autoCenter back to true.
     */
    public static int viewMode = 1;
    /**
     * Own position as a TrackPoint. It is built either in onResume from the best last-known
     * location or in handleLocation from the first callback result, and afterwards handleLocation
     * updates it in place; BT_CONNECTED is ignored while it is still null.
     */
    public static TrackPoint lastLocation2;
    /**
     * True after SHOW_KEYBOARD opened the note input; hideKeyboard clears it. The one-time setup
     * in onResume hides the keyboard only while it is false.
     */
    public static boolean hasLoaded;
    /**
     * Backing list of the drawer recycler. onResume creates it once and hands it to
     * deviceListAdapter; refreshDeviceList clears and refills it in place, and several receiver
     * branches add or remove single entries and then notify the adapter.
     */
    public static ArrayList<DogMarkerTracker> dogList;
    /**
     * Holds the slide_in_right animation loaded in onCreate; fadeOut2 holds slide_out_right,
     * animationIn slide_in_left and animationOut slide_out_left. The show methods reassign their
     * durations and listeners on every panel switch, setting a listener to null where the next
     * switch must not run it.
     */
    public Animation fadeOut;
    public Animation fadeOut2;
    public Animation animationIn;
    public Animation animationOut;
    public FragmentManager fragmentManager;
    /**
     * Replaced on each initLocationTracking call, after the previous callback has been removed
     * from the old client; onDestroy removes locationCallback from whichever client is current.
     */
    public FusedLocationProviderClient fusedLocationClient;
    public SettingsClient settingsClient;
    public LocationRequest locationRequest;

    // ==================================================
    // Main map fragment
    // ==================================================
    public MapFragment mapFragment;
    /**
     * Rebuilt by every initLocationTracking call. The same object has to be handed to
     * removeLocationUpdates, which is why it is kept in a field rather than as a local.
     */
    public LocationCallback locationCallback;

    // ==================================================
    // Main compass fragment
    // ==================================================
    public CompassFragment compassFragment;
    /**
     * The e-collar panel. Created once during onResume setup and committed into fr_ecollar by the
     * first showRecallMode call; gpsEnabled records that the commit has happened.
     */
    public TrackingFragment trackingFragment;
    /**
     * Holds the map fragment. showRecallMode shrinks its height to make room for the recall
     * controller, while showMainPanel, showCompassMode coming from recall, and resetPanels give it
     * MATCH_PARENT again.
     */
    public FrameLayout contentFrame;
    /**
     * The fr_unavailable frame. It is shown while no own position is known or GPS is off, and
     * hidden once a position arrives or checkGpsEnabled finds the GPS provider enabled.
     */
    public FrameLayout compFrame;
    /**
     * The fr_compass container that the compass fragment is committed into; the show methods slide
     * it in and out and set it GONE outside compass mode.
     */
    public FrameLayout bottomFrame;
    /**
     * The fr_ecollar container of the e-collar panel; it is faded in by showRecallMode and set to
     * alpha 0 and GONE by the other show methods.
     */
    public FrameLayout ecollarView;
    /**
     * Notice shown when the history limit is reached. NEW_HISTORY builds it on first use, keeps it
     * here and shows it again only when it is not already showing.
     */
    public AlertDialog dialog;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public ImageView btConnectionIcon;
    public TextView statusText;
    public ImageButton menuButton;
    /**
     * Drawer header area whose click listener updateBtStatus swaps: groupToggleListener while
     * connected, pairClickListener while disconnected.
     */
    public FrameLayout contentFrame2;
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public RecyclerItemAdapter deviceListAdapter;
    /**
     * Fed every touch that the recycler intercepts, so DogTapListener can turn a confirmed single
     * tap on a drawer row into a camera move.
     */
    public GestureDetectorCompat gestureDetector;
    public Button mapTabButton;
    public Button compassTabButton;
    public Button actionButton;
    public Toolbar toolbar;
    /**
     * Default shared preferences. Cat_Phone switches many UI paths to the card and PTT layout,
     * "hunter" is the saved device connect is given, "lock" blocks collar commands, and
     * shakeControl and proximitySensor drive the sensor controller.
     */
    public SharedPreferences prefs10;
    /**
     * Drawer toggle that links the drawer to the toolbar; onResume registers it as a drawer
     * listener and syncs its state once.
     */
    public ActionBarDrawerToggle connectionHelper;
    /**
     * Toolbar ib_list button. Every onResume hands it to trackingFragment as mapListButton and
     * makes the fragment its click listener; the show methods only change its visibility.
     */
    public Button closeButton;
    /**
     * Toolbar btn_quick button, visible only on the map panel; setMenuEnabled dims it to half
     * alpha and makes it unclickable when disabled.
     */
    public Button actionButton2;
    /**
     * TrackingController singleton taken in onResume. Its devices map is keyed by dog id,
     * selectedDevice is treated separately from the other trackers, and it also caches the marker
     * bitmaps and views that onDestroy releases.
     */
    public TrackingController dogManager;
    public ConstraintLayout bottomPanel;
    public DogDatabase appSettings;
    public EditText noteInput;
    public LinearLayout bottomBar;
    public ConstraintLayout bottomBar2;
    /**
     * Content of the Cat_Phone info card. refreshDeviceCard creates it on first use, so null means
     * the card has never been built; setListMode returns early in that case.
     */
    public DogStateLayout catPhoneHelper;
    /**
     * Ripple view wrapping the info card; onControlPressed starts its animator set on press for
     * levels other than 1 and 3 and ends it on release.
     */
    public RippleBackground rippleView;
    public RevealFrameLayout revealLayout;
    /**
     * Outer layout of the Cat_Phone card, added to bottomBar2 on first build; shown with the card
     * and set GONE when the list mode resets or the device disconnects.
     */
    public LinearLayout bottomBar3;
    public View overlayView;
    public WindowManager.LayoutParams overlayParams;
    /**
     * Best last-known location found by onResume, that is the one with the smallest accuracy value
     * among enabled providers; initLocationTracking replays it through handleLocation so the map
     * has a position before the first callback.
     */
    public Location lastLocation3 = null;

    //==============================================================
    //BLuetooth service connection
    //===============================================================
    public BTConnectionService btService = null;
    /**
     * Created in onResume setup; every use checks for null first.
     */
    public ProximityController proximityController = null;
    /**
     * Set true by refreshDeviceList. groupToggleListener rebuilds the drawer list on expand only
     * while it is still false.
     */
    public boolean isRunning = false;
    /**
     * Set in onServiceConnected; onDestroy unbinds and stops the service only when it is true.
     */
    public boolean serviceBound = false;
    /**
     * Read by onBackPressed and onKeyLongPress, which close the drawer first while it is true.
     */
    public boolean drawerOpen = false;
    /**
     * Lets handleLocation move the camera onto the own position on the first update only.
     */
    public boolean cameraCentered = false;
    public boolean isPaused = false;
    public boolean isTracking = false;
    public boolean compassShown = false;
    public boolean ecollarShown = false;
    public boolean listShown = false;
    public boolean mapReady = false;
    /**
     * Set by setListMode("sticker") and cleared by every other list mode on Cat_Phone; while true
     * sendRecallCommand refuses to send.
     */
    public boolean dialogShown = false;
    /**
     * False while a panel switch animation runs and set back to true when the animation chain
     * ends. Tab clicks act only while it is true, which keeps a second switch from starting
     * mid-animation; SHOW_KEYBOARD, the show methods and resetPanels also clear it.
     */
    public boolean autoCenter = true;
    public boolean animating = false;
    public int currentTab = 0;
    public int selectedDog = 0;
    /**
     * Timer of the 500 ms repeat loop used by the continuous START actions. START, STOP, T and
     * T_AUTO cancel it before doing anything else, so only one loop is scheduled through this
     * field at a time.
     */
    public Timer refreshTimer = null;
    /**
     * Task of the current repeat loop; stopOwnRepeatTimer compares a running loop against it to
     * tell a stale loop from the current one.
     */
    public TimerTask refreshTask = null;
    /**
     * One-shot timer that starts the ripple pulse in onControlPressed; every onControlPressed call
     * cancels it first, and onDestroy cancels it.
     */
    public Timer blinkTimer = null;
    public TimerTask blinkTask = null;
    public boolean overlayShown = false;
    /**
     * Looked up in onCreate only while still null; onDestroy removes overlayView through it and
     * then sets it to null.
     */
    public WindowManager windowManager = null;
    public boolean vibrating = false;
    public boolean soundEnabled = true;
    public boolean firstFixReceived = false;

    /**
     * The looping vibration patterns started by sendRecallCommand run until vibrator.cancel;
     * release paths, the no-selection path and the disconnect card reset in updateBtStatus all
     * cancel it.
     */
    public Vibrator vibrator;
    /**
     * One-shot 200 ms collar pairing check used by single commands and STOP actions. Each new
     * command cancels the previous check and clears collarPairingPending before scheduling its
     * own.
     */
    public Timer scanTimer;
    public Location lastLocation = null;
    public boolean traceParkingPending = false;
    /**
     * Set once showCompassMode has committed the compass fragment into fr_compass, so that replace
     * runs only on the first switch.
     */
    public boolean bleReady = false;
    public boolean configChange = false;
    /**
     * Set true on BT_CONNECTED and false on adapter off, BT_DISCONNECTED and BT_PAIRING.
     */
    public boolean isPending = false;
    /**
     * Set before the exit confirmation is shown and cleared by its cancel button. When a
     * RecordSaveTask finishes while it is set, the process is killed, which is how exit waits for
     * the last hunt to be saved.
     */
    public boolean exitPending = false;
    /**
     * collarPairingPending is read by each 200 ms pairing check. A check that finds it true shows the
     * pairing dialog and clears it.
     */
    public boolean collarPairingPending = false;
    /**
     * reconnectAttempts is reset by the continuous STOP actions. repeatCount counts ticks of the
     * repeat loops and returns to 0 only at the limit.
     */
    public int reconnectAttempts = 0;
    public int repeatCount = 0;
    /**
     * Timer of the per-tick 200 ms pairing check inside the repeat loops; each tick cancels the
     * previous one before arming a new one.
     */
    public Timer pollTimer2 = null;
    public TimerTask pollTask = null;
    public boolean pairingReset = false;
    /**
     * Set by a press from a source whose isTracking argument is false and cleared by each release
     * or end runnable. While it is set, a press with isTracking true may only go on for a tracker
     * whose lastStatus is 3.
     */
    public boolean bleStarted = false;
    public boolean keyboardVisible = false;
    /**
     * Keeps the truck sticker offer in handleLocation to one showing per instance, on the first
     * update after the map exists.
     */
    public boolean compassMode = false;
    /**
     * Card inside revealLayout; onControlPressed recolours it and runs a circular reveal over it
     * on press and release.
     */
    public CardView infoCard = null;
    public TimerTask scanTask = null;
    public FrameLayout ecollarFrame;
    public FrameLayout headerFrame;
    /**
     * State of the drawer header toggle: true shows the device list and hides menu groups group1
     * and group2, false the reverse.
     */
    public boolean groupExpanded = false;
    /**
     * Set by NEW_HISTORY just before placeEndMarker. The RecordSaveTask that follows numbers the
     * saved record, opens the next hunt under a numbered name and clears the flag.
     */
    public boolean connectPending = false;
    /**
     * Set by USE_COMPETITION_MODE before placeEndMarker. The RecordSaveTask that follows opens a
     * new hunt named by address and clears the flag.
     */
    public boolean isBusy = false;
    public int elapsedSeconds = 0;
    /**
     * True until the intro returns result 99 or onResume finds location permission and overlay
     * access already granted. While true, onResume skips all setup and onDestroy skips all
     * cleanup; onDestroy sets it back to true after cleaning up.
     */
    public boolean firstRun = true;
    /**
     * True while refreshDeviceCard shows a collar card. sendRecallCommand sends nothing without
     * it, and updateBtStatus clears it on disconnect.
     */
    public boolean cardShown = false;
    public boolean hintEnabled = true;
    /**
     * Runs BluetoothReconnectTask every 2000 ms, first after 2000 ms, from BT_CONNECTED onward.
     * Adapter off, BT_DISCONNECTED, BT_PAIRING and onDestroy cancel it.
     */
    public Timer pollTimer;
    /**
     * Number of consecutive location results the filter did not accept; once it reaches 4, the
     * next result is taken anyway and the count restarts at 0.
     */
    public int lastUpdateCount = 0;
    /**
     * False until the filter accepts its first moving location; before that every result is taken
     * as lastLocation.
     */
    public boolean hasConnected = false;
    public Animator pulseAnimator = null;
    public float alphaValue = 0;
    /**
     * False between a press that started a command and the runnable that ends it. Cat_Phone tab
     * clicks and volume keys act only while it is true; sendRecallCommand sets it true again
     * before dispatching a press.
     */
    public boolean animateEnabled = true;
    /**
     * Dog id of the tracker sendRecallCommand picked. It starts at -1 and keeps the last match
     * between calls.
     */
    public int selectedIndex = -1;
    public boolean competitionEnabled = false;
    /**
     * Last level passed to onControlPressed; the no-selection path in sendRecallCommand and the
     * disconnect reset in updateBtStatus pass it back to reset the card.
     */
    public int currentLevel = 0;
	public LocationManager locationManager;
	public ConstraintLayout rootLayout;
	public boolean retryPending = false;
	/**
	 * Used by showRecallMode as the total pixel height from which the recall controller height is
	 * subtracted to size contentFrame.
	 */
	public int retryCount = 0;
    /**
     * Set once showRecallMode has committed trackingFragment into fr_ecollar, so that replace runs
     * only on the first switch.
     */
    public boolean gpsEnabled = false;
    public boolean blePermEnabled = false;
    /**
     * Key repeat guard: onKeyDown acts only while it is true and clears it, and onKeyUp sets it
     * again, so holding a key acts once per press.
     */
    public boolean autoRefresh = true;
    /**
     * onResume and handleLocation call startAndBindService only while this is false.
     */
    public        boolean hasDevices         = false;
    public        boolean serviceStarted         = false;
    public boolean   alertActive        = false;
    public ImageButton imageButton;
	public boolean ready = false;
	public int counter = 0;
	public TimerTask task = null;
	public Timer timerView = null;
	public TimerTask viewTask = null;
	public boolean overlayAdded = false;
	public boolean initialized = false;
	public boolean locationRequested = false;
	/**
	 * Set by a Cat_Phone back long press and cleared on that key's release.
	 */
	public boolean backLongPressed = false;
	public int pressCount = 0;
    public LinearLayout listContainer;
    public boolean inputShown = false;
    public boolean recallRunning = false;
    public boolean mapShown = true;
    public boolean screenOff = false;
    public int updateCount = 0;


    /**
     * Receives the bound service. After start() succeeds it reconnects to the saved hunter device,
     * asks to switch Bluetooth on when the adapter is off, or asks for the not-paired popup when
     * nothing is saved.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // cast the IBinder and get the service instance
            BTConnectionService.ServiceBinder binder = (BTConnectionService.ServiceBinder) service;
            btService = binder.getService();
            serviceBound = true;
            // Must run before start() is checked, so the service is set up before it reports its
            // state.
            btService.setContext(getBaseContext());
            if (btService.start()) {
                // The saved hunter value is what connect is given; null means no device is saved,
                // which leads to the not-paired popup below.
                String hunterId = prefs10.getString("hunter", null);
                if (hunterId != null) {
                    // Alerts in TrackingController are switched off before a connect attempt, as
                    // connectIfPaired also does.
                    TrackingController.enableAlerts = false;
                    // With the adapter on, connect at once; otherwise offer to switch it on, but
                    // not while the activity is finishing, since a dialog cannot be shown then.
                    if (btService.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
                        btService.connect(hunterId);
                    else if (!isFinishing()) {
                        AppUtils.showDialogWithAllListeners(MainActivity2.this, R.string.alert_bt, R.string.bt_state_off, R.string.close, R.string.on, new NoOpClickListener(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // From API 33 an app cannot switch the adapter on by itself,
                                    // so the system enable request is shown; older versions call
                                    // BluetoothAdapter.enable directly. Any exception on either
                                    // path ends in a toast asking the user to use system settings.
                                    if (Build.VERSION.SDK_INT >= 33) {
                                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(intent, 1);
                                    } else {
                                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                                        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                                        bluetoothAdapter.enable();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(MainActivity2.this, "Failed to turn on bluetooth. Turn on Bluetooth in system settings.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new NoOpCancelListener());
                    }
                } else {
                    // The popup is requested by broadcast rather than shown here.
                    Intent popup = new Intent("com.zenvera.btle.action.POPUP_NOT_PAIRED");
                    sendBroadcast(popup);
                }
            }
        }
    };

    /**
     * 블루투스 상태가 변경됐을때 수신하는 리시버
     * 블루투스 연결/연결해제/페어링/데이터 수신 이벤트 별로 처리를 수행한다.
     */
    public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Adapter state changes are ignored while the pairing screen is current.
            // TrackingController.label holds the simple class name of the screen last resumed, as
            // onResume sets for this class.
            if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())
                    && !TrackingController.getLabel().contains("PairingActivity2")) {
                // Extra value 10 is BluetoothAdapter.STATE_OFF. The service is put into forced
                // pairing, an open hunt is closed by placeEndMarker, the status turns
                // disconnected, the reconnect poll stops and all trackers and drawer rows are
                // cleared.
                if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1) == 10) {
                    BTConnectionService.forcePairing = true;
                    BTConnectionService.lastState = 2;
                    MainActivity2.this.placeEndMarker();
                    MainActivity2.setPending(MainActivity2.this, false);
                    MainActivity2.invokeUpdateBtStatus(MainActivity2.this, false);
                    final Intent btErrIntent = new Intent("com.zenvera.btle.action.POPUP_BLE_DISCONNECT");
                    MainActivity2.this.sendBroadcast(btErrIntent);
                    MainActivity2.cancelPollTimer(MainActivity2.this);
                    MainActivity2.getDogManager(MainActivity2.this).reset();
                    MainActivity2.getDeviceList().clear();
                    MainActivity2.getDeviceListAdapter(MainActivity2.this).notifyDataSetChanged();
                } else if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1) == 12
                        && !TrackingController.getLabel().contains("PairingActivity2")) {
                    // Value 12 is BluetoothAdapter.STATE_ON: reconnect to the saved device through
                    // the delayed call in connectIfPaired.
                    MainActivity2.connectIfPaired(MainActivity2.this);
                }
            }
            if ("com.zenvera.btle.action.BT_CONNECTED".equals(intent.getAction())) {
                // A connect that arrives before the first own position is dropped entirely, so
                // status, drawer list and reconnect poll all wait for a later BT_CONNECTED.
                if (MainActivity2.lastLocation2 == null) {
                    return;
                }
                MainActivity2.setPending(MainActivity2.this, true);
                BTConnectionService.forcePairing = false;
                MainActivity2.invokeUpdateBtStatus(MainActivity2.this, true);
                MainActivity2.invokeRefreshDeviceList(MainActivity2.this);
                // The reconnect poll starts here and is stopped by every disconnect path below.
                MainActivity2.startPollTimer(MainActivity2.this);
            }
            if ("com.zenvera.btle.action.FIRST_GPS_RECEIVED".equals(intent.getAction())) {
                MainActivity2.invokeRefreshDeviceList(MainActivity2.this);
            }
            // The drawer status follows connectionState, where 2 is the value this class treats as
            // connected throughout. A reconnect is then attempted unless the pairing screen is
            // current.
            if ("com.zenvera.btle.action.BT_ERR".equals(intent.getAction())) {
                if (BTConnectionService.connectionState == 2) {
                    MainActivity2.invokeUpdateBtStatus(MainActivity2.this, true);
                } else {
                    MainActivity2.invokeUpdateBtStatus(MainActivity2.this, false);
                }
                if (!TrackingController.getLabel().contains("PairingActivity2")) {
                    MainActivity2.connectIfPaired(MainActivity2.this);
                }
            }
            // While a connection is being re-established, the disconnect popup is requested and
            // the selected device gets a point at the own position through addPoint with mode 1,
            // before the dog list is refreshed.
            if ("com.zenvera.btle.action.BT_CONNECTING".equals(intent.getAction())) {
                MainActivity2.invokeUpdateBtStatus(MainActivity2.this, false);
                final Intent btErrIntent = new Intent("com.zenvera.btle.action.POPUP_BLE_DISCONNECT");
                MainActivity2.this.sendBroadcast(btErrIntent);
                if (MainActivity2.lastLocation2 != null && MainActivity2.getDogManager(MainActivity2.this).selectedDevice != null) {
                    MainActivity2.getDogManager(MainActivity2.this).selectedDevice.addPoint(MapFragment.map, MainActivity2.lastLocation2, 1);
                }
                MainActivity2.getDogManager(MainActivity2.this).doglistAdapter.refreshItems(MainActivity2.getDogManager(MainActivity2.this).devices);
            }
            // Same teardown as adapter off. On Cat_Phone it is preceded by flagging
            // dogManager.disconnected and hiding the collar card, and the selected device first
            // gets a point at the own position.
            if ("com.zenvera.btle.action.BT_DISCONNECTED".equals(intent.getAction())) {
                if (MainActivity2.lastLocation2 != null && MainActivity2.getDogManager(MainActivity2.this).selectedDevice != null) {
                    if (MainActivity2.getPrefs(MainActivity2.this).getBoolean("Cat_Phone", false)) {
                        MainActivity2.getDogManager(MainActivity2.this).disconnected = true;
                        ((TextView) MainActivity2.getToolbar(MainActivity2.this)
                                .findViewById(R.id.toolbar_title)).setVisibility(View.VISIBLE);
                        if (MainActivity2.getBottomBar3(MainActivity2.this) != null && MainActivity2.getDogStateLayout(MainActivity2.this) != null) {
                            MainActivity2.getBottomBar3(MainActivity2.this).setVisibility(View.GONE);
                            MainActivity2.getDogStateLayout(MainActivity2.this).resetViews();
                        }
                    }
                    MainActivity2.getDogManager(MainActivity2.this).selectedDevice.addPoint(MapFragment.map, MainActivity2.lastLocation2, 1);
                }
                MainActivity2.this.placeEndMarker();
                MainActivity2.setPending(MainActivity2.this, false);
                MainActivity2.invokeUpdateBtStatus(MainActivity2.this, false);
                final Intent btErrIntent = new Intent("com.zenvera.btle.action.POPUP_BLE_DISCONNECT");
                MainActivity2.this.sendBroadcast(btErrIntent);
                MainActivity2.cancelPollTimer(MainActivity2.this);
                MainActivity2.getDogManager(MainActivity2.this).reset();
                MainActivity2.getDeviceList().clear();
                MainActivity2.getDeviceListAdapter(MainActivity2.this).notifyDataSetChanged();
            }
            // Teardown as for a disconnect, then connectIfPaired tries again at once; on Cat_Phone
            // the card is hidden and pairingReset is recorded.
            if ("com.zenvera.btle.action.BT_PAIRING".equals(intent.getAction())) {
                if (MainActivity2.lastLocation2 != null && MainActivity2.getDogManager(MainActivity2.this).selectedDevice != null) {
                    MainActivity2.getDogManager(MainActivity2.this).selectedDevice.addPoint(MapFragment.map, MainActivity2.lastLocation2, 1);
                }
                MainActivity2.this.placeEndMarker();
                MainActivity2.setPending(MainActivity2.this, false);
                MainActivity2.cancelPollTimer(MainActivity2.this);
                MainActivity2.invokeUpdateBtStatus(MainActivity2.this, false);
                MainActivity2.getDogManager(MainActivity2.this).reset();
                MainActivity2.getDeviceList().clear();
                MainActivity2.getDeviceListAdapter(MainActivity2.this).notifyDataSetChanged();
                MainActivity2.connectIfPaired(MainActivity2.this);
                if (MainActivity2.getPrefs(MainActivity2.this).getBoolean("Cat_Phone", false)) {
                    MainActivity2.getDogManager(MainActivity2.this).disconnected = true;
                    ((TextView) MainActivity2.getToolbar(MainActivity2.this)
                            .findViewById(R.id.toolbar_title)).setVisibility(View.VISIBLE);
                    if (MainActivity2.getBottomBar3(MainActivity2.this) != null && MainActivity2.getDogStateLayout(MainActivity2.this) != null) {
                        MainActivity2.getBottomBar3(MainActivity2.this).setVisibility(View.GONE);
                        MainActivity2.getDogStateLayout(MainActivity2.this).resetViews();
                    }
                    MainActivity2.this.pairingReset = true;
                }
            }
            // The history limit was reached: the pending map image is refreshed, the notice is
            // shown, and the current hunt is closed with connectPending set so that RecordSaveTask
            // opens the next one.
            if ("com.zenvera.btle.action.NEW_HISTORY".equals(intent.getAction())) {
                try {
                    GoogleMap map = MapFragment.map;
                    if (map != null) {
                        // The snapshot arrives asynchronously; its PNG is stored only while the
                        // map fragment is still added.
                        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(Bitmap snapshot) {
                                if (MainActivity2.this.mapFragment.isAdded()) {
                                    MapFragment fragment = MainActivity2.this.mapFragment;
                                    int listImageSize = fragment.listImageSize;
                                    fragment.setPendingImage(AppUtils.bitmapToPngBytes(snapshot, listImageSize));
                                }
                            }
                        });
                    }
                    if (MainActivity2.getDialog(MainActivity2.this) == null) {
                        MainActivity2 activity = MainActivity2.this;
                        MainActivity2.setDialog(activity,
                                AppUtils.createDialogWithNegativeAndCancel(activity, R.string.alert,
                                        R.string.history_max_message, R.string.dialog_ok,
                                        new NoOpClickListener(), new NoOpCancelListener()));
                    }
                    if (!MainActivity2.getDialog(MainActivity2.this).isShowing()) {
                        MainActivity2.getDialog(MainActivity2.this).show();
                    }
                    // Must be set before placeEndMarker, because the RecordSaveTask that
                    // placeEndMarker starts reads connectPending in both doInBackground and
                    // onPostExecute.
                    MainActivity2.setConnectPending(MainActivity2.this, true);
                    MainActivity2.this.placeEndMarker();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if ("com.zenvera.btle.action.USE_MAP_DATA_MODE".equals(intent.getAction())) {
                MainActivity2.getMapFragment(MainActivity2.this).toggleMapData();
            }
            // Acts only while trackers exist. NewdogID is looked up as a key of devices; the
            // tracker is appended to the drawer list unless its dog id is 0, and a missing key
            // throws and is caught before the list refresh.
            if ("com.zenvera.btle.action.UPDATE_NEW_DOG".equals(intent.getAction())
                    && MainActivity2.getDogManager(MainActivity2.this).devices != null
                    && MainActivity2.getDogManager(MainActivity2.this).devices.size() != 0) {
                int newDogID = intent.getIntExtra("NewdogID", 0);
                try {
                    if (MainActivity2.getDogManager(MainActivity2.this).devices.get(newDogID).getDogId() != 0) {
                        MainActivity2.getDeviceList().add(MainActivity2.getDogManager(MainActivity2.this).devices.get(newDogID));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MainActivity2.invokeRefreshDeviceList(MainActivity2.this);
            }
            // The only action here matched without regard to case. The flag it sets is consumed by
            // the 200 ms checks scheduled after each command.
            if ("com.zenvera.btle.action.COLLAR_PAIRING_MODE".equalsIgnoreCase(intent.getAction())) {
                MainActivity2.this.collarPairingPending = true;
            }
            if ("com.zenvera.btle.action.SEND_SLEEP_MODE".equals(intent.getAction())) {
                boolean isSleep = intent.getBooleanExtra("sleep", false);
                BTConnectionService service = MainActivity2.this.btService;
                if (service != null) {
                    service.setCompetition(isSleep);
                }
            }
            // On Cat_Phone the card is refreshed first. dogID is looked up as a key of devices,
            // and that tracker is removed from the drawer list only if it is present there.
            if ("com.zenvera.btle.action.SEND_DELETEDOG".equals(intent.getAction())) {
                if (MainActivity2.getPrefs(MainActivity2.this).getBoolean("Cat_Phone", false)) {
                    MainActivity2.this.refreshDeviceCard();
                }
                int dogIdx = intent.getIntExtra("dogID", -1);
                if (dogIdx != -1 && MainActivity2.getDogManager(MainActivity2.this).devices != null
                        && MainActivity2.getDogManager(MainActivity2.this).devices.size() != 0) {
                    try {
                        DogMarkerTracker dog = MainActivity2.getDogManager(MainActivity2.this).devices.get(dogIdx);
                        if (MainActivity2.getDeviceList().contains(dog)) {
                            MainActivity2.getDeviceList().remove(dog);
                            MainActivity2.getDeviceListAdapter(MainActivity2.this).notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // colorkey indexes TrackingController.deviceColors. Every drawer entry whose dogId
            // matches gets the new index and marker style; if the tracker under that key is
            // selected, the e-collar panel also recolours its label.
            if ("com.zenvera.btle.action.SEND_COLOR_CHANGED".equals(intent.getAction())) {
                int dogIdx = intent.getIntExtra("dogId", -1);
                int colorIdx = intent.getIntExtra("colorkey", -1);
                if (dogIdx != -1 && colorIdx != -1) {
                    try {
                        for (DogMarkerTracker d : MainActivity2.getDeviceList()) {
                            if (dogIdx == d.dogId) {
                                d.setDeviceIndex(colorIdx);
                                d.setMarkerType(TrackingController.deviceColors.get(colorIdx));
                                MainActivity2.getDeviceListAdapter(MainActivity2.this).notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    if (((DogMarkerTracker) MainActivity2.getDogManager(MainActivity2.this).devices.get(dogIdx)).isSelected) {
                        TrackingFragment ecollar = MainActivity2.getTrackingFragment(MainActivity2.this);
                        ecollar.updateDogColor(TrackingController.deviceColors.get(colorIdx).getColor(),
                                ((DogMarkerTracker) MainActivity2.getDogManager(MainActivity2.this).devices.get(dogIdx)).getLabel());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Single command: sent once with the level string from the extra when the service is
            // bound and connectionState is 2; otherwise a disconnect alert is shown.
            if ("com.zenvera.btle.action.SEND_RECALL_N".equals(intent.getAction())) {
                int dogIdx = intent.getIntExtra("targetIdx", -1);
                String snBuffer = intent.getStringExtra("level");
                if (dogIdx != -1) {
                    MainActivity2 activity = MainActivity2.this;
                    if (activity.btService != null && BTConnectionService.connectionState == 2) {
                        // Cancelling the previous check and clearing the flag before sending means
                        // only a COLLAR_PAIRING_MODE broadcast that arrives after this send can
                        // trigger the dialog.
                        if (activity.scanTimer != null) {
                            MainActivity2.this.scanTimer.cancel();
                            MainActivity2.this.scanTimer = null;
                            MainActivity2.this.collarPairingPending = false;
                        }
                        MainActivity2.this.scanTimer = new Timer();
                        // Timeout check for this command. The task runs 200 ms after the send and
                        // hops to the UI thread. If collarPairingPending is still true then, it shows the
                        // collar pairing dialog once and clears the flag.
                        MainActivity2.this.scanTask = new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity2 activity = MainActivity2.this;
                                        if (activity.collarPairingPending) {
                                            AppUtils.showDialogWithNegativeButton(activity, R.string.collar_pairing_title,
                                                    R.string.collar_pairing_msg, R.string.dialog_ok);
                                            MainActivity2.this.collarPairingPending = false;
                                        }
                                    }
                                });
                            }
                        };
                        // The command goes out before the check is scheduled, so the 200 ms count
                        // starts after the send call returns.
                        MainActivity2.this.btService.sendRecallN(dogIdx, snBuffer);
                        try {
                            MainActivity2.this.scanTimer.schedule(MainActivity2.this.scanTask, 200L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (BTConnectionService.connectionState != 2) {
                        AppUtils.showDialogWithNegativeButton(activity, R.string.alert,
                                R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                }
            }
            // Any running repeat loop is cancelled before a new one starts, so two loops never
            // share refreshTimer and refreshTask.
            if ("com.zenvera.btle.action.SEND_RECALL_C_START".equals(intent.getAction())) {
                if (MainActivity2.getRefreshTimer(MainActivity2.this) != null) {
                    MainActivity2.getRefreshTimer(MainActivity2.this).cancel();
                    MainActivity2.getRefreshTimer(MainActivity2.this).purge();
                    MainActivity2.setRefreshTimer(MainActivity2.this, null);
                    MainActivity2.setRefreshTask(MainActivity2.this, null);
                }
                int dogIdx = intent.getIntExtra("targetIdx", -1);
                String snBuffer = intent.getStringExtra("level");
                // The drawer stays locked closed for the whole loop; SEND_RECALL_C_STOP, or a
                // pairing dialog shown by one of the checks, unlocks it.
                MainActivity2.this.lockDrawer();
                MainActivity2.getDrawerLayout(MainActivity2.this).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                if (dogIdx != -1) {
                    MainActivity2 activity = MainActivity2.this;
                    if (activity.btService != null && BTConnectionService.connectionState == 2) {
                        if (activity.scanTimer != null) {
                            MainActivity2.this.scanTimer.cancel();
                            MainActivity2.this.scanTimer = null;
                            MainActivity2.this.collarPairingPending = false;
                        }
                        MainActivity2.this.scanTimer = new Timer();
                        MainActivity2.this.scanTask = new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity2 activity = MainActivity2.this;
                                        if (activity.collarPairingPending) {
                                            AppUtils.showDialogWithNegativeButton(activity, R.string.collar_pairing_title,
                                                    R.string.collar_pairing_msg, R.string.dialog_ok);
                                            MainActivity2 activity1 = MainActivity2.this;
                                            activity1.collarPairingPending = false;
                                            activity1.unlockDrawer();
                                        }
                                    }
                                });
                            }
                        };
                        // The loop gets a fresh Timer on every start, since the old one was
                        // cancelled above and a cancelled Timer cannot take new tasks.
                        MainActivity2.setRefreshTimer(MainActivity2.this, new Timer());
                        MainActivity2.setRefreshTask(MainActivity2.this, new TimerTask() {
                            @Override
                            public void run() {
                                // Every tick cancels the previous poll timer and clears
                                // collarPairingPending before arming a new 200 ms check. Only the check
                                // after the latest send can show the pairing dialog, and only if
                                // collarPairingPending becomes true again after being cleared here.
                                Timer timer = MainActivity2.this.pollTimer2;
                                if (timer != null) {
                                    timer.cancel();
                                    MainActivity2 activity1 = MainActivity2.this;
                                    activity1.pollTimer2 = null;
                                    activity1.collarPairingPending = false;
                                }
                                MainActivity2.this.pollTimer2 = new Timer();
                                MainActivity2.this.pollTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        MainActivity2.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainActivity2 activity = MainActivity2.this;
                                                if (activity.collarPairingPending) {
                                                    AppUtils.showDialogWithNegativeButton(activity,
                                                            R.string.collar_pairing_title,
                                                            R.string.collar_pairing_msg,
                                                            R.string.dialog_ok);
                                                    MainActivity2 activity1 = MainActivity2.this;
                                                    activity1.collarPairingPending = false;
                                                    activity1.unlockDrawer();
                                                }
                                            }
                                        });
                                    }
                                };
                                MainActivity2 activity1 = MainActivity2.this;
                                int count = activity1.repeatCount;
                                // Repeat limit. The first tick fires after 1 ms and later ticks
                                // every 500 ms. Sends go out on ticks 1 to 24, the last at 1 + 23
                                // × 500 = 11,501 ms. Tick 25, at 12,001 ms, sends the stop and
                                // cancels this timer. The count starts from whatever repeatCount
                                // already holds, and it goes back to 0 only when a run reaches 24.
                                if (count == 24) {
                                    activity1.repeatCount = 0;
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
                                    // The run cancels itself and, while it is still the current
                                    // loop, its own Timer from inside its task. That is allowed,
                                    // and the current run finishes normally. The field is then
                                    // nulled so a later start sees no timer to cancel.
                                    cancel();
                                    MainActivity2.this.stopOwnRepeatTimer(this);
                                } else {
                                    count++;
                                    activity1.repeatCount = count;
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
                        // Timer.schedule with a period runs at fixed delay, so a slow tick pushes
                        // every later tick back by the same amount.
                        MainActivity2.getRefreshTimer(MainActivity2.this).schedule(MainActivity2.getRefreshTask(MainActivity2.this), 1L, 500L);
                        try {
                            // This one-shot check after the first send runs alongside the per-tick
                            // checks that the loop itself schedules.
                            MainActivity2.this.scanTimer.schedule(MainActivity2.this.scanTask, 200L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (BTConnectionService.connectionState != 2) {
                        AppUtils.showDialogWithNegativeButton(activity, R.string.alert,
                                R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                }
            }
            // reconnectAttempts is reset here, but repeatCount is not.
            if ("com.zenvera.btle.action.SEND_RECALL_C_STOP".equals(intent.getAction())) {
                MainActivity2.this.reconnectAttempts = 0;
                // On Cat_Phone a ripple that is still animating means the press card is lit, so it
                // is reset as on a release.
                if (MainActivity2.getPrefs(MainActivity2.this).getBoolean("Cat_Phone", false)) {
                    RippleBackground ripple = MainActivity2.this.rippleView;
                    if (ripple != null && ripple.isAnimating()) {
                        MainActivity2.this.onControlPressed(false, 0);
                    }
                }
                if (MainActivity2.getRefreshTimer(MainActivity2.this) != null) {
                    MainActivity2.getRefreshTimer(MainActivity2.this).cancel();
                    MainActivity2.getRefreshTimer(MainActivity2.this).purge();
                    MainActivity2.setRefreshTimer(MainActivity2.this, null);
                    MainActivity2.setRefreshTask(MainActivity2.this, null);
                }
                int dogIdx = intent.getIntExtra("targetIdx", -1);
                // The drawer is unlocked even when the stop cannot be sent because the connection
                // is gone.
                MainActivity2.this.unlockDrawer();
                if (dogIdx != -1) {
                    MainActivity2 activity = MainActivity2.this;
                    if (activity.btService != null && BTConnectionService.connectionState == 2) {
                        if (activity.scanTimer != null) {
                            MainActivity2.this.scanTimer.cancel();
                            MainActivity2.this.scanTimer = null;
                            MainActivity2.this.collarPairingPending = false;
                        }
                        MainActivity2.this.scanTimer = new Timer();
                        MainActivity2.this.scanTask = new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity2 activity = MainActivity2.this;
                                        if (activity.collarPairingPending) {
                                            AppUtils.showDialogWithNegativeButton(activity, R.string.collar_pairing_title,
                                                    R.string.collar_pairing_msg, R.string.dialog_ok);
                                            MainActivity2.this.collarPairingPending = false;
                                        }
                                    }
                                });
                            }
                        };
                        // The stop goes out once; the 200 ms check after it can still show the
                        // pairing dialog.
                        MainActivity2.this.btService.sendRecallStop(dogIdx);
                        try {
                            MainActivity2.this.scanTimer.schedule(MainActivity2.this.scanTask, 200L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (BTConnectionService.connectionState != 2) {
                        AppUtils.showDialogWithNegativeButton(activity, R.string.alert,
                                R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                }
            }
            // Cancels any repeat loop and sends a single tone to the target, without the one-shot
            // pairing check.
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
            // Same loop structure as SEND_RECALL_C_START, but each tick sends a tone and the last
            // tick sends the stop.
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
                        if (activity.scanTimer != null) {
                            MainActivity2.this.scanTimer.cancel();
                            MainActivity2.this.scanTimer = null;
                            MainActivity2.this.collarPairingPending = false;
                        }
                        MainActivity2.this.scanTimer = new Timer();
                        MainActivity2.this.scanTask = new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity2 activity = MainActivity2.this;
                                        if (activity.collarPairingPending) {
                                            AppUtils.showDialogWithNegativeButton(activity, R.string.collar_pairing_title,
                                                    R.string.collar_pairing_msg, R.string.dialog_ok);
                                            MainActivity2 activity1 = MainActivity2.this;
                                            activity1.collarPairingPending = false;
                                            activity1.unlockDrawer();
                                        }
                                    }
                                });
                            }
                        };
                        MainActivity2.setRefreshTimer(MainActivity2.this, new Timer());
                        MainActivity2.setRefreshTask(MainActivity2.this, new TimerTask() {
                            @Override
                            public void run() {
                                Timer timer = MainActivity2.this.pollTimer2;
                                if (timer != null) {
                                    timer.cancel();
                                    MainActivity2 activity1 = MainActivity2.this;
                                    activity1.pollTimer2 = null;
                                    activity1.collarPairingPending = false;
                                }
                                MainActivity2.this.pollTimer2 = new Timer();
                                MainActivity2.this.pollTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        MainActivity2.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainActivity2 activity = MainActivity2.this;
                                                if (activity.collarPairingPending) {
                                                    AppUtils.showDialogWithNegativeButton(activity,
                                                            R.string.collar_pairing_title,
                                                            R.string.collar_pairing_msg,
                                                            R.string.dialog_ok);
                                                    MainActivity2 activity1 = MainActivity2.this;
                                                    activity1.collarPairingPending = false;
                                                    activity1.unlockDrawer();
                                                }
                                            }
                                        });
                                    }
                                };
                                MainActivity2 activity1 = MainActivity2.this;
                                int count = activity1.repeatCount;
                                // Same limit as the continuous loop. If an earlier stopped run
                                // left repeatCount at 10, this run sends 14 tones, on ticks 1 to
                                // 14, and stops on tick 15.
                                if (count == 24) {
                                    activity1.repeatCount = 0;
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
                                    cancel();
                                    MainActivity2.this.stopOwnRepeatTimer(this);
                                } else {
                                    count++;
                                    activity1.repeatCount = count;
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
                            MainActivity2.this.scanTimer.schedule(MainActivity2.this.scanTask, 200L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (BTConnectionService.connectionState != 2) {
                        AppUtils.showDialogWithNegativeButton(activity, R.string.alert,
                                R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                }
            }
            // "type" selects the light command variant and "on" whether it is switched on; "on"
            // defaults to true.
            if ("com.zenvera.btle.action.SEND_RECALL_L".equals(intent.getAction())) {
                int dogIdx = intent.getIntExtra("targetIdx", -1);
                int sndIdx = intent.getIntExtra("type", 0);
                boolean isOn = intent.getBooleanExtra("on", true);
                if (dogIdx != -1) {
                    MainActivity2 activity = MainActivity2.this;
                    if (activity.btService != null && BTConnectionService.connectionState == 2) {
                        if (activity.scanTimer != null) {
                            MainActivity2.this.scanTimer.cancel();
                            MainActivity2.this.scanTimer = null;
                            MainActivity2.this.collarPairingPending = false;
                        }
                        MainActivity2.this.scanTimer = new Timer();
                        MainActivity2.this.scanTask = new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity2 activity = MainActivity2.this;
                                        if (activity.collarPairingPending) {
                                            AppUtils.showDialogWithNegativeButton(activity, R.string.collar_pairing_title,
                                                    R.string.collar_pairing_msg, R.string.dialog_ok);
                                            MainActivity2.this.collarPairingPending = false;
                                        }
                                    }
                                });
                            }
                        };
                        // For these light modes the command is sent a second time after a short delay.
                        if (MainActivity2.getDogManager(MainActivity2.this).devices != null
                                && MainActivity2.getDogManager(MainActivity2.this).devices.get(dogIdx) != null
                                && (MainActivity2.getDogManager(MainActivity2.this).devices.get(dogIdx).getSampleRate() == 10
                                || MainActivity2.getDogManager(MainActivity2.this).devices.get(dogIdx).getSampleRate() == 30
                                || MainActivity2.getDogManager(MainActivity2.this).devices.get(dogIdx).getSampleRate() == 120)) {
                            // Timeline for these sample rates: first send at 0 ms, repeat at 150
                            // ms on the main looper, pairing check at 200 ms.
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
                            MainActivity2.this.scanTimer.schedule(MainActivity2.this.scanTask, 200L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (BTConnectionService.connectionState != 2) {
                        AppUtils.showDialogWithNegativeButton(activity, R.string.alert,
                                R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                }
            }
            // No one-shot check is armed here, only the per-tick checks. Each tick sends "241"
            // when sndIdx is 0 and "242" otherwise; the closing tick sends "240", the same string
            // SEND_RECALL_L_C_STOP sends.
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
                                    activity1.collarPairingPending = false;
                                }
                                MainActivity2.this.pollTimer2 = new Timer();
                                MainActivity2.this.pollTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        MainActivity2.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainActivity2 activity = MainActivity2.this;
                                                if (activity.collarPairingPending) {
                                                    AppUtils.showDialogWithNegativeButton(activity,
                                                            R.string.collar_pairing_title,
                                                            R.string.collar_pairing_msg,
                                                            R.string.dialog_ok);
                                                    MainActivity2 activity1 = MainActivity2.this;
                                                    activity1.collarPairingPending = false;
                                                    activity1.unlockDrawer();
                                                }
                                            }
                                        });
                                    }
                                };
                                MainActivity2 activity1 = MainActivity2.this;
                                int count = activity1.repeatCount;
                                if (count == 24) {
                                    activity1.repeatCount = 0;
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
                                    cancel();
                                    MainActivity2.this.stopOwnRepeatTimer(this);
                                } else {
                                    count++;
                                    activity1.repeatCount = count;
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
            // Stops a light loop: the repeat timer is cancelled, the drawer unlocked, and "240" is
            // sent once with a one-shot pairing check.
            if ("com.zenvera.btle.action.SEND_RECALL_L_C_STOP".equals(intent.getAction())) {
                MainActivity2.this.reconnectAttempts = 0;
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
                        if (activity.scanTimer != null) {
                            MainActivity2.this.scanTimer.cancel();
                            MainActivity2.this.scanTimer = null;
                            MainActivity2.this.collarPairingPending = false;
                        }
                        MainActivity2.this.scanTimer = new Timer();
                        MainActivity2.this.scanTask = new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity2 activity = MainActivity2.this;
                                        if (activity.collarPairingPending) {
                                            AppUtils.showDialogWithNegativeButton(activity, R.string.collar_pairing_title,
                                                    R.string.collar_pairing_msg, R.string.dialog_ok);
                                            MainActivity2.this.collarPairingPending = false;
                                        }
                                    }
                                });
                            }
                        };
                        MainActivity2.this.btService.sendRecallContinuous(dogIdx, "240");
                        try {
                            MainActivity2.this.scanTimer.schedule(MainActivity2.this.scanTask, 200L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (BTConnectionService.connectionState != 2) {
                        AppUtils.showDialogWithNegativeButton(activity, R.string.alert,
                                R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    }
                }
            }
            // Starts the controller in mode 0 when the extra is true; when false it stops
            // proximity handling and then lets unregisterSensorIfUnused decide whether the sensor
            // listener can go.
            if ("com.zenvera.btle.action.USE_PROXIMITY_SENSOR".equals(intent.getAction())) {
                if (intent.getBooleanExtra("proximitySensor", false)) {
                    if (MainActivity2.getProximityController(MainActivity2.this) != null) {
                        MainActivity2.getProximityController(MainActivity2.this).start(0);
                    }
                } else {
                    if (MainActivity2.getProximityController(MainActivity2.this) != null) {
                        MainActivity2.getProximityController(MainActivity2.this).stopProximity(null);
                    }
                    MainActivity2.unregisterSensorIfUnused(MainActivity2.this);
                }
            }
            // Reads the shakeControl preference rather than an extra: any value except 2 starts
            // the controller in mode 1, while 2 stops shake handling.
            if ("com.zenvera.btle.action.SHAKE_CONTROL_MODE".equals(intent.getAction())) {
                if (Integer.valueOf(MainActivity2.getPrefs(MainActivity2.this).getString("shakeControl", "0")).intValue() != 2) {
                    if (MainActivity2.getProximityController(MainActivity2.this) != null) {
                        MainActivity2.getProximityController(MainActivity2.this).start(1);
                    }
                } else {
                    if (MainActivity2.getProximityController(MainActivity2.this) != null) {
                        MainActivity2.getProximityController(MainActivity2.this).stopShake(null);
                    }
                    MainActivity2.unregisterSensorIfUnused(MainActivity2.this);
                }
            }
            if ("com.zenvera.btle.action.LOW_BATTERY".equals(intent.getAction())) {
                // The extra is scaled by 10: 2 sets a limit of 20, and a missing extra gives 1 and
                // a limit of 10.
                int battIdx = intent.getIntExtra("lowBattery", 1);
                try {
                    MainActivity2.getDogManager(MainActivity2.this).setLowBatteryLimit(battIdx * 10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Opens the note input for a new sticker: autoCenter is cleared, the input panel
            // shown, the map bottom view (Cat_Phone on the map) or bottomBar2 hidden, and the hint
            // chosen by sticker type 1 to 5; any other type keeps the current hint.
            if ("com.zenvera.btle.action.SHOW_KEYBOARD".equals(intent.getAction())) {
                int type = intent.getIntExtra("type", 1);
                MainActivity2.setAutoCenter(MainActivity2.this, false);
                MainActivity2.getBottomPanel(MainActivity2.this).setVisibility(View.VISIBLE);
                if (MainActivity2.getPrefs(MainActivity2.this).getBoolean("Cat_Phone", false)) {
                    if (MainActivity2.viewMode == 1) {
                        MainActivity2.getMapFragment(MainActivity2.this).getBottomView().setVisibility(View.GONE);
                    }
                } else {
                    MainActivity2.this.bottomBar2.setVisibility(View.GONE);
                }
                MainActivity2.getNoteInput(MainActivity2.this).setEnabled(true);
                switch (type) {
                    case 1:
                        MainActivity2.getNoteInput(MainActivity2.this).setHint(R.string.sticker_truck);
                        break;
                    case 2:
                        MainActivity2.getNoteInput(MainActivity2.this).setHint(R.string.sticker_tree);
                        break;
                    case 3:
                        MainActivity2.getNoteInput(MainActivity2.this).setHint(R.string.sticker_dog);
                        break;
                    case 4:
                        MainActivity2.getNoteInput(MainActivity2.this).setHint(R.string.sticker_star);
                        break;
                    case 5:
                        MainActivity2.getNoteInput(MainActivity2.this).setHint(R.string.sticker_note);
                        break;
                    default:
                        break;
                }
                // Cursor goes to the end of any existing text before focus and a forced soft
                // keyboard.
                MainActivity2.getNoteInput(MainActivity2.this).setSelection(MainActivity2.getNoteInput(MainActivity2.this).length());
                MainActivity2.getNoteInput(MainActivity2.this).requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) MainActivity2.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(MainActivity2.getNoteInput(MainActivity2.this), InputMethodManager.SHOW_FORCED);
                MainActivity2.hasLoaded = true;
            }
            if ("com.zenvera.btle.action.HIDE_KEYBOARD".equals(intent.getAction())) {
                MainActivity2.this.hideKeyboard();
            }
            if ("com.zenvera.btle.action.MOVE_COMPASS".equals(intent.getAction())) {
                MainActivity2.this.showCompassMode();
            }
            if ("com.zenvera.btle.action.MOVE_MAP".equals(intent.getAction())) {
                MainActivity2.invokeRefreshUi(MainActivity2.this);
            }
            if ("com.zenvera.btle.action.MOVE_ECOLLAR".equals(intent.getAction())) {
                MainActivity2.this.showRecallMode();
            }
            if ("com.zenvera.btle.action.USE_COMPETITION_MODE".equals(intent.getAction())) {
                MainActivity2.catMode = intent.getIntExtra("competition", 0);
                if (MainActivity2.getDogManager(MainActivity2.this) != null) {
                    if (MainActivity2.catMode == 0) {
                        ArrayList<StyleConfig> colors = TrackingController.deviceColors;
                    } else {
                        ArrayList<StyleConfig> colors = TrackingController.deviceColors;
                    }
                }
                // Competition mode entered while recall is in front drops to the map at once,
                // since setTabSelected will disable the recall tab for a non-zero catMode.
                if (MainActivity2.catMode != 0 && MainActivity2.viewMode == 3) {
                    MainActivity2.this.resetPanels();
                }
                // Called so setTabSelected re-evaluates the recall tab for the new catMode.
                MainActivity2.invokeUpdateLevel(MainActivity2.this, MainActivity2.viewMode);
                MainActivity2.getDogManager(MainActivity2.this).refreshAll();
                // With a hunt open, it is closed now. isBusy makes the RecordSaveTask started by
                // placeEndMarker open a new hunt after saving, and that hunt is stored with the
                // new catMode; autoCenter comes back after 1000 ms.
                if (MainActivity2.compassModeCode != 2) {
                    MainActivity2.invokeUpdateLevel(MainActivity2.this, MainActivity2.viewMode);
                    MainActivity2.setAutoCenter(MainActivity2.this, false);
                    // autoCenter is set back to true 1000 ms later, on the main thread.
                    new Handler(MainActivity2.this.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity2.this.autoCenter = true;
                        }
                    }, 1000L);
                    try {
                        GoogleMap map = MapFragment.map;
                        if (map != null) {
                            map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                @Override
                                public void onSnapshotReady(Bitmap snapshot) {
                                    // The PNG is stored only when mapFragment.isAdded() is true. The
                                    // send below runs either way with whatever pendingImageData
                                    // holds.
                                    if (MainActivity2.this.mapFragment.isAdded()) {
                                        MapFragment fragment = MainActivity2.this.mapFragment;
                                        fragment.setPendingImage(AppUtils.bitmapToPngBytes(snapshot, fragment.listImageSize));
                                    }
                                    new ByteSendTask().doInBackground(new byte[][]{MainActivity2.this.mapFragment.pendingImageData});
                                }
                            });
                        }
                        MainActivity2.setBusy(MainActivity2.this, true);
                        MainActivity2.this.placeEndMarker();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Asks the service to read characteristic 11 when connected; the result comes back
            // through the service.
            if ("com.zenvera.btle.action.READ_DOGLIST_CHAR".equals(intent.getAction())) {
                BTConnectionService service = MainActivity2.this.btService;
                if (service != null && BTConnectionService.connectionState == 2) {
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
                        // A null selectedDevice throws here and is caught, so no name is sent.
                        service.sendDogName(MainActivity2.getDogManager(MainActivity2.this).selectedDevice.getDogId(), MainActivity2.getDogManager(activity).selectedDevice.getLabel());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Cycles forward: map to compass, compass to recall, recall or anything else back to
            // map.
            if ("com.zenvera.btle.action.BACK_PAGE_MOVE".equals(intent.getAction())) {
                int mode = MainActivity2.viewMode;
                if (mode == 1) {
                    MainActivity2.this.showCompassMode();
                } else if (mode == 2) {
                    MainActivity2.this.showRecallMode();
                } else {
                    MainActivity2.invokeRefreshUi(MainActivity2.this);
                }
            }
            // exitPending must be set before handleBackExit so a RecordSaveTask started by the
            // exit can kill the process.
            if ("com.zenvera.btle.action.BACK_FINISH".equals(intent.getAction())) {
                MainActivity2.setExitPending(MainActivity2.this, true);
                MainActivity2.invokeHandleBackExit(MainActivity2.this, BTConnectionService.connectionState);
            }
            if ("com.zenvera.btle.action.PTT_FIRST_SELECT".equals(intent.getAction())) {
                MainActivity2.this.refreshDeviceCard();
            }
            // PTT clicks are turned into collar commands unless catMode is 1.
            if ("com.zenvera.btle.action.PTT_CLICK_EVENT".equals(intent.getAction()) && MainActivity2.catMode != 1) {
                MainActivity2.this.sendRecallCommand(intent.getBooleanExtra("action", false), intent.getBooleanExtra("click", true));
            }
            if ("com.zenvera.btle.action.PTT_USING_SET".equals(intent.getAction())) {
                // The PTT flag is read but not acted upon.
                intent.getBooleanExtra("ptt", true);
            }
            // On one device model with Cat_Phone, screen on and screen off both call
            // updateKeyguard(false).
            if ((intent.getAction().equals("android.intent.action.SCREEN_OFF")
                    || intent.getAction().equals("android.intent.action.SCREEN_ON"))
                    && MainActivity2.getPrefs(MainActivity2.this).getBoolean("Cat_Phone", false) && Build.MODEL.equals("S48c")) {
                MainActivity2.this.updateKeyguard(false);
            }
            // A location provider change re-runs the GPS check without showing compFrame.
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                MainActivity2.invokeShowCompass(MainActivity2.this, false);
            }
            if ("com.zenvera.btle.action.POLYLINE_TEST_COUNT".equals(intent.getAction())) {
                // Runs on the UI thread. With an empty bar and defaultUnit above 3, it adds a text
                // view for each tracker with moves, its id set to the dog id; with children
                // present but fewer than defaultUnit, it clears the bar.
                MainActivity2.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivity2.this.bottomBar.getChildCount() == 0) {
                            LinkedHashMap<Integer, DogMarkerTracker> devices = MainActivity2.this.dogManager.devices;
                            if (devices != null && devices.size() != 0) {
                                TrackingController manager = MainActivity2.this.dogManager;
                                if (TrackingController.defaultUnit > 3) {
                                    Iterator<Integer> iterator = manager.devices.keySet().iterator();
                                    try {
                                        while (iterator.hasNext()) {
                                            int dog = iterator.next().intValue();
                                            DogMarkerTracker d = MainActivity2.this.dogManager.devices.get(dog);
                                            if (d.moveCount > 0) {
                                                TextView textview = new TextView(MainActivity2.this);
                                                textview.setTextSize(13.0F);
                                                textview.setTextColor(Color.BLACK);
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
                            if (childCount < TrackingController.defaultUnit) {
                                activity.bottomBar.removeAllViews();
                            } else {
                                for (int i = 0; i < MainActivity2.this.bottomBar.getChildCount(); i++) {
                                    Log.d("dev ", " line_parent_view.getChildAt(i).getId(): " + MainActivity2.this.bottomBar.getChildAt(i).getId());
                                    MainActivity2 activity1 = MainActivity2.this;
                                    DogMarkerTracker d = activity1.dogManager.devices.get(activity1.bottomBar.getChildAt(i).getId());
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Keeps the drawer shut during continuous commands; lock mode 1 is
     * DrawerLayout.LOCK_MODE_LOCKED_CLOSED. unlockDrawer reverses both calls.
     */
    public void lockDrawer() {
        drawerLayout.requestDisallowInterceptTouchEvent(true);
        drawerLayout.setDrawerLockMode(1);
    }

    /**
     * Drawer header click while disconnected. 8388611 is Gravity.START. The pairing screen opens
     * only when no hunter device is saved, and CLEAR_TOP with SINGLE_TOP reuses an existing
     * pairing activity.
     */
    public View.OnClickListener pairClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            MainActivity2.this.drawerLayout.closeDrawer(8388611);

            if(MainActivity2.this.prefs10.getString("hunter", null) == null) {
                try {
                    Intent intent = new Intent(MainActivity2.this, PairingActivity2.class);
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
            // Collapsing shows the two menu groups and hides the list; expanding does the reverse
            // and builds the list first if refreshDeviceList has not run yet.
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
                if (!activity.isRunning) {
                    activity.refreshDeviceList();
                }

                MainActivity2.this.recyclerView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The receiver reaches fields through static accessors like this one; each returns the field,
     * or sets it and returns the value it was given.
     */
    public static RecyclerItemAdapter getDeviceListAdapter(MainActivity2 activity) {
        return activity.deviceListAdapter;
    }

    public static SharedPreferences getPrefs(MainActivity2 activity) {
        return activity.prefs10;
    }

    /**
     * Acts only while btService is bound and connectionState is not 2. With a saved hunter and the
     * adapter state test passing, MainDelayedCall is posted on the main looper 1000 ms later
     * unless the pairing screen is current; without a saved hunter the not-paired popup is
     * requested.
     */
    public static void connectIfPaired(MainActivity2 activity)
    {
        if (activity.btService != null && BTConnectionService.connectionState != 2)
        {
            String hunter = activity.prefs10.getString("hunter", null);
            if (hunter != null)
            {
                TrackingController.enableAlerts = false;
                if (activity.btService.bluetoothAdapter.getState() == BluetoothDevice.BOND_BONDED)
                {
                    if (!TrackingController.label.contains("PairingActivity2"))
                    {
                        Handler handler = new Handler(activity.getMainLooper());
                        handler.postDelayed(new MainDelayedCall(activity, hunter), 1000L);
                    }
                }
            }
            else
            {
                activity.sendBroadcast(new Intent("com.zenvera.btle.action.POPUP_NOT_PAIRED"));
            }
        }
    }

    public static void invokeRefreshDeviceList(MainActivity2 activity) {
        activity.refreshDeviceList();
    }

    public static void startPollTimer(MainActivity2 activity)
    {
        // A new Timer replaces the field; the task first runs at 2000 ms and then every 2000 ms,
        // at 4000, 6000 and so on.
        activity.pollTimer = new Timer();
        BluetoothReconnectTask r = new BluetoothReconnectTask(activity);
        activity.pollTimer.schedule(r, 2000L, 2000L);
    }

    public static Toolbar getToolbar(MainActivity2 activity) {
        return activity.toolbar;
    }

    public static LinearLayout getBottomBar3(MainActivity2 activity) {
        return activity.bottomBar3;
    }

    public static DogStateLayout getDogStateLayout(MainActivity2 activity) {
        return activity.catPhoneHelper;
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
        // Example: proximitySensor false and shakeControl 2 unregisters the listener; shakeControl
        // 0 keeps it because shake handling still needs it.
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
        // Brings the map panel to the front.
        activity.showMainPanel();
    }

    public static void invokeUpdateLevel(MainActivity2 activity, int level) {
        // Marks the tab given by the level as selected.
        activity.setTabSelected(level);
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

    public static void invokeShowCompass(MainActivity2 activity, boolean value) {
        // Runs the GPS check with the given flag deciding whether compFrame is shown.
        activity.checkGpsEnabled(value);
    }

    public static void invokeUpdateBtStatus(MainActivity2 activity, boolean connected) {
        activity.updateBtStatus(connected);
    }

    public static void cancelPollTimer(MainActivity2 activity) {
        // The cancelled timer stays in the field until startPollTimer replaces it on the next
        // connect.
        if (activity.pollTimer != null) {
            activity.pollTimer.cancel();
            activity.pollTimer.purge();
        }
    }

    public static void killApp(MainActivity2 activity)
    {
        try
        {
            // Ends the app outright: the task goes to the back, the activity finishes and the
            // process is killed on its own pid; an exception is only printed.
            activity.moveTaskToBack(true);
            activity.finish();
            Process.killProcess(Process.myPid());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void saveHistoryImage(MainActivity2 activity, int id, byte[] data) {
        // Null data writes nothing. Otherwise the history folder under the files directory is
        // created if absent and the image is decoded and saved as <id>.png, so id 7 gives
        // history/7.png.
        if (data != null) {
            File file = new File(activity.getFilesDir() + "/history");
            if (!file.exists()) {
                file.mkdirs();
            }
            AppUtils.saveBitmapAsPng(String.format(activity.getFilesDir() + "/history/%d.png", Integer.valueOf(id)),
                    BitmapFactory.decodeByteArray(data, 0, data.length));
        }
    }

    public static  String formatCountLabel(MainActivity2 activity, int count) {
        String str;
        // A count of 0 gives an empty prefix; any other count is passed to TextJoiner.join between
        // "[" and "]".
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

    public static  ArrayList<DogMarkerTracker> getDeviceList() {
        return dogList;
    }

    /**
     * Exit flow. Cat_Phone and connectionState 1 or 2 ask for confirmation first; any other state
     * on a non-Cat_Phone device exits at once without a dialog.
     */
    public final void handleBackExit(int mode)
    {
        if (prefs10.getBoolean("Cat_Phone", false))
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
                                // One second after confirming: with a hunt open, placeEndMarker
                                // saves it and its RecordSaveTask kills the app because
                                // exitPending is set; with none open, the app is killed directly.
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
            // No confirmation in this state: task to back, finish and kill immediately.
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
        try {
            // In the background with an overlay window manager, this activity is brought to the
            // front through the application context before the overlay is hidden; in the
            // foreground the overlay is only hidden. Any exception is swallowed.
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
        // Refreshes the drawer status and asks the popup owner to show the disconnect popup or
        // close it, depending on connectionState.
        if (BTConnectionService.connectionState != 2) {
            updateBtStatus(false);
            sendBroadcast(new Intent("com.zenvera.btle.action.POPUP_BLE_DISCONNECT"));
        } else {
            updateBtStatus(true);
            sendBroadcast(new Intent("com.zenvera.btle.action.POPUP_CLOSE"));
        }

    }

    public final void refreshDeviceList() {
        // Rebuilds the drawer list: the selected device first unless paused, then every tracker
        // with moves, markerMode other than 1 and not paused, sorted by RoutePointComparator in
        // the dog list adapter's order.
        dogList.clear();
        DogMarkerTracker dog;
        if (dogManager.selectedDevice != null && !dogManager.selectedDevice.isPaused ) {
            dogList.add(dogManager.selectedDevice);
        }
        for ( Integer localID : this.dogManager.devices.keySet()) {
            dog = dogManager.devices.get(localID);
            if (dog.moveCount != 0) {
              if (dog.markerMode != 1) {
                  if (!dog.isPaused) {
                      dogList.add(dog);
                  }
                 }
            }
        }
        Collections.sort(dogList, new RoutePointComparator(dogManager.doglistAdapter.reverseOrder));

        // The adapter is given the same list object again, then notified.
        deviceListAdapter.items = dogList;
        this.isRunning = true;
        deviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Turns a press or release from a button or PTT key into collar command broadcasts. A chain of
     * checks stops early with a toast or silently; the selected tracker's lastStatus then picks
     * tone, nick, continuous, beacon or light, and press and release are paired through
     * animateEnabled and delayed release runnables.
     */
    public void sendRecallCommand(boolean isPress, boolean isTracking) {
		if (mapFragment != null)
		{
			// Every call toggles the map camera between modes 1 and 2 before any check.
			if (mapFragment.cameraMode == 2)
				mapFragment.setCameraMode(1, true,false);
			else
				mapFragment.setCameraMode(2, true,false);
		}
        TextView titleLabel = toolbar.findViewById(R.id.toolbar_title);
        // A visible toolbar title means no collar card is showing, so there is nothing to command.
        if (titleLabel.getVisibility() == View.VISIBLE) {
            Toast.makeText(this, R.string.p_key_none_select_text, Toast.LENGTH_SHORT).show();
            return;
        }
        if (dogManager == null) {
            Toast.makeText(this, R.string.p_key_none_receiver_text, Toast.LENGTH_SHORT).show();
            setListMode("");
            return;
        }
        // Sticker editing in progress, or no card shown, blocks commands.
        if (dialogShown || !cardShown) {
            Toast.makeText(this, R.string.p_key_none_select_text, Toast.LENGTH_SHORT).show();
            return;
        }
        if (dogManager.devices == null || dogManager.devices.size() == 0) {
            setListMode("");
            Toast.makeText(this, R.string.p_key_none_receiver_text, Toast.LENGTH_SHORT).show();
            return;
        }
 		// Picks the first tracker, in devices order, whose isSelected is set and records its dog
 		// id.
 		for (int index : dogManager.devices.keySet()) {
			DogMarkerTracker marker = dogManager.devices.get(index);
            if (marker!=null && marker.isSelected) {
				if (marker.markerMode != 1) {
					selectedIndex = marker.dogId;
					break;
				}
			}
            if (marker.isSelected) {
                selectedIndex = marker.dogId;
                break;
            }
		}
        // No selection has been recorded: the press card is reset, vibration stopped and the
        // tracking panel's dim overlay removed before the toast.
        if(selectedIndex==-1){
            onControlPressed(false,currentLevel);
            if(bleStarted) {
                bleStarted = false;
            }
            vibrator.cancel();
            animateEnabled=true;
            if (trackingFragment!=null && trackingFragment.dimOverlay!=null) {
                if(isTracking) {
                    trackingFragment.dimOverlay.setVisibility(View.GONE);
                    trackingFragment.lockToggle.setEnabled(true);
                }
            }
            Toast.makeText(this, R.string.p_key_none_select_text, Toast.LENGTH_SHORT).show();
            return;
        }
		// The own device was picked: switch the card to "ME" and send nothing.
		if (selectedIndex == dogManager.selectedDevice.dogId) {
            setListMode("ME");
			Toast.makeText(this, R.string.p_key_me_text, Toast.LENGTH_SHORT).show();
			return;
		}
        if(dogManager.devices.get(selectedIndex)==null)
            return;
        // Only markerMode 3, 7, 9 and 11 accept commands; mode 5 gets its own toast and every
        // other mode the shared-device toast.
        if (dogManager.devices.get(selectedIndex).markerMode != 3 &&
                dogManager.devices.get(selectedIndex).markerMode != 7 &&
                dogManager.devices.get(selectedIndex).markerMode != 9 &&
                dogManager.devices.get(selectedIndex).markerMode != 11) {
			if (dogManager.devices.get(selectedIndex).markerMode == 5){
                Toast.makeText(this, R.string.p_key_trx_device_text, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this, R.string.p_key_shared_device_text, Toast.LENGTH_SHORT).show();
            }
            return;
		}
		// Offline trackers are skipped without a toast.
		if (dogManager.devices.get(selectedIndex).isOffline)
			return;
		if (prefs10.getBoolean("lock", false))
		{
			Toast.makeText(this, R.string.p_key_lock_mode_text, Toast.LENGTH_SHORT).show();
			return;
		}
		// A press with isTracking false marks bleStarted; with isTracking true while it is marked,
		// only lastStatus 3 may go on.
		if (isPress && !isTracking) {
			bleStarted=true;
		}
		if (bleStarted && isTracking) {
            if(dogManager.devices.get(selectedIndex).lastStatus != 3){
                return;
            }
        }
        // Each dispatch starts from the same state: vibration cancelled, animateEnabled true, dim
        // overlay hidden for tracking-panel sources.
        vibrator.cancel();
        animateEnabled=true;
        if (trackingFragment!=null && trackingFragment.dimOverlay!=null) {
            if(isTracking) {
                trackingFragment.dimOverlay.setVisibility(View.GONE);
                trackingFragment.lockToggle.setEnabled(true);
            }
        }
		if (dogManager.devices.get(selectedIndex).lastStatus == 0) {// status 0: SEND_RECALL_T while held, stopped on release
			if (isPress) {
                vibrator.vibrate(250);
                if (animateEnabled) {
                    onControlPressed(true, 0);
                    animateEnabled = false;
                    Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_T");
                    l.putExtra("targetIdx", selectedIndex);
                    sendBroadcast(l);
                    // Vibration pattern: a 100 ms wait, then alternating on and off times; repeat
                    // index 0 loops the whole 3400 ms cycle until vibrator.cancel.
                    long[] pattern = new long[]{100, 1000, 100, 500, 100, 500, 100, 1000};
                    vibrator.vibrate(pattern, 0);
                    if (trackingFragment != null && trackingFragment.dimOverlay != null) {
                        if(isTracking) {
                            trackingFragment.dimOverlay.setVisibility(View.VISIBLE);
                            trackingFragment.lockToggle.setEnabled(false);
                        }
                    }
                }
			} else {
                vibrator.cancel();
                // The stop broadcast is sent 200 ms after release, and the card is reset in the
                // same runnable.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_C_STOP");
                        l.putExtra("targetIdx", selectedIndex);
                        sendBroadcast(l);
                        animateEnabled = true;
                        onControlPressed(false, 0);
                        if(bleStarted) {
                            bleStarted = false;
                        }

                    }
                }, 200);
			}
		} else if (dogManager.devices.get(selectedIndex).lastStatus == 1) { // status 1: single SEND_RECALL_N with level

			if (isPress) {
                if (animateEnabled) {
                    if (trackingFragment != null && trackingFragment.dimOverlay != null) {
                        if(isTracking) {
                            trackingFragment.dimOverlay.setVisibility(View.VISIBLE);
                            trackingFragment.lockToggle.setEnabled(false);
                        }
                    }
                    onControlPressed(true, 1);
                    vibrator.vibrate(250);
                    animateEnabled = false;
                    Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_N");
                    l.putExtra("targetIdx", selectedIndex);
                    // Level is historyLimit times 1.27, truncated: a limit of 50 gives 63.5 and
                    // sends "63".
                    l.putExtra("level",  String.valueOf((int)(dogManager.devices.get(selectedIndex).historyLimit * 1.27f)));
                    sendBroadcast(l);
                    // A nick has no release step; the card is reset 300 ms after the press.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            animateEnabled = true;
                            onControlPressed(false, 1);
                            if(bleStarted) {
                                bleStarted = false;
                            }
                        }
                    }, 300);

                }
            }
		}else if (dogManager.devices.get(dogManager.lastSelectedId).lastStatus == 2) { // status 2: SEND_RECALL_C_START while held, stopped on release
			// Holding sends SEND_RECALL_C_START to dogManager.lastSelectedId with the same 1.27
			// level scaling and starts the looping vibration.
			if (isPress) {
                vibrator.vibrate(250);
                if (animateEnabled) {
                    if (trackingFragment != null && trackingFragment.dimOverlay != null) {
                        if(isTracking) {
                            trackingFragment.dimOverlay.setVisibility(View.VISIBLE);
                            trackingFragment.lockToggle.setEnabled(false);
                        }
                    }
                    onControlPressed(true, 2);
                    animateEnabled = false;
                    Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_C_START");
                    l.putExtra("targetIdx", dogManager.lastSelectedId);
                    l.putExtra("level", String.valueOf((int) (dogManager.devices.get(selectedIndex).historyLimit * 1.27f)));
                    sendBroadcast(l);
					long[] pattern = {100, 1000, 100, 500, 100, 500, 100, 1000};
					vibrator.vibrate(pattern, 0);
				}
			} else {
				// The stop is sent 200 ms after release; vibration is cancelled right away, before
				// the runnable.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
							Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_C_STOP");
							l.putExtra("targetIdx", selectedIndex);
							sendBroadcast(l);
                            animateEnabled = true;
                            onControlPressed(false, 2);
                            if(bleStarted) {
                                bleStarted = false;
                            }
					}
				}, 200);

                vibrator.cancel();
			}
		}else if (dogManager.devices.get(dogManager.lastSelectedId).lastStatus == 3) { // status 3: SEND_RECALL_L switched on or off
			if (isTracking) {
                // The new beacon state is the inverse of the tracker's isTracking flag; it is
                // written back with the toggle so the next press flips again.
                boolean currentState = !dogManager.devices.get(selectedIndex).isTracking;
                if (isPress) {
                    if (animateEnabled) {
                        vibrator.vibrate(250);
                        Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_L");
                        l.putExtra("targetIdx", dogManager.lastSelectedId);
                        l.putExtra("type", 1);
                        l.putExtra("on", currentState);
                        sendBroadcast(l);
                        trackingFragment.beaconToggle.setChecked(currentState);
                        dogManager.devices.get(dogManager.lastSelectedId).isTracking = currentState;
                        // Only switching on lights the card; 300 ms later it is reset.
                        if (currentState) {
                            onControlPressed(true, 3);
                            animateEnabled = true;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onControlPressed(false, 3);
                                    if (bleStarted) {
                                        bleStarted = false;
                                    }
                                }
                            }, 300);
                        }
                    }
                }
            }
            else {
                vibrator.vibrate(250);
                if (trackingFragment != null && trackingFragment.dimOverlay != null) {
                    if(isTracking) {
                        trackingFragment.dimOverlay.setVisibility(View.VISIBLE);
                        trackingFragment.lockToggle.setEnabled(false);
                    }
                }
                Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_L");
                l.putExtra("targetIdx", dogManager.lastSelectedId);
                l.putExtra("type", 1);
                // Sources with isTracking false take the on or off state from the panel's beacon
                // toggle instead of flipping the tracker flag.
                boolean currentState = trackingFragment.beaconToggle.isChecked();
                l.putExtra("on", currentState);
                sendBroadcast(l);
                if (currentState) {
                    onControlPressed(true, 3);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            animateEnabled = true;
                            onControlPressed(false, 3);
                            if (bleStarted) {
                                bleStarted = false;
                            }
                        }
                    }, 300);
                }
			}
		}else { // any other status: SEND_RECALL_L_C_START while held, stopped on release
			// Any other status runs the light loop while held: SEND_RECALL_L_C_START with type 1
			// and the looping vibration.
			if (isPress) {
                if (animateEnabled) {
                    if (trackingFragment != null && trackingFragment.dimOverlay != null) {
                        if(isTracking)
                            trackingFragment.dimOverlay.setVisibility(View.VISIBLE);
                    }
                    onControlPressed(true, 4);
                    animateEnabled = false;
                    Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_L_C_START");
                    l.putExtra("targetIdx", dogManager.lastSelectedId);
                    l.putExtra("type", 1);
                    sendBroadcast(l);
                    long[] pattern = {100, 1000, 100, 500, 100, 500, 100, 1000};
                    vibrator.vibrate(pattern, 0);
                }
			} else {
                // The light stop goes out 250 ms after release, 50 ms later than the other release
                // paths.
                new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
                        Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_L_C_STOP");
						l.putExtra("targetIdx", dogManager.lastSelectedId);
						sendBroadcast(l);
                        animateEnabled = true;
                        onControlPressed(false, 4);
                        if (bleStarted) {
                            bleStarted = false;
                        }

					}
				}, 250);
                vibrator.cancel();
			}
		}

	}

	public final void checkGpsEnabled(boolean shouldTrack) {
		// With GPS off, a themed dialog offers the location settings screen, whose result (request
		// 101) re-runs this check. With GPS on, compFrame is hidden and location updates are set
		// up again.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			try {
				if (shouldTrack)
					compFrame.setVisibility(View.VISIBLE);

				ContextThemeWrapper themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
				AlertDialog dialog = new TitledDialogBuilder(themedContext ,R.string.dialog_gps_title, R.string.dialog_gps_msg)
                        .setPositiveButton(R.string.dialog_gps_on, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 101);
                            }
                        }).setNegativeButton(R.string.close, new NoOpClickListener()).create();
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface arg0) {
						// Button and divider colours are set in onShow because the dialog's
						// buttons exist only once it is shown.
						int dividerId = DialogResources.getResourceId(dialog, "titleDivider", "id", "android");
						View divider = DialogViews.findDialogView(dialog, dividerId);
						divider.setBackgroundColor(getColor(R.color.marker_text));
						Button nButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
						Button pButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						nButton.setTextColor(getColor(R.color.marker_text));
						nButton.setBackgroundColor(Color.WHITE);
						pButton.setTextColor(getColor(R.color.marker_text));
						pButton.setBackgroundColor(Color.WHITE);
					}
				});
				if (dialog.isShowing())
					dialog.dismiss();
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
            compFrame.setVisibility(View.GONE);
            initLocationTracking();
        }

	}

	public void setListMode(String cmd) {
        // Cat_Phone only, and only after the card has been built. "sticker" marks a dialog as
        // shown and hides the card; "ME" shows the own device on the card; any other value
        // deselects every tracker and hides the card.
        if((boolean) prefs10.getBoolean("Cat_Phone", false)) {
            if (catPhoneHelper == null)
                return;
            TextView titleLabel = toolbar.findViewById(R.id.toolbar_title);

            if (cmd.equals("sticker")) {
                dialogShown = true;
                titleLabel.setVisibility(View.VISIBLE);
                bottomBar3.setVisibility(View.GONE);
                catPhoneHelper.resetViews();
            } else {
                dialogShown = false;
            }

            if (cmd.equals("ME")) {
                titleLabel.setVisibility(View.GONE);
                bottomBar3.setVisibility(View.VISIBLE);
                catPhoneHelper.showDog();
            } else {
                if(dogManager.devices!=null && dogManager.devices.size()!=0){
                    for(int index : dogManager.devices.keySet()) {
                        dogManager.devices.get(index).setSelected(false);
                    }
                }
                titleLabel.setVisibility(View.VISIBLE);
                bottomBar3.setVisibility(View.GONE);
                catPhoneHelper.resetViews();
            }
        }
	}

	/**
	 * Cat_Phone info card for the collar chosen in the e-collar list: name in its marker colour,
	 * command mode (or LOCK), level and distance. The card (bottomBar3 holding rippleView,
	 * revealLayout, infoCard and catPhoneHelper) is built on the first call inside bottomBar2.
	 * Without a chosen collar the list mode is reset.
	 */
	public void refreshDeviceCard() {
		if (!prefs10.getBoolean("Cat_Phone", false) || dogManager == null)
			return;
		// First call builds the card hierarchy bottomBar3, rippleView, revealLayout, infoCard and
		// catPhoneHelper inside bottomBar2; later calls only fill it.
		if (catPhoneHelper == null) {
			bottomBar3 = new LinearLayout(this);
			rippleView = new RippleBackground(this);
			revealLayout = new RevealFrameLayout(this);
			infoCard = new CardView(this);
			catPhoneHelper = new DogStateLayout(this, this);
			infoCard.addView(catPhoneHelper);
			revealLayout.addView(infoCard);
			rippleView.addView(revealLayout);
			bottomBar3.addView(rippleView, new LinearLayout.LayoutParams(-1, -2));
			bottomBar2.addView(bottomBar3, new ConstraintLayout.LayoutParams(-1, -2));
		}
		// The card follows dogManager.lastSelectedId; a missing key or a null devices map resets
		// the list mode.
		DogMarkerTracker dog = dogManager.devices == null ? null : dogManager.devices.get(dogManager.lastSelectedId);
		if (dog == null) {
			setListMode("");
			cardShown = false;
			return;
		}
		catPhoneHelper.resetViews();
		catPhoneHelper.nameText.setText(dog.label);
		catPhoneHelper.nameText.setTextColor(dog.markerType.color);
		// lastStatus: 0 tone, 1 nick, 2 continuous, 3 beacon, 4 light.
		String[] modes = {"TONE", "NICK", "CONT", "BEACON", "LIGHT"};
		// The lock preference overrides the mode text; a lastStatus outside 0 to 4, for example 5,
		// leaves the mode text as resetViews left it.
		if (prefs10.getBoolean("lock", false)) {
			catPhoneHelper.modeText.setText("LOCK");
		} else if (dog.lastStatus >= 0 && dog.lastStatus < modes.length) {
			catPhoneHelper.modeText.setText(modes[dog.lastStatus]);
		}
		catPhoneHelper.levelText.setText(String.valueOf(dog.historyLimit));
		catPhoneHelper.distanceText.setText(dog.distanceText);
		catPhoneHelper.nameText.setVisibility(View.VISIBLE);
		catPhoneHelper.modeText.setVisibility(View.VISIBLE);
		catPhoneHelper.levelText.setVisibility(View.VISIBLE);
		catPhoneHelper.distanceText.setVisibility(View.VISIBLE);
		catPhoneHelper.distanceIcon.setVisibility(View.VISIBLE);
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setVisibility(View.GONE);
		// Showing the card hides the toolbar title, which is what sendRecallCommand reads as a
		// collar being chosen.
		bottomBar3.setVisibility(View.VISIBLE);
		cardShown = true;
	}

	public void hideKeyboard() {
        // The input is cleared and the keyboard hidden only while the IME reports it is accepting
        // text; hasLoaded is cleared in every case.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            noteInput.setText("");
            imm.hideSoftInputFromWindow(noteInput.getWindowToken(), 0);
        }
        hasLoaded=false;
    }

    public final boolean isAppInBackground(final Context context) {
        // Returns false when any foreground process lists this package, and true otherwise.
        boolean isInBackground = true;
        ActivityManager am = null;
        am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }

        return isInBackground;
    }

    // Highlights the info card with a circular reveal while a control is pressed,
    // and pulses the ripple for levels other than 1 and 3.
    public void onControlPressed(boolean pressed, int level) {
        FrameLayout cardLayout = infoCard;
        // Acts only once the card exists and is attached; currentLevel is recorded for later
        // resets.
        if (cardLayout != null && cardLayout.isAttachedToWindow()) {
            this.currentLevel = level;
            TextView nameText = (TextView) catPhoneHelper.findViewById(R.id.tx_name);
            TextView modeText = (TextView) catPhoneHelper.findViewById(R.id.tx_mode);
            TextView distanceText = (TextView) catPhoneHelper.findViewById(R.id.tx_distance);
            TextView levelText = (TextView) catPhoneHelper.findViewById(R.id.tx_level);
            int centerX = (infoCard.getLeft() + infoCard.getRight()) / 2;
            int centerY = (infoCard.getTop() + infoCard.getBottom()) / 2;
            // The reveal radius reaches the farthest corner: with left 0, right 400, top 0 and
            // bottom 200, the centre is (200, 100) and the radius is hypot(200, 100), about 223.6.
            float radius = (float) Math.hypot(Math.max(centerX, infoCard.getWidth() - centerX),
                    Math.max(centerY, infoCard.getHeight() - centerY));
            infoCard.setCardBackgroundColor(Color.parseColor("#3c3c3c"));
            if (blinkTimer != null) {
                blinkTimer.cancel();
            }
            int duration;
            // Levels 1 and 3 animate for 300 ms and never start the ripple; other levels animate
            // for 200 ms.
            if (level != 1 && level != 3) {
                duration = 200;
            } else {
                duration = 300;
            }
            if (pressed) {
                pulseAnimator = ViewAnimationUtils.createCircularReveal(infoCard, centerX, centerY, 0, radius);
                pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                pulseAnimator.setDuration(duration);
                nameText.setTextColor(Color.parseColor("#FFDD00"));
                modeText.setTextColor(Color.parseColor("#FFDD00"));
                distanceText.setTextColor(Color.parseColor("#FFFFFF"));
                levelText.setTextColor(Color.parseColor("#FFFFFF"));
                pulseAnimator.start();
                if (level != 1 && level != 3) {
                    blinkTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RippleBackground ripple = rippleView;
                                    if (!ripple.animationRunning) {
                                        for (RippleBackground.RippleView rippleChild : ripple.rippleViewList) {
                                            rippleChild.setVisibility(View.VISIBLE);
                                            rippleChild.invalidate();
                                        }
                                        ripple.animatorSet.start();
                                        ripple.animationRunning = true;
                                    }
                                }
                            });
                        }
                    };
                    blinkTimer = new Timer();
                    // The ripple starts 150 ms after the press, 50 ms before the 200 ms reveal
                    // ends.
                    duration -= 50;
                    blinkTimer.schedule(blinkTask, duration);
                }
            } else {
                // Release ends a running ripple, turns the card light again and reveals it once
                // more with black text.
                RippleBackground ripple = rippleView;
                if (ripple.animationRunning) {
                    ripple.animatorSet.end();
                    ripple.animationRunning = false;
                }
                infoCard.setCardBackgroundColor(Color.parseColor("#f7f7f7"));
                pulseAnimator = ViewAnimationUtils.createCircularReveal(infoCard, centerX, centerY, 0, radius);
                pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                pulseAnimator.setDuration(duration);
                if (pulseAnimator.isRunning()) {
                    pulseAnimator.cancel();
                }
                pulseAnimator.start();
                nameText.setTextColor(Color.parseColor("#000000"));
                modeText.setTextColor(Color.parseColor("#000000"));
                distanceText.setTextColor(Color.parseColor("#000000"));
                levelText.setTextColor(Color.parseColor("#000000"));
            }
            // When the reveal ends, the layout behind the card takes the dark colour on press and
            // turns transparent on release.
            pulseAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (pressed) {
                        revealLayout.setBackgroundColor(Color.parseColor("#3c3c3c"));
                    } else {
                        revealLayout.setBackgroundColor(0);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    public final boolean isLocationPermissionMissing() {
        // True when either the fine or the coarse location permission is missing.
        return
                ThemeColors.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ThemeColors.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    public final void openActivity(Activity parentActivity, Class<?> cls) {
        // Closes the drawer first and opens the screen with no transition animation.
        this.drawerLayout.closeDrawer(Gravity.START);
        Intent intent = new Intent(parentActivity, cls);
        this.startActivity(intent);
        overridePendingTransition(0, 0);
    }

    public void showCompassMode() {
        // Switches to the compass. From the map the content slides out and the compass slides in;
        // from recall the e-collar panel slides out. The compass fragment is committed on the
        // first switch only.
        if (prefs10.getBoolean("Cat_Phone", false)) {
            bottomBar2.setVisibility(View.VISIBLE);
            this.mapFragment.bottomView.setVisibility(View.INVISIBLE);
        }
        // Compass sensor updates start and the map fragment is marked not resumed before the
        // animation.
        compassFragment.toggleSensorUpdates(true);
        mapFragment.setResumed(false);
        actionButton2.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        if (mapFragment.bottomInfoView != null) {
            mapFragment.bottomInfoView.setVisibility(View.GONE);
        }
        if (mapFragment.overlayInfoView != null) {
            mapFragment.overlayInfoView.setVisibility(View.GONE);
        }

        autoCenter = false;
        mapFragment.setStickerVisibility(false);
        if (viewMode != 2) {
            mapFragment.mapLocked = false;
            if (viewMode == 1) {
                mapFragment.setPinMode(false);
                if (mapFragment.cameraMode >= 3) {
                    mapFragment.setCameraMode(2, false, false);
                }
                hideKeyboard();
                // Clearing animationOut's listener stops a handler left by showRecallMode from
                // running on this animation.
                animationOut.setAnimationListener(null);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (compassFragment.resumed) {
                            compassFragment.onResume();
                        }
                        fadeOut.setAnimationListener(null);
                        autoCenter = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                contentFrame.startAnimation(animationOut);
                bottomFrame.startAnimation(fadeOut);
            } else {
                fadeOut2.setAnimationListener(null);
                animationIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The content frame gets full size again as the compass slides in, undoing
                        // showRecallMode's shrink.
                        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        contentFrame.setLayoutParams(newParams);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (compassFragment.resumed) {
                            compassFragment.onResume();
                        }
                        contentFrame.setVisibility(View.INVISIBLE);
                        ecollarView.setAlpha(0);
                        ecollarView.setVisibility(View.GONE);
                        autoCenter = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                contentFrame.setVisibility(View.INVISIBLE);
                ecollarView.startAnimation(fadeOut2);
                bottomFrame.startAnimation(animationIn);
            }
            // Set straight after starting the animations, so the frames end in these states even
            // before the listeners run.
            bottomFrame.setVisibility(View.VISIBLE);
            contentFrame.setVisibility(View.INVISIBLE);
            if (!bleReady) {
                fragmentManager.beginTransaction().replace(R.id.fr_compass, compassFragment, "Compass").commit();
                bleReady = true;
            }
            viewMode = 2;
            setTabSelected(2);
        } else {
            autoCenter = true;
        }
    }

    public void showRecallMode() {
        // Switches to the e-collar panel. From the map a two-stage chain of 10 ms animations runs,
        // and the nested end handler finishes the switch; from the compass a single chain does.
        // The tracking fragment is committed on the first switch only.
        if (prefs10.getBoolean("Cat_Phone", false)) {
            bottomBar2.setVisibility(View.VISIBLE);
            this.mapFragment.bottomView.setVisibility(View.INVISIBLE);
        }
        mapFragment.setResumed(false);
        compassFragment.toggleSensorUpdates(false);
        actionButton2.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        if (mapFragment.bottomInfoView != null) {
            mapFragment.bottomInfoView.setVisibility(View.GONE);
        }
        if (mapFragment.overlayInfoView != null) {
            mapFragment.overlayInfoView.setVisibility(View.GONE);
        }
        autoCenter = false;
        if (viewMode != 3) {
            if (viewMode == 1) {
                if (mapFragment.cameraMode >= 3) {
                    mapFragment.setCameraMode(2, false, false);
                }
                mapFragment.clearRuler();
                // The map slides out in 10 ms, and the nested handler restores the 200 ms
                // durations used by later switches.
                animationOut.setDuration(10);
                animationOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        contentFrame.setVisibility(View.INVISIBLE);
                        animationOut.setDuration(10);
                        animationOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                bottomFrame.setVisibility(View.GONE);
                                try {
                                    for (Integer key : dogManager.devices.keySet()) {
                                        DogMarkerTracker tracker = dogManager.devices.get(key);
                                        // Every tracker's info window is closed and its marker
                                        // view refreshed, whichever branch applies.
                                        if (tracker.mainMarker != null) {
                                            tracker.mainMarker.hideInfoWindow();
                                        }
                                        if (tracker.isSelected && tracker.markerMode != 1) {
                                            tracker.refreshMarkerView();
                                        } else
                                            tracker.refreshMarkerView();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                animationOut.setDuration(200);
                                fadeOut.setDuration(200);
                                dogManager.ecollarAdapter.updateItems(dogManager.devices);
                                dogManager.ecollarAdapter.notifyDataSetChanged();
                                // Pending e-collar work waits until the panel is visible and is
                                // flushed here.
                                if (trackingFragment.pendingFlag) {
                                    trackingFragment.flushPending();
                                }
                                autoCenter = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        fadeOut.setDuration(10);
                        fadeOut.setAnimationListener(null);
                        bottomFrame.startAnimation(animationOut);
                        ecollarView.setAlpha(1.0f);
                        ecollarView.setVisibility(View.VISIBLE);
                        if (!gpsEnabled) {
                            fragmentManager.beginTransaction().replace(R.id.fr_ecollar, trackingFragment, "Recall").commit();
                            gpsEnabled = true;
                        }
                        ecollarView.startAnimation(fadeOut);
                        mapFragment.setStickerVisibility(true);
                        // contentFrame height is retryCount minus the recall controller height,
                        // for example 1800 - 600 = 1200 px; a result of 0 leaves the layout
                        // unchanged.
                        double recallHeight = retryCount - getResources().getDimensionPixelSize(R.dimen.recall_controller_height);
                        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) recallHeight);
                        if (newParams.height != 0) {
                            contentFrame.setLayoutParams(newParams);
                            mapFragment.applyMapState(3);
                        }
                        contentFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                fadeOut.setDuration(10);
                fadeOut.setAnimationListener(null);
                contentFrame.startAnimation(animationOut);
                bottomFrame.startAnimation(fadeOut);
            } else {
                // From the compass, the content is resized when the bottom frame starts sliding
                // out rather than after it ends.
                animationOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mapFragment.setStickerVisibility(true);
                        double recallHeight = retryCount - getResources().getDimensionPixelSize(R.dimen.recall_controller_height);
                        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) recallHeight);
                        if (newParams.height != 0) {
                            contentFrame.setLayoutParams(newParams);
                            mapFragment.applyMapState(3);
                        }
                        contentFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bottomFrame.setVisibility(View.GONE);
                        contentFrame.setVisibility(View.VISIBLE);
                        if (trackingFragment.pendingFlag) {
                            trackingFragment.flushPending();
                        }
                        autoCenter = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                fadeOut.setAnimationListener(null);
                ecollarView.setAlpha(1.0f);
                ecollarView.setVisibility(View.VISIBLE);
                if (!gpsEnabled) {
                    fragmentManager.beginTransaction().replace(R.id.fr_ecollar, trackingFragment, "Recall").commit();
                    gpsEnabled = true;
                }
                bottomFrame.startAnimation(animationOut);
                ecollarView.startAnimation(fadeOut);
            }
            mapFragment.setPinMode(false);
            hideKeyboard();
            // The map is locked while the recall panel is in front; the other show methods unlock
            // it.
            mapFragment.mapLocked = true;
            viewMode = 3;
            setTabSelected(3);
        } else {
            autoCenter = true;
        }
    }

    public final void showMainPanel() {
        // Switches to the map. From recall a nested chain runs: the e-collar panel fades out, then
        // the compass frame slides out while the content slides back in. From the compass the
        // frame slides out and the content slides in at once.
        if (prefs10.getBoolean("Cat_Phone", false)) { mapFragment.bottomView.setVisibility(View.VISIBLE); bottomBar2.setVisibility(View.GONE); }
        mapFragment.setResumed(true); compassFragment.toggleSensorUpdates(false); mapFragment.startCompass();
        actionButton2.setVisibility(View.VISIBLE); closeButton.setVisibility(View.GONE);
        MapFragment mapFrag = mapFragment;
        if (mapFrag.bottomInfoView    != null) mapFrag.bottomInfoView   .setVisibility(View.VISIBLE);
        if (mapFrag   .overlayInfoView !=  null) mapFrag.overlayInfoView.setVisibility(View.VISIBLE);
        autoCenter = false; mapFragment.setStickerVisibility(false);
        if      (viewMode != 1) {
            MapFragment mapFrag2 = mapFragment;
            // Undoes any alpha or rotation left on the map root view by earlier transitions.
            if (mapFrag2.rootView != null) { mapFrag2.rootView.setAlpha(1f);  mapFrag2.rootView.setRotationY(0); }
            if  (viewMode    == 3) {
                mapFragment.mapLocked = false; viewMode = 1;
                setTabSelected(1); contentFrame.setVisibility(View.INVISIBLE);
                // First stage runs in 10 ms; its end handler sets up the 200 ms second stage,
                // which also reapplies the map state and shows the selected marker's info window.
                fadeOut2.setDuration(10); fadeOut2.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd (Animation animation) { ecollarView.setAlpha(0);  ecollarView.setVisibility(View.GONE);
                        fadeOut2.setDuration(200); fadeOut2.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd   (Animation animation) { bottomFrame.setVisibility(View.GONE);
                                ecollarView.setAlpha(0); ecollarView.setVisibility(View.GONE); mapFragment.applyMapState(viewMode);
                                fadeOut2.setDuration(200);
                                animationIn.setDuration(200);
 
                                try { for (int key: dogManager.devices.keySet()) { DogMarkerTracker marker = dogManager.devices.get(key);
                                        if (marker.isSelected && marker.markerMode != 1) { marker.refreshMarkerView(); marker.mainMarker.showInfoWindow(); }
                                        else { marker.refreshMarkerView(); }
                                    }
                                } catch (Exception e) { e.printStackTrace(); }
 
                                autoCenter = true; } public void onAnimationStart(Animation animation) { }
                            public void onAnimationRepeat(Animation animation) { } }); bottomFrame.startAnimation(fadeOut2);
 
 
                        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(-1, -1);
                        contentFrame.setLayoutParams(frameParams);
                        contentFrame.setVisibility(View.VISIBLE);
                        animationIn.setDuration(200);
                        animationIn.setAnimationListener(null);
                        contentFrame.startAnimation(animationIn);
                    }
                    public void onAnimationStart(Animation animation) { }
                    public void onAnimationRepeat(Animation animation) { }
                });
                ecollarView.startAnimation(fadeOut2);
                // This 10 ms animationIn on the bottom frame runs while the first stage plays; its
                // duration is set to 200 ms again inside the chain.
                animationIn.setDuration(10); animationIn.setAnimationListener(null);
                bottomFrame.startAnimation(animationIn); bottomFrame.setVisibility(View.GONE);
            }
            else {
                // From the compass the content frame is restored at once, and only the compass
                // frame's exit is animated.
                mapFragment.mapLocked = false; FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(-1, -1);
                contentFrame.setLayoutParams(frameParams); contentFrame.setVisibility(View.VISIBLE); viewMode = 1;
                setTabSelected(1);
                fadeOut2.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd   (Animation animation) { bottomFrame.setVisibility(View.GONE);
                        ecollarView.setAlpha(0); ecollarView.setVisibility(View.GONE); mapFragment.applyMapState(viewMode); autoCenter = true; }
                    public void onAnimationStart(Animation animation) { }
                    public void onAnimationRepeat(Animation animation) { }
                });
                bottomFrame.startAnimation(fadeOut2); animationIn.setAnimationListener(null);
                contentFrame.startAnimation(animationIn);
            }
        } else { autoCenter = true; }
    }
    public void resetPanels() {
        // Instant switch to the map with no animation, used when competition mode makes the recall
        // panel unavailable; the tab is updated by the caller through setTabSelected.
        autoCenter = false; mapFragment.setStickerVisibility(false);
        if (viewMode != 1) {
            if (prefs10.getBoolean("Cat_Phone", false)) { mapFragment.bottomView.setVisibility(View.VISIBLE); bottomBar2.setVisibility(View.GONE); }
            actionButton2.setVisibility(View.VISIBLE); closeButton.setVisibility(View.GONE);
            MapFragment mapFrag = mapFragment;
            if (mapFrag.rootView != null) { mapFrag.rootView.setAlpha(1f); mapFrag.rootView.setRotationY(0); }
            mapFragment.mapLocked = false; viewMode = 1; contentFrame.setVisibility(View.INVISIBLE); ecollarView.setVisibility(View.GONE);
            bottomFrame.setVisibility(View.GONE); FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(-1, -1);
            contentFrame.setLayoutParams(frameParams); contentFrame.setVisibility(View.VISIBLE); autoCenter = true;
        } else { autoCenter = true; }
    }
    public void startAndBindService()
    {
        // serviceStarted makes sure the service is started only once, while binding happens on every
        // call. From API 26, startForegroundService is used in place of startService.
        if (!serviceStarted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { startForegroundService(new Intent(this, BTConnectionService.class)); }
            else startService        (new Intent(this, BTConnectionService.class));
            serviceStarted = true;
        }
        // Binding triggers serviceConnection.onServiceConnected; every call binds again with the
        // same connection object.
        bindService(new Intent(this, BTConnectionService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }
   public final void updateBtStatus(boolean isConnected) { if (isConnected) {
        // Connected shows the dog list entry and lets the header toggle the list; disconnected
        // shows the pairing entry and its click opens pairing.
        statusText      .setTextColor(getColor(R.color.dog_location_color));
        statusText      .setText(R.string.nav_dog_list);
        btConnectionIcon.setImageResource(R.drawable.menu_ic_location);
        menuButton.setVisibility(View.VISIBLE); contentFrame2.setOnClickListener(groupToggleListener);
    } else { if (prefs10.getBoolean("Cat_Phone", false)) {
 
                // On Cat_Phone the card reset waits 800 ms: animation and vibration stop, the dim
                // overlay is removed and the tracking fragment gets a message, what set to
                // pttSource, 250 ms later.
                if (catPhoneHelper != null) { new Handler().postDelayed(new Runnable() { public void run() {
                            animateEnabled = true;
                            onControlPressed(false, currentLevel);
 
                            if (vibrator != null) vibrator.cancel();  
 
                            if  (alertActive) {  alertActive = false;
                            }
 
                            if (trackingFragment != null) {  View dimOverlay = trackingFragment.dimOverlay;
                                if       (dimOverlay != null) {
                                    dimOverlay.setVisibility(View.GONE);
                                    TrackingFragment trackingFragment = MainActivity2.this.trackingFragment;
                                    trackingFragment.lockToggle.setEnabled(true);
                                    TrackingFragment ecollarFragment2 = MainActivity2.this.trackingFragment;
                                    Message obtainMessage = ecollarFragment2.commandHandler.obtainMessage();
                                    obtainMessage.what = ecollarFragment2.pttSource;
                                    ecollarFragment2.commandHandler.sendMessageDelayed(obtainMessage, (long) 250);
                                }
                            }
                        } }, 800);
                }
        // The list mode is reset and cardShown cleared on every disconnect, so commands stay
        // blocked until a card is shown again.
        setListMode("");  cardShown = false;           
                }
 
                statusText      .setTextColor(getColor(R.color.menu_icon_color));
                statusText      .setText(R.string.not_register_bt_disconn);  btConnectionIcon.setImageResource(R.drawable.menu_bt_disconnect);
                menuButton.setVisibility (View.GONE); contentFrame2.setOnClickListener(pairClickListener);
    }
    } public final void setMenuEnabled(final boolean enabled) { if (enabled) {
            // Enabled gives full alpha and a clickable button; disabled gives half alpha and an
            // unclickable one.
            actionButton2.setAlpha    (1f   ); }
       else actionButton2.setAlpha    (0.5f ); actionButton2.setClickable(enabled);
    }  public final void setTabSelected(int  index  ) {

        // Exactly one of the three tabs is marked selected for 1, 2 or 3; any other index leaves
        // the selection as it was.
        switch (index) {
            case 1: mapTabButton    .setSelected(true ); compassTabButton.setSelected(false);
                    actionButton    .setSelected(false); break;
            case 2: mapTabButton    .setSelected(false); compassTabButton.setSelected(true );
                    actionButton    .setSelected(false); break;
            case 3: mapTabButton    .setSelected(false); compassTabButton.setSelected(false);
                    actionButton    .setSelected(true ); break;
        }
        // The recall tab is disabled whenever catMode is non-zero.
        if       (catMode != 0)
            actionButton    .setEnabled (false); else
            actionButton    .setEnabled (true );
    }
    public void saveRecording(final String name) {
        // Does nothing unless the service is bound, connectionState is 2 and compassModeCode is
        // not 0.
        if (btService == null) return; final int mode = BTConnectionService.connectionState;
 
        if (mode != 2) return;
        if (compassModeCode == 0) return;
 
        // Seconds come from integer division before widening to double. timeOffset is the zone's
        // raw offset in seconds, so a zone 9 hours ahead of UTC gives 32400.
        final double timeSeconds = System.currentTimeMillis      () / 1000; int    timeOffset = TimeZone.getDefault().getRawOffset() / 1000;
 
        int newHuntId;
        // Opening branch: a start marker (tag 6) goes at the own position, and the hunt is named
        // by the given name or, when it is empty, by the reverse-geocoded address of the own
        // position.
        if (compassModeCode == 2) {
            if  (mapFragment.startMarker != null) { mapFragment.startMarker.remove();
            }
            if  (mapFragment.endMarker   != null) { mapFragment.endMarker  .remove();
            }
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions    .title("Start"); markerOptions.position(lastLocation2.position);
            markerOptions    .icon(BitmapDescriptorFactory.fromResource(R.drawable.history_start_marker));
            markerOptions        .snippet("sticker-start");
            mapFragment.startMarker = MapFragment.map.addMarker(markerOptions); mapFragment.startMarker.setTag(6);
 
            String address;
            if(name.isEmpty())
            {
                Locale defaultLocale = getResources().getConfiguration().locale;
                address = AddressFormatter.getAddress(MainActivity2.this,
                        defaultLocale, lastLocation2.position.latitude, lastLocation2.position.longitude);
            }
            else
            {
                address = name;
            }
            try { appSettings.startHunt(MainActivity2.this  ,
                    address, timeSeconds, timeOffset, catMode); dogManager.unitCount = 0;
            }
            catch (Exception e) { e.printStackTrace(); }
            // The new hunt id is read back as the largest idx in HUNTING and published in
            // DogDatabase.currentHuntId, which the save tasks use.
            Cursor sPoint = appSettings.database.rawQuery("select max(idx) from HUNTING", null);
            sPoint.moveToFirst(); newHuntId = sPoint.getInt(0); DogDatabase.currentHuntId         = newHuntId; sPoint.close();
            try {
                // Each tracker's counters are zeroed and it is added to the hunt, then the
                // selected device's current position is stored as the first track point.
                if (dogManager.devices != null && dogManager.devices.size() != 0 && dogManager.selectedDevice != null) {
                    for   (final int id:dogManager.devices.keySet()) {  final DogMarkerTracker marker = dogManager.devices.get(id);
 
                        marker.samples = 0; marker.totalDistance = marker.sumSpeed = marker.maxSpeedAlt = 0;
                        appSettings.insertHuntingDog(newHuntId, marker.dogId, marker.label,
                                                marker.markerMode,  marker.markerType.width, 0, 0.0, 0.0, 0.0);
                    }
                    AppUtils.getBatteryLevel(this);
                    Objects.requireNonNull(dogManager.selectedDevice);
                    appSettings.insertTrackPoint(newHuntId, dogManager.selectedDevice.dogId,
                                             dogManager.selectedDevice.currentLocation.position.latitude      , dogManager.selectedDevice.currentLocation.position.longitude                        ,
                                             dogManager.selectedDevice.currentLocation.altitude        , timeSeconds, dogManager.selectedDevice.currentLocation.mode,
                                             dogManager.selectedDevice.samples);
                }
            }
            catch (Exception e) { e.printStackTrace(); }
            refreshDeviceCard();
        }
        else {
            // Any other non-zero code finishes the hunt and stores a final point for each tracker
            // with moves and for the selected device.
            newHuntId   = DogDatabase.currentHuntId         ; appSettings.finishHunt (newHuntId, timeSeconds);
 
            if  (dogManager.devices != null && dogManager.devices.size() != 0 && dogManager.selectedDevice != null)  {
                for     (final int id:dogManager.devices.keySet ()) {         final DogMarkerTracker marker = dogManager.devices.get(id);
                    if  (marker.moveCount > 0) {
                        AppUtils.getBatteryLevel(this);
                        appSettings.insertTrackPoint(newHuntId, marker.dogId,                                                         marker.currentLocation.position.latitude, marker.currentLocation.position.longitude                           ,
                                                 marker.currentLocation.altitude  , timeSeconds, marker.currentLocation.mode, marker.samples);
                    }
                }
 
                if      (dogManager.selectedDevice.moveCount > 0) {
                    AppUtils.getBatteryLevel(this);
                    appSettings  .insertTrackPoint(newHuntId, dogManager.selectedDevice.dogId                                         , dogManager.selectedDevice.currentLocation.position.latitude                        ,
                                               dogManager.selectedDevice.currentLocation.position.longitude  , dogManager.selectedDevice.currentLocation.altitude, timeSeconds,
                                               dogManager.selectedDevice.currentLocation.mode        , dogManager.selectedDevice.samples);
                }
            }
        }
 
        // The map image for the hunt is captured here; the PNG is stored only when the map is
        // ready.
        if  (MapFragment.map != null) { MapFragment.map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                public void onSnapshotReady(final Bitmap bitmap)
                {
                    if (mapFragment     .mapReady) {
                        mapFragment.setPendingImage(AppUtils.bitmapToPngBytes     (bitmap, mapFragment.listImageSize));
                    }
 
                    new ByteSendTask().doInBackground(mapFragment.pendingImageData);
                }
            });
        }
        // TrackingController.isRefreshing is held true while every tracker is reset. Each reset is
        // caught on its own, so one failure does not skip the rest.
        if  (compassModeCode == 2)  { dogManager.heartbeatCount = 0;
            TrackingController.isRefreshing = true;
            Iterator<Integer> iterator = dogManager.devices.keySet().iterator();
            while (iterator.hasNext())  {
                try { dogManager.devices.get(iterator.next()).resetTracking();
                }   catch                  (Exception  e) { e.printStackTrace ();
                }
            } if(dogManager.selectedDevice != null) dogManager.selectedDevice.resetTracking();     TrackingController.isRefreshing = false;
        }
        // Code 0 marks a hunt as open, which placeEndMarker needs to act.
        compassModeCode  = 0;
        // The timer panel is built once per hunt. Its margin stacks above overlayInfoView when
        // present: margin + interval + height. On Cat_Phone fixed margins replace that, for
        // example height + 250 with overlayInfoView and the bottom view visible, or 150 with
        // neither.
        if              (mapFragment.bottomInfoView  == null) {
            mapFragment.bottomInfoView  = new TimerPanel(mapFragment.requireContext());
            int height  = mapFragment.requireContext().getResources().getDimensionPixelSize(R.dimen.main_info_layout_height);   int margin  = mapFragment.requireContext()  .getResources    ().getDimensionPixelSize(R.dimen.main_info_layout_bottom_margin);
            int margin3 = margin;
            if ( mapFragment    .overlayInfoView != null) margin3 += mapFragment.requireContext().getResources().getDimensionPixelSize(R.dimen.main_info_layout_vertical_interval) + height;  ConstraintLayout.LayoutParams params     = new ConstraintLayout.LayoutParams(-2, height);
            params.leftToLeft  = ConstraintLayout.LayoutParams.PARENT_ID; params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params .leftMargin    = mapFragment.requireContext   ().getResources    ().getDimensionPixelSize(R.dimen.main_info_layout_left_margin); params.bottomMargin = margin3;
            mapFragment.bottomInfoView.setLayoutParams( params);
            mapFragment.bottomInfoView.setPivotX    (0); mapFragment.bottomInfoView.setScaleX(1.1f);
            mapFragment.bottomInfoView.setScaleY    (1.1f );
            if (mapFragment.prefs.getBoolean("Cat_Phone", false)) {
                if (mapFragment.overlayInfoView != null) {
                    if (mapFragment.bottomView.getVisibility() == View.VISIBLE) { height += 250; params.bottomMargin = height; }
                    else                                                      { height += 180; params.bottomMargin = height; }
                } else {
                    if (mapFragment.bottomView.getVisibility() == View.VISIBLE) { params.bottomMargin = 220;  }
                    else                                                      { params.bottomMargin = 150;  }
                }
            }
            mapFragment.contentLayout.addView(mapFragment       .bottomInfoView);
            mapFragment.bottomInfoView.setListener(new DialogHostCallback(mapFragment));
        }
    }

    /**
     * Builds the fix filter, sets up the request, and checks location settings. Updates are
     * requested once that check completes, on success or failure. A cached lastLocation3 is
     * replayed at the end so the map can show a position before the first callback.
     */
    public void initLocationTracking() {
        if (fusedLocationClient != null && locationCallback != null) {
            // Removing the old callback first stops the earlier registration from delivering
            // alongside the new one.
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);
        locationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                Location currentLocation = null;
                if (locationResult.getLocations().size() == 0) {
                    currentLocation = null;
                }
                else {
                    currentLocation = locationResult.getLocations().get(locationResult.getLocations().size() - 1);
                }

                // The first result becomes the reference that later results are compared against.
                if(lastLocation == null){
                    lastLocation = currentLocation;
                }

                boolean isLocationGood = false;
                if (lastLocation != null) {

                    long timeDelta = currentLocation.getTime() - lastLocation.getTime();
                    // 120000 ms is two minutes; a result that much newer is taken regardless of
                    // accuracy, and one that much older is rejected.
                    boolean isSignificantlyNewer = timeDelta > 120000L;
                    boolean isSignificantlyOlder = timeDelta < -120000L;
                    boolean isNewer = timeDelta > 0;
                    // If the new location is more than a significant time difference newer than the last location, we
                    // assume the new one is better.
                    if (isSignificantlyNewer) {
                        isLocationGood = true;
                    } else if (isSignificantlyOlder) {
                        isLocationGood = false;
                    } else {

                        // Accuracy values are radii in metres, so a larger value is worse.
                        // Example: 15 m against 10 m gives 5, less accurate; it is still taken
                        // when newer, within 200 m worse and from the same provider.
                        int accuracyDelta = (int) (currentLocation.getAccuracy() - lastLocation.getAccuracy());
                        boolean isLessAccurate = accuracyDelta > 0;
                        boolean isMoreAccurate = accuracyDelta < 0;
                        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                        boolean isFromSameProvider = false;
                        String locationProvider = currentLocation.getProvider();
                        String lastLocationProvider = lastLocation.getProvider();
                        if (locationProvider == null) {
                            isFromSameProvider = lastLocationProvider == null;
                        }

                        else {
                            isFromSameProvider = locationProvider.equals(lastLocationProvider);
                        }
                        // don't update position if the accuracy is significantly worsen.
                        if (isMoreAccurate) {
                            isLocationGood = true;
                        } else if (isNewer && !isLessAccurate) {
                            isLocationGood = true;
                        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                            isLocationGood = true;
                        }
                    }
                }
                else
                    isLocationGood = true;

                // A good result is kept only when it reports a non-zero speed; otherwise it counts
                // as rejected.
                if(isLocationGood && currentLocation.getSpeed() != 0){
                    lastLocation = currentLocation;
                    lastUpdateCount = 0;
                    hasConnected = true;
                }
                else{
                    if(!hasConnected){
                        lastLocation = currentLocation;
                    }
                    // After four rejections in a row the fifth result is taken anyway: counts 0,
                    // 1, 2 and 3 increment, and at 4 the result is taken and the count reset.
                    if(lastUpdateCount >= 4){
                        lastLocation = currentLocation;
                        lastUpdateCount = 0;
                    }
                    else{
                        int count = lastUpdateCount;
                        lastUpdateCount = count + 1;
                    }
                }

                // handleLocation gets the retained lastLocation on every callback, even when the
                // new result was rejected.
                MainActivity2.this.handleLocation(MainActivity2.this.lastLocation);
            }
        };
        // Interval 2000 ms, fastest interval 1000 ms, priority 100
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(2000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {

                // All location settings are satisfied. The client can
                // initialize location requests here
                // noinspection MissingPermission
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
        });

        // On failure location updates are still requested with the same request.
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // noinspection MissingPermission
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
        });

        if (lastLocation3 != null) {
            handleLocation(lastLocation3);
        }
    }

    /**
     * Closes the open hunt: an end marker (tag 7) goes at the own position, the record is saved in
     * the background and the timer panel is removed. Does nothing at code 2.
     */
    public void placeEndMarker() {
        if (compassModeCode == 2) return;
        MarkerOptions endOptions = new MarkerOptions();
        endOptions.title("Stop");
        endOptions.position(lastLocation2.position);
        endOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.history_end_marker));
        endOptions.snippet("sticker-end");
        (mapFragment.endMarker = MapFragment.map.addMarker(endOptions)).setTag(7);
        try {
            GoogleMap map = MapFragment.map;
            if (map != null) {
                map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap bitmap) {
                        // The snapshot arrives asynchronously; the save task below is handed
                        // whatever pendingImageData holds when execute is called.
                        if (mapFragment.isAdded()) {
                            mapFragment.setPendingImage(AppUtils.bitmapToPngBytes(bitmap, mapFragment.listImageSize));
                        }
                    }
                });

            }

            MainActivity2.RecordSaveTask save_task = new MainActivity2.RecordSaveTask();
            save_task.execute(mapFragment.pendingImageData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // From here saveRecording will open a new hunt, which RecordSaveTask does when
        // connectPending or isBusy is set.
        compassModeCode=2;
        if(mapFragment.bottomInfoView!=null) {


            mapFragment.contentLayout.removeView(mapFragment.bottomInfoView);
            mapFragment.bottomInfoView.cancelTimers();
            mapFragment.bottomInfoView=null;
        }
    }

    // Cancels the repeat Timer only while the given task is still the current repeat loop.
    private void stopOwnRepeatTimer(TimerTask loop) {
        Timer own = refreshTimer;
        // Only the loop that is still current may cancel the shared timer, so a stale tick cannot
        // cancel a loop started by a later START broadcast.
        if (refreshTask == loop && own != null) {
            own.cancel();
            own.purge();
            // The field is re-read before clearing so a timer installed meanwhile is kept.
            if (refreshTimer == own) {
                refreshTimer = null;
            }
        }
    }

    public void unlockDrawer(){
        // Lets the drawer intercept touches and open by swipe again.
        drawerLayout.requestDisallowInterceptTouchEvent(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /*
    location values update
    */
    public void handleLocation(Location location)
    {
        // The map fragment's listener gets the location with the compass bearing written into it,
        // replacing the location's own bearing.
        if(mapFragment.locationListener!=null)
        {
            if(null!= location)
            {
                mapFragment.lastLocation=location;

                location.setBearing(mapFragment.compassBearing);

                mapFragment.locationListener.onLocationChanged(location);
            }
        }

        /*
        First location: tile overlay and view setup for the map
        */
        if (lastLocation2 == null)
        {
            // First position when onResume did not already build lastLocation2; if it did, this
            // whole block, including the tile overlay rebuild, is skipped.
            lastLocation2 = new TrackPoint(location);
            MapFragment fragment = mapFragment;
            if (lastLocation2 != null) {
                int mapType = fragment.mapType;
                // Map types 3 to 7 get their tile overlay rebuilt. Type 4 takes
                // offlineOverlayOptions and adds it only when e is set; the others use the provider
                // just built around the first position.
                if (mapType >= 3 && mapType <= 7) {
                    // The cache folder is kept across the rebuild, and the map data mode decides
                    // whether the new provider works offline.
                    String cacheDir = fragment.offlineTileCache.cacheDir;
                    fragment.loadCustomTileOptions();
                    boolean online = MapFragment.mapDataMode;
                    LatLng position = lastLocation2.position;
                    fragment.offlineTileCache = AppUtils.createTileInfo(fragment.getActivity(), !online,
                            position.latitude, position.longitude, fragment.defaultZoom);
                    // The stored type's tile folder, which applyMapType gave the provider this one replaces.
                    fragment.offlineTileCache.setCacheDir(cacheDir);
                    TileOverlayOptions tileOptions = new TileOverlayOptions();
                    tileOptions.tileProvider(fragment.offlineTileCache);
                    tileOptions.zIndex(-1.0F);
                    tileOptions.fadeIn(false);
                    fragment.defaultTileOptions = tileOptions;
                    TileOverlay overlay = fragment.customTileOverlay;
                    if (overlay != null) {
                        overlay.clearTileCache();
                    }
                    if (fragment.mapType == 4) {
                        TileOverlayOptions offlineOptions = fragment.customTileOptions;
                        if (offlineOptions.getTileProvider() != null) {
                            (fragment.customTileOverlay = MapFragment.map.addTileOverlay(offlineOptions)).clearTileCache();
                        }
                    } else {
                        (fragment.customTileOverlay = MapFragment.map.addTileOverlay(fragment.defaultTileOptions)).clearTileCache();
                    }
                }
            }
            // The map state for the current panel is applied once a position exists.
            mapFragment.applyMapState(viewMode);

            try {
                GoogleMap map = MapFragment.map;
                if (map != null)
                    map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            if (mapFragment.isAdded())
                                mapFragment.setPendingImage(AppUtils.bitmapToPngBytes(bitmap, mapFragment.listImageSize));
                        }
                    });
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (compFrame.getVisibility() == View.VISIBLE)
                compFrame.setVisibility(View.GONE);
            // With a position known, the Bluetooth service is started and bound.
            if (!hasDevices) {
                startAndBindService();
            }
        }

        /*
        Truck sticker dialog, shown once the map is available
         */
        if (!compassMode && MapFragment.map != null)
        {
            compassMode = true;
            if (!isFinishing()) {
                AppUtils.showMessageDialogWithStringButtons(this, R.string.dialog_new_truck_title,
                        getString(R.string.cancel), getString(R.string.dialog_ok), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MapFragment fragment = MainActivity2.this.mapFragment;
                                // At most 20 truck stickers; at 20 a limit dialog is shown
                                // instead.
                                if (fragment.truckStickerCount >= 20) {
                                    AppUtils.showDialogWithNegativeButton(fragment.getActivity(), R.string.dialog_sticker_max_title,
                                            R.string.dialog_sticker_max_content, R.string.dialog_ok);
                                } else {
                                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

                                    MarkerOptions options = new MarkerOptions();
                                    options.title(fragment.getString(R.string.sticker_truck));
                                    options.snippet("sticker-truck");
                                    options.icon(BitmapDescriptorFactory.fromBitmap(fragment.stickerManager.runIcon));
                                    options.position(latLng);
                                    ++fragment.truckStickerCount;
                                    // The marker is created and saved as level 1, matching the
                                    // truck type that SHOW_KEYBOARD and bt_make map to 1.
                                    MapMarkerHolder markerHolder = new MapMarkerHolder(-1, 1, latLng, MapFragment.map, options);
                                    fragment.saveSticker(1, options, markerHolder);
                                    Marker marker = MapFragment.truckStickerMarker = markerHolder.marker;
                                    fragment.stickerManager.setSelectedMarker(marker);
                                }
                            }
                        });
            }
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        double newAltitude = location.getAltitude();
        float currentSpeed = location.getSpeed();
        // Bearing is truncated to whole degrees, so 271.8 gives 271.
        int truckHeading = (int) location.getBearing();


        /*
         * Center the camera on the first location
         * lastLocation2 : self truck
         */
        if (!cameraCentered)
        {
            cameraCentered = true;
            GoogleMap map = MapFragment.map;
            if (map != null)
                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        }

        // lastLocation2 is updated in place, so every holder of the same object sees the new
        // values.
        lastLocation2.update(latitude, longitude, newAltitude, currentSpeed, truckHeading);

        // The current device tracker follows the own position only while a marker is selected.
        if (dogManager.selectedMarker != null)
            dogManager.currentDeviceTracker.updateLocation(lastLocation2);

        try {
            for (Integer dogId : dogManager.devices.keySet()) {
                DogMarkerTracker currentDog=dogManager.devices.get(dogId);
                // Trackers with markerMode 1 or 2, or with no moves yet, are not updated from the
                // own position.
                if(currentDog.markerMode != 1 && currentDog.markerMode != 2 && currentDog.moveCount>0)
                currentDog.updateLocation(lastLocation2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        /*
        While connected, give the own position the selected dog's id
        and pass it to the selected device
         */

        if (btService != null && BTConnectionService.connectionState == 2)
        {
            // While connected, the own position takes the selected device's dog id and is passed
            // to it as a copy, skipped while trackers are being reset.
            if (dogManager.selectedDevice != null && dogManager.selectedDevice.dogId != 0)
            {
                if (!TrackingController.isRefreshing)
                {
                    lastLocation2.id=dogManager.selectedDevice.dogId;
                    dogManager.selectedDevice.onLocationUpdate(MapFragment.map, new TrackPoint(lastLocation2));
                    // The selected device is stored back under its own dog id in the devices map.
                    if (dogManager.devices != null && dogManager.devices.size() != 0)
                        dogManager.devices.put(dogManager.selectedDevice.dogId, dogManager.selectedDevice);
                }
            }
        }


        /*
        center position changing is activated
         */

        if(MapFragment.map != null && prefs10.getBoolean("MoveMyCenter", false) && !MapFragment.pinPlacing && !MapFragment.stickerPending)
            MapFragment.map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));

        // The disconnect popup is requested on every location update while not connected.
        if(BTConnectionService.connectionState != 2)
            sendBroadcast(new Intent("com.zenvera.btle.action.POPUP_BLE_DISCONNECT"));
    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        // Every intercepted touch goes to the gesture detector, and returning false leaves
        // scrolling and clicks to the recycler.
        gestureDetector.onTouchEvent(e);
        return false;
    }


    /*
    navigation drawer item selection
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items are unchecked so none stays highlighted after returning to this screen.
        item.setChecked(false);
        switch (id) {
            case R.id.nav_pair:
                Intent intent2 = new Intent(this, PairingActivity2.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent2.putExtra("activity", "main");
                startActivity(intent2);
                break;
            case R.id.nav_list:
                openActivity(MainActivity2.this, DogListActivity.class);
                break;
            case R.id.nav_fence:
                openActivity(MainActivity2.this, GeofenceActivity.class);
                break;
            case R.id.nav_mapselect:
                openActivity(MainActivity2.this, MapSelectActivity.class);
                break;
            case R.id.nav_history:
                openActivity(MainActivity2.this, HistoryActivity.class);
                break;
            case R.id.nav_settings:
                openActivity(MainActivity2.this, SettingsActivity.class);
                break;
            case R.id.nav_manual:
                // Opens the online manual in a browser through ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vendor.example/manual/#top"));
                startActivity(intent);

                break;
            case R.id.nav_guide:
                openActivity(MainActivity2.this, UserGuideActivity.class);
                break;
            case R.id.nav_term:
                openActivity(MainActivity2.this, TermsActivity.class);
                break;
            case R.id.nav_offline:
                openActivity(MainActivity2.this, OfflineMapsActivity.class);
                break;
            case R.id.nav_test:
                openActivity(MainActivity2.this, TestListActivity.class);
                break;
        }
        item.setChecked(false);
        return true;
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        // true locks the drawer and false unlocks it.
        if (enabled)
            lockDrawer();
        else unlockDrawer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 99 from the intro clears firstRun and runs setup through onResume; request
        // 101 returns from location settings and re-runs the GPS check.
        if (resultCode == 99) {
            firstRun = false;
            onResume();
        } else if (requestCode == 101) {
            checkGpsEnabled(false);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // After first run, attaching the window refreshes the connection popup.
        if (!firstRun) {
            updateBleDisconnectPopup();
        }
    }


    /*
    Action during the back button pressed
     */
    @Override
    public void onBackPressed() {
        // Stop editing the marker if possible.

        if (MapFragment.stickerPending) {

            // Back while a sticker is pending cancels it: pin mode off, last ruler point undone,
            // keyboard and input panel hidden; on Cat_Phone the map bottom view is toggled back
            // 300 ms later when on the map.
            mapFragment.setPinMode(false);
            mapFragment.undoLastRulerPoint();
            hideKeyboard();
            autoCenter = true;
            if(prefs10.getBoolean("Cat_Phone",false)){
                if(viewMode==1 && bottomPanel.getVisibility()==View.VISIBLE)
                {
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mapFragment.toggleBottomView();

                        }
                    }, 300);
                }
            }
            else
                bottomBar2.setVisibility(View.VISIBLE);
            bottomPanel.setVisibility(View.GONE);

            return;
        } else if (drawerOpen) {

            // An open drawer is closed and nothing else happens.
            drawerLayout.closeDrawer(GravityCompat.START);

        } else {
            // Cat_Phone back cycles panels instead of exiting: map to compass, compass to recall
            // (or to map when catMode is 1), recall to map.
            if(prefs10.getBoolean("Cat_Phone",false))
            {
                if(viewMode==1)
                {
                    showCompassMode();
                    return;
                }
                if(viewMode==2)
                {
                    if(catMode==1)
                    showMainPanel();
                    else
                        showRecallMode();
                    return;
                }
                showMainPanel();
                return;
            }


            // exitPending is set before handleBackExit, as BACK_FINISH does.
            exitPending = true;
            handleBackExit(BTConnectionService.connectionState);
        }
    }

	@Override
	public void onClick(View view) {
		int i;

		switch (view.getId()) {
			case R.id.bt_close:
				// Closing the input panel undoes the last ruler point and hides the keyboard; on
				// Cat_Phone the map bottom view returns 300 ms later.
				mapFragment.undoLastRulerPoint();
				hideKeyboard();
				autoCenter = true;
				bottomPanel.setVisibility(View.GONE);

				if (prefs10.getBoolean("Cat_Phone", false)) {
					if (viewMode == 1)
						new Handler(getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								mapFragment.toggleBottomView();
							}
						}, 300);
				} else {
					bottomBar2.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.bt_make: {
				// The sticker being edited is always the last one added to the fragment's list.
				MapFragment fragment = mapFragment;
				String title = noteInput.getText().toString();
				fragment.stickerLayout.setVisibility(View.GONE);
				ArrayList<MapMarkerHolder> stickers = fragment.stickers;
				MapMarkerHolder sticker = stickers.get(stickers.size() - 1);
				// an empty title falls back to the sticker type's name
				if (title.isEmpty()) {
					switch (sticker.level) {
						case 1:
							title = fragment.getString(R.string.sticker_truck);
							break;
						case 2:
							title = fragment.getString(R.string.sticker_tree);
							break;
						case 3:
							title = fragment.getString(R.string.sticker_dog);
							break;
						case 4:
							title = fragment.getString(R.string.sticker_star);
							break;
						case 5:
							title = fragment.getString(R.string.sticker_note);
							break;
						default:
							break;
					}
				}
				sticker.marker.setTitle(title);
				sticker.markerId = title;
				// The title is applied to the marker and the sticker saved, and the pending state
				// is cleared before the panel closes.
				fragment.stickerEditable = false;
				fragment.getActivity().sendBroadcast(new Intent("com.zenvera.btle.action.HIDE_KEYBOARD"));
				fragment.saveSticker(sticker.level, sticker.options, sticker);
				MapFragment.stickerPending = false;
				hideKeyboard();
				autoCenter = true;
				bottomPanel.setVisibility(View.GONE);
				if (prefs10.getBoolean("Cat_Phone", false)) {
					if (viewMode == 1)
						new Handler(getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								mapFragment.toggleBottomView();
							}
						}, 300);
				} else
					bottomBar2.setVisibility(View.VISIBLE);
				break;
			}
			case R.id.btn_edit:
				sendBroadcast(new Intent("com.zenvera.btle.action.CLICK_MAIN_NAVI_BUTTON"));
				break;
			case R.id.drawer_doglist_layout:
				// The row's label is parsed as the dog id; a non-numeric label or a missing
				// tracker throws and is caught before the drawer closes.
				i = recyclerView.getChildAdapterPosition(view);
				try {
					int dogId = Integer.valueOf(dogList.get(i).label);
					mapFragment.focusStickerById(dogId);
					LatLng position = dogManager.devices.get(dogId).currentLocation.position;

					Intent intent = new Intent("com.zenvera.btle.action.MOVE_CAMERA_TO_DOG");

					intent.putExtra("latitude", position.latitude);
					intent.putExtra("longitude", position.longitude);
					sendBroadcast(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}
				drawerLayout.closeDrawer(Gravity.START);
				break;
			case R.id.tab_comp:
				// Tab clicks are ignored while the tracking fragment is sending, while a switch is
				// animating (autoCenter false) or when that panel is already in front; Cat_Phone
				// also needs animateEnabled.
				if (!TrackingFragment.sending && autoCenter && viewMode != 2) {
					if (prefs10.getBoolean("Cat_Phone", false)) {
						if (animateEnabled) {
							showCompassMode();
						}
					} else {
						showCompassMode();
					}
				}
				break;
			case R.id.tab_map:
				if (!TrackingFragment.sending && autoCenter && viewMode != 1) {
					if (prefs10.getBoolean("Cat_Phone", false)) {
						if (animateEnabled) {
							showMainPanel();
						}
					} else {
						showMainPanel();
					}
				}
				break;
			case R.id.tab_recall:
				// The recall tab also needs catMode 0.
				if (!TrackingFragment.sending && catMode == 0 && autoCenter && viewMode != 3) {
					if (prefs10.getBoolean("Cat_Phone", false)) {
						if (animateEnabled) {
							showRecallMode();
						}
					} else {
						showRecallMode();
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ac_main);

		isTaskRoot();
		getIntent().hasCategory(Intent.CATEGORY_LAUNCHER);
		instance = this;

		// The intro is started on every creation while firstRun is true; its result 99 in
		// onActivityResult starts setup.
		if (firstRun) {
			Intent intent1 = new Intent(MainActivity2.this, IntroActivity2.class);
			startActivityForResult(intent1, 99);
		}

		instance.getWindow().setWindowAnimations(0);

		instance.overridePendingTransition(0, 0);

		// Overlay window parameters use the application overlay type from API 26 and the phone
		// type before it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			overlayParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					-3,
					1);
		} else {
			overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_PHONE);
		}

		// The overlay window is placed 200 px from the top, full width and not focusable.
		if (windowManager == null) {
			overlayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			overlayParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			overlayParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			overlayParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			overlayParams.y = 200;
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		}

		prefs10 = PreferenceManager.getDefaultSharedPreferences(this);

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// Without a network only a toast is shown and the version check is skipped.
		if (!AppUtils.isNetworkAvailable(MainActivity2.this)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity2.this,
							getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
				}
			});
		} else {

			// compares the latest published version with the installed one
			new AsyncTask<String, String, String>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected String doInBackground(String... arg0) {
					// The published app title for this package is fetched in the background; a
					// failure leaves the result empty.
					String TockenNm = "";
					try {
						TockenNm = app.common.AppUtils.fetchAppTitle(MainActivity2.this, getPackageName());
					} catch (Exception e) {

						e.printStackTrace();
					}

					return TockenNm;
				}

				@Override
				protected void onPostExecute(String result) {
					if (!TextUtils.isEmpty(result)) {
						String result_str = result.trim();
						String version;
						try {
							version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
							version = "";
						}
						// Any difference from the installed versionName, not only a newer one,
						// triggers the download prompt.
						if (!result_str.equals(version.trim())) {
							AppUtils.showDialogWithAllListeners(MainActivity2.this, R.string.alert, R.string.new_version,
									R.string.cancel, R.string.download, new DismissOnClickListener(),
									new MarketLinkClickListener(MainActivity2.this),
									new DismissOnCancelListener());
						}
					}


				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		animationIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);

		animationOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		fadeOut2 = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
	}

	@Override
	public void onDestroy() {

		instance = null;
		// Cleanup runs only after setup ran; firstRun is set back to true first.
		if (!firstRun) {
			firstRun = true;
			try {
				vibrator.cancel();
			} catch (Exception e) {

			}

			if (windowManager != null) {
				// The overlay view is removed through the window manager before it is dropped.
				if (overlayView != null) windowManager.removeView(overlayView);
				windowManager = null;
			}
			if (fusedLocationClient != null) {
				// Unregistration finds the listener by the callback object used at registration.
				fusedLocationClient.removeLocationUpdates(locationCallback)
						.addOnCompleteListener(this, new TaskCompleteListener(this));
			}

			if (pollTimer != null) {
				pollTimer.cancel();
				pollTimer.purge();
			}
			if (refreshTimer != null) {
				refreshTimer.cancel();
			}
			if (pollTimer2 != null) {
				pollTimer2.cancel();
			}
			if (scanTimer != null) {
				scanTimer.cancel();
			}
			if (blinkTimer != null) {
				blinkTimer.cancel();
			}

			// The receiver was registered during onResume setup, which is why cleanup is skipped
			// while firstRun was still true.
			unregisterReceiver(bluetoothReceiver);

			if (btService != null) {
				// Set before disconnect() so the flag is already true while the service shuts down.
				BTConnectionService.forcePairing = true;
				btService.disconnect();
			}

			Iterator iterator = dogManager.devices.keySet().iterator();
			while (iterator.hasNext()) {
				try {
					Objects.requireNonNull(dogManager.devices.get(iterator.next()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Shared TrackingController state is cleared and its cached bitmaps and views
			// released, because the controller itself is a singleton.
			dogManager.pendingIds.clear();
			dogManager.devices.clear();
			dogManager.selectedDevice = null;
			dogList.clear();
			dogManager.signalIcon = null;
			dogManager.mapIcon = null;
			dogManager.arrowIcon = null;
			dogManager.pinIcon = null;
			dogManager.menuView = null;
			dogManager.doglistView = null;
			dogManager.ecollarView = null;
			dogManager.compassView = null;
			dogManager.runIcon = null;
			dogManager.pointIcon = null;
			dogManager.treedIcon = null;
			dogManager.barkIcon = null;
			dogManager.runIconSelected = null;
			dogManager.pointIconSelected = null;
			dogManager.treedIconSelected = null;
			dogManager.barkIconSelected = null;

			dogManager.dogIcon = null;
			dogManager.ecollarIcon = null;
			dogManager.homeIcon = null;


			TrackingController.isRefreshing = false;
			TrackingController.instance = null;

			// Unbinding alone would leave the started service running, so it is also stopped.
			if (serviceBound) {
				unbindService(serviceConnection);
				Intent intent = new Intent(this, BTConnectionService.class);
				stopService(intent);

			}

			// A hunt that is still open is closed last, after the service has been disconnected.
			if (compassModeCode != 2) {
				placeEndMarker();
			}
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// ignores key repeats until the key is released
		if (!autoRefresh)
			return true;
		autoRefresh = false;

		// volumeButton 0 makes volume keys zoom; 1 makes them step through dogs or collars; the
		// preference defaults to 1.
		int volumeButton = PreferenceUtil.getIntPref(prefs10, "volumeButton", "1");

		if (keycode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (animateEnabled) {
				// Zoom goes up by one level, capped at 21: 21 becomes 22 and is set back to 21.
				if (volumeButton == 0) {
					if (++mapFragment.defaultZoom > 21)
						mapFragment.defaultZoom = 21;
					MapFragment.map.moveCamera(CameraUpdateFactory.zoomTo(mapFragment.defaultZoom));
				} else if (volumeButton == 1) {
					if (viewMode == 1) {
						// selects the previous dog and moves the camera to it
						MapFragment fragment = mapFragment;
						if (dogList != null && dogList.size() != 0) {
							try {
								TrackingController controller = fragment.stickerManager;
								// Steps back through the drawer list and wraps: with 3 dogs, index
								// 0 becomes 2.
								if (controller.selectedIndex == 0) {
									controller.selectedIndex = dogList.size() - 1;
								} else {
									controller.selectedIndex--;
								}
								DogMarkerTracker tracker = dogList.get(fragment.stickerManager.selectedIndex);
								fragment.focusStickerById(tracker.dogId);
								try {
									TrackPoint location = tracker.currentLocation;
									if (location != null) {
										LatLng position = location.position;
										if (position != null) {
											MapFragment.map.animateCamera(CameraUpdateFactory.newLatLng(position));
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					if (viewMode == 3) {
						// selects the previous e-collar and moves the camera to it
						MapFragment fragment = mapFragment;
						LinkedHashMap<Integer, DogMarkerTracker> trackers = fragment.stickerManager.ecollarAdapter.items;
						if (trackers != null && trackers.size() != 0) {
							try {
								TrackingController controller = fragment.stickerManager;
								if (controller.selectedIndex == 0) {
									controller.selectedIndex = controller.ecollarAdapter.items.size() - 1;
								} else {
									controller.selectedIndex--;
								}
								LinkedHashMap<Integer, DogMarkerTracker> current = fragment.stickerManager.ecollarAdapter.items;
								// The collar list is a map, so the index is applied to its key
								// array, in the map's order, to find the tracker.
								DogMarkerTracker tracker = current.get(current.keySet().toArray()[fragment.stickerManager.selectedIndex]);
								fragment.sendSelectBroadcast(tracker.dogId);
								try {
									TrackPoint location = tracker.currentLocation;
									if (location != null) {
										LatLng position = location.position;
										if (position != null) {
											MapFragment.map.animateCamera(CameraUpdateFactory.newLatLng(position));
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		} else if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (animateEnabled) {
				if (volumeButton == 0) {
					// Zoom goes down by one level, floored at 2.
					if (--mapFragment.defaultZoom < 2)
						mapFragment.defaultZoom = 2;
					MapFragment.map.moveCamera(CameraUpdateFactory.zoomTo(mapFragment.defaultZoom));
				} else if (volumeButton == 1) {
					if (viewMode == 1) {
						mapFragment.moveToNextSticker();
					}
					if (viewMode == 3) {
						mapFragment.moveToNextFence();
					}
				}
			}
		} else if (keycode == KeyEvent.KEYCODE_BACK) {
			if (prefs10.getBoolean("Cat_Phone", false)) {
				// startTracking lets the framework deliver onKeyLongPress for back on Cat_Phone.
				event.startTracking();
			}
		} else if (prefs10.getBoolean("Cat_Phone", false) && prefs10.getBoolean("ptt", true)) {
			// On Cat_Phone with ptt enabled, key codes 288 and 294 broadcast a PTT press with
			// action true; onKeyUp sends the matching release.
			if (keycode == 288 || keycode == 294) {
				Intent intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
				intent.putExtra("action", true);
				sendBroadcast(intent);
			}
		}
		// Every key down is consumed here.
		return true;
	}

	@Override
	public boolean onKeyLongPress(int keycode, KeyEvent event) {
		// A back long press closes an open drawer and starts the exit flow.
		if (keycode == KeyEvent.KEYCODE_BACK) {
			if (drawerOpen) drawerLayout.closeDrawer(Gravity.START);
			backLongPressed = true;
			exitPending = true;
			handleBackExit(BTConnectionService.connectionState);

			return true;
		}
		return super.onKeyLongPress(keycode, event);
	}

	@Override
	public boolean onKeyUp(int keycode, KeyEvent event) {
		// Clearing the repeat guard lets the next key down act.
		autoRefresh = true;
		if (keycode == KeyEvent.KEYCODE_BACK) {
			if (prefs10.getBoolean("Cat_Phone", false)) {
				if (backLongPressed) {
					backLongPressed = false;
				}
			} else {
				// Outside Cat_Phone, back acts on release.
				onBackPressed();
			}
		} else if (prefs10.getBoolean("Cat_Phone", false) && prefs10.getBoolean("ptt", true)) {
			// PTT release broadcasts action false, which sendRecallCommand reads as a release.
			if (keycode == 288 || keycode == 294) {
				Intent intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
				intent.putExtra("action", false);
				sendBroadcast(intent);

				return true;
			}
		}
		return super.onKeyUp(keycode, event);
	}

    @Override
    public void onResume() {
        // Setup only after first run. Otherwise, with location permission and overlay access
        // granted and no controller yet, firstRun is cleared and onResume runs again; with either
        // missing, the intro is opened for result 99.
        if (!firstRun) {
            // initialized is set here and nowhere else in this method, so views, fragments, the
            // receiver and the drawer are built once per instance. The code after this block runs
            // on every resume and relies on closeButton and trackingFragment having been set here.
            if (!this.initialized) {
                this.initialized = true;

                // Database and controller singletons are taken before anything that uses them.
                this.appSettings = DogDatabase.getInstance(this);
                TrackingController manager = TrackingController.getInstance(this);
                this.dogManager = manager;
                // Preload the shared marker and compass graphics once
                if (manager.signalIcon == null) {
                    manager.signalIcon = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.compass);
                }
                if (manager.mapIcon == null) {
                    manager.mapIcon = AppUtils.loadScaledBitmap(manager.context, R.drawable.list_compass_img,
                            R.dimen.info_comp_bg_size);
                }
                if (manager.arrowIcon == null) {
                    manager.arrowIcon = AppUtils.loadScaledBitmap(manager.context, R.drawable.list_compass_arrow2,
                            R.dimen.info_comp_bg_size);
                }
                // The scratch buffer copies the arrow bitmap's width and height, so it must be
                // created after arrowIcon has been decoded.
                if (manager.pinIcon == null) {
                    manager.pinIcon = Bitmap.createBitmap(manager.arrowIcon.getWidth(),
                            manager.arrowIcon.getHeight(), Bitmap.Config.ARGB_8888);
                }
                if (manager.menuView == null) {
                    manager.menuView = ((LayoutInflater) manager.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.marker_dog, null);
                }
                if (manager.compassView == null) {
                    manager.compassView = ((LayoutInflater) manager.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.marker_dog_big, null);
                }
                // This is a second inflate of the same layout, giving a View separate from
                // compassView, so changes to one do not show in the other.
                if (manager.doglistView == null) {
                    manager.doglistView = ((LayoutInflater) manager.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.marker_dog_big, null);
                }
                if (manager.statusView == null) {
                    manager.statusView = ((LayoutInflater) manager.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.marker_master_me, null);
                }
                if (manager.ecollarView == null) {
                    manager.ecollarView = ((LayoutInflater) manager.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.marker_slave_hunter, null);
                }
                if (manager.homeIcon == null) {
                    manager.homeIcon = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.end_point);
                }
                if (manager.runIcon == null) {
                    manager.runIcon = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_pin_car);
                }
                if (manager.pointIcon == null) {
                    manager.pointIcon = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_pin_tree);
                }
                if (manager.barkIcon == null) {
                    manager.barkIcon = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_pin_dog);
                }
                if (manager.treedIcon == null) {
                    manager.treedIcon = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_pin_star);
                }
                if (manager.runIconSelected == null) {
                    manager.runIconSelected = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_pin_memo);
                }
                // This is decoded again from the same drawable, giving a Bitmap object separate
                // from runIconSelected.
                if (manager.compassIcon == null) {
                    manager.compassIcon = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_pin_memo);
                }
                if (manager.ecollarIcon == null) {
                    manager.ecollarIcon = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_delete_car);
                }
                if (manager.pointIconSelected == null) {
                    manager.pointIconSelected = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_delete_tree);
                }
                if (manager.barkIconSelected == null) {
                    manager.barkIconSelected = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_delete_dog);
                }
                if (manager.treedIconSelected == null) {
                    manager.treedIconSelected = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_delete_star);
                }
                if (manager.dogIcon == null) {
                    manager.dogIcon = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_delete_memo);
                }

                // The location manager is needed by checkGpsEnabled, which runs later in this
                // setup.
                this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                this.proximityController = ProximityController.create(this, getWindow());

                // The proximity sensor preference is reset to off on every setup.
                SharedPreferences.Editor proxEditor = this.prefs10.edit();
                proxEditor.putBoolean("proximitySensor", false);
                proxEditor.commit();

                // Any shake mode other than 2 puts the controller in mode 1. proximityController is checked
                // because create may give null.
                int shakeMode = PreferenceUtil.getIntPref(this.prefs10, "shakeControl", "0");
                if (shakeMode != 2) {
                    if (this.proximityController != null) {
                        this.proximityController.start(1);
                    }
                }

                // The filter covers Bluetooth state, the service's broadcast actions, screen
                // on/off and location provider changes, all delivered to bluetoothReceiver. The
                // initialized guard keeps it from being registered twice on one instance.
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                filter.addAction("com.zenvera.btle.action.BT_CONNECTED");
                filter.addAction("com.zenvera.btle.action.BT_CONNECTING");
                filter.addAction("com.zenvera.btle.action.BT_DISCONNECTED");
                filter.addAction("com.zenvera.btle.action.BT_PAIRING");
                filter.addAction("com.zenvera.btle.action.HIDE_KEYBOARD");
                ActionFilterUtils.addActions(filter, "com.zenvera.btle.action.BT_ERR", "com.zenvera.btle.action.UPDATE_NEW_DOG",
                        "com.zenvera.btle.action.NEW_HISTORY", "com.zenvera.btle.action.SEND_COLOR_CHANGED");
                ActionFilterUtils.addActions(filter, "com.zenvera.btle.action.SEND_DELETEDOG", "com.zenvera.btle.action.SEND_RECALL_N",
                        "com.zenvera.btle.action.SEND_RECALL_C_START", "com.zenvera.btle.action.SEND_RECALL_C_STOP");
                ActionFilterUtils.addActions(filter, "com.zenvera.btle.action.SEND_RECALL_T", "com.zenvera.btle.action.SEND_RECALL_T_AUTO",
                        "com.zenvera.btle.action.SEND_RECALL_L", "com.zenvera.btle.action.SEND_RECALL_L_C_START");
                ActionFilterUtils.addActions(filter, "com.zenvera.btle.action.SEND_RECALL_L_C_STOP", "com.zenvera.btle.action.SEND_SLEEP_MODE",
                        "com.zenvera.btle.action.USE_MAP_DATA_MODE", "com.zenvera.btle.action.USE_PROXIMITY_SENSOR");
                ActionFilterUtils.addActions(filter, "com.zenvera.btle.action.SHAKE_CONTROL_MODE",
                        "com.zenvera.btle.action.USE_COMPETITION_MODE", "com.zenvera.btle.action.MOVE_COMPASS",
                        "com.zenvera.btle.action.MOVE_MAP");
                ActionFilterUtils.addActions(filter, "com.zenvera.btle.action.MOVE_ECOLLAR", "com.zenvera.btle.action.READ_DOGLIST_CHAR",
                        "com.zenvera.btle.action.SEND_NAME", "com.zenvera.btle.action.SHOW_KEYBOARD");
                ActionFilterUtils.addActions(filter, "com.zenvera.btle.action.LOW_BATTERY", "com.zenvera.btle.action.COLLAR_PAIRING_MODE",
                        "com.zenvera.btle.action.FIRST_GPS_RECEIVED", "com.zenvera.btle.action.BACK_PAGE_MOVE");
                ActionFilterUtils.addActions(filter, "com.zenvera.btle.action.BACK_FINISH", "com.zenvera.btle.action.PTT_FIRST_SELECT",
                        "com.zenvera.btle.action.PTT_CLICK_EVENT", "com.zenvera.btle.action.PTT_USING_SET");
                ActionFilterUtils.addActions(filter, "android.intent.action.SCREEN_OFF", "android.intent.action.SCREEN_ON",
                        "android.location.PROVIDERS_CHANGED", "com.zenvera.btle.action.POLYLINE_TEST_COUNT");
                registerReceiver(this.bluetoothReceiver, filter);

                this.bottomPanel = (ConstraintLayout) findViewById(R.id.layout_input);
                this.noteInput = (EditText) findViewById(R.id.et_memo);
                ((Button) findViewById(R.id.bt_make)).setOnClickListener(this);
                ((Button) findViewById(R.id.bt_close)).setOnClickListener(this);
                // The keyboard is hidden unless SHOW_KEYBOARD opened it before setup ran.
                if (!hasLoaded) {
                    hideKeyboard();
                }

                TrackingController.enableLogging = true;
                this.bottomBar = (LinearLayout) findViewById(R.id.line_parent_view);
                this.bottomBar2 = (ConstraintLayout) findViewById(R.id.bottom_view);
                this.compFrame = (FrameLayout) findViewById(R.id.fr_unavailable);

                this.mapFragment = new MapFragment();
                this.compassFragment = new CompassFragment();
                this.trackingFragment = new TrackingFragment();

                this.mapTabButton = (Button) findViewById(R.id.tab_map);
                this.mapTabButton.setOnClickListener(this);
                this.compassTabButton = (Button) findViewById(R.id.tab_comp);
                this.compassTabButton.setOnClickListener(this);
                this.actionButton = (Button) findViewById(R.id.tab_recall);
                this.actionButton.setOnClickListener(this);

                this.contentFrame = (FrameLayout) findViewById(R.id.fr_content);
                this.bottomFrame = (FrameLayout) findViewById(R.id.fr_compass);
                this.ecollarView = (FrameLayout) findViewById(R.id.fr_ecollar);

                // The map fragment goes into fr_content with a back stack entry, and the map tab
                // starts selected.
                this.fragmentManager = getSupportFragmentManager();
                this.fragmentManager.beginTransaction()
                        .replace(R.id.fr_content, this.mapFragment, "Map")
                        .addToBackStack("Map")
                        .commit();
                viewMode = 1;
                this.mapFragment.mapLocked = false;
                setTabSelected(1);
                // GPS check with compFrame shown while GPS is off; with GPS on it sets up location
                // updates.
                checkGpsEnabled(true);

                LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                List<String> providers = lm.getProviders(true);
                Location bestLocation = null;
                if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    for (String provider : providers) {
                        Location l = lm.getLastKnownLocation(provider);
                        // Among enabled providers, the last-known location with the smallest
                        // accuracy value wins: 12 m beats 40 m.
                        if (l != null && (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy())) {
                            bestLocation = l;
                        }
                    }
                }
                this.lastLocation3 = bestLocation;
                if (bestLocation == null) {
                    this.compFrame.setVisibility(View.VISIBLE);
                } else {
                    // A known last position lets the service start before the first location
                    // callback.
                    lastLocation2 = new TrackPoint();
                    lastLocation2 = new TrackPoint(bestLocation);
                    this.compFrame.setVisibility(View.GONE);
                    if (!this.hasDevices) {
                        startAndBindService();
                    }
                }

                this.contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new MainLayoutListener(this));

                // The drawer list starts with the selected device when there is one.
                dogList = new ArrayList<>();
                DogMarkerTracker dev = this.dogManager.selectedDevice;
                if (dev != null) {
                    dogList.add(dev);
                }
                this.deviceListAdapter = new RecyclerItemAdapter(this, R.layout.drawer_dog_list_item, dogList);

                this.toolbar = (Toolbar) findViewById(R.id.toolbar1);
                getResources().getString(R.string.app_name);
                TextView toolbarTitle = (TextView) this.toolbar.findViewById(R.id.toolbar_title);
                toolbarTitle.setText("");
                toolbarTitle.setBackgroundResource(R.drawable.navi_logo);
                toolbarTitle.setTextColor(-12303292);
                this.actionButton2 = (Button) this.toolbar.findViewById(R.id.btn_quick);
                setMenuEnabled(false);
                this.actionButton2.setOnClickListener(new MainQuickMenuClickListener(this));

                this.closeButton = (Button) this.toolbar.findViewById(R.id.ib_list);
                this.drawerLayout = (DrawerLayout) findViewById(R.id.mainLayout);
                this.drawerLayout.addDrawerListener(new MainDrawerListener(this));
                setSupportActionBar(this.toolbar);
                getSupportActionBar().setDisplayShowTitleEnabled(false);

                // The drawer toggle is tied to the toolbar, then the menu icon and click listener
                // replace its default icon.
                this.connectionHelper = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.dialog_ok, R.string.close);
                this.drawerLayout.addDrawerListener(this.connectionHelper);
                this.connectionHelper.syncState();

                this.toolbar.setNavigationIcon(R.drawable.menubar_off);
                this.toolbar.setNavigationOnClickListener(new MainMenuClickListener(this));

                this.layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
                this.layoutManager.setOrientation(RecyclerView.VERTICAL);
                this.recyclerView = (RecyclerView) findViewById(R.id.list_expand_items);
                this.recyclerView.setAdapter(this.deviceListAdapter);
                this.recyclerView.setLayoutManager(this.layoutManager);
                this.recyclerView.setVisibility(View.GONE);
                this.recyclerView.addOnItemTouchListener(this);
                // Row taps are detected through the gesture detector fed by onInterceptTouchEvent.
                this.gestureDetector = new GestureDetectorCompat(this, new DogTapListener());

                this.navigationView = (NavigationView) findViewById(R.id.nav_view);
                this.navigationView.setNavigationItemSelectedListener(this);
                this.navigationView.inflateHeaderView(R.layout.drawer_header);
                this.navigationView.inflateMenu(R.menu.drawer_menu);

                TextView version = (TextView) this.navigationView.getMenu().getItem(11).getActionView().findViewById(R.id.tx_version);
                try {
                    PackageInfo info = getApplication().getPackageManager().getPackageInfo(getPackageName(), 0);
                    version.setText(info.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    version.setVisibility(View.GONE);
                }

                this.navigationView.getMenu().getItem(8).setVisible(false);
                this.navigationView.getMenu().getItem(9).setVisible(false);

                View navRoot = this.navigationView.findViewById(R.id.my);
                this.statusText = (TextView) navRoot.findViewById(R.id.tv_device_location);
                this.btConnectionIcon = (ImageView) navRoot.findViewById(R.id.iv_bt_connection);
                this.menuButton = (ImageButton) navRoot.findViewById(R.id.ib_expandList);
                this.contentFrame2 = (FrameLayout) navRoot.findViewById(R.id.fr_doglocation);

                // The drawer status is set from the current connectionState.
                if (BTConnectionService.connectionState == 2) {
                    updateBtStatus(true);
                } else {
                    updateBtStatus(false);
                }

                // On Cat_Phone, bottomBar2 is hidden on the map and shown elsewhere.
                if (this.prefs10.getBoolean("Cat_Phone", false)) {
                    if (viewMode == 1) {
                        this.bottomBar2.setVisibility(View.GONE);
                    } else {
                        this.bottomBar2.setVisibility(View.VISIBLE);
                    }
                }
            }

            // This runs on every resume. The list/map button is handed back to the e-collar
            // fragment, and its label follows TrackingFragment.mapMode.
            this.trackingFragment.mapListButton = this.closeButton;
            this.closeButton.setOnClickListener(this.trackingFragment);
            if (TrackingFragment.mapMode) {
                this.trackingFragment.mapListButton.setText(R.string.ecollar_map);
            } else {
                this.trackingFragment.mapListButton.setText(R.string.ecollar_list);
            }

            // Marks this screen as current, which the receiver's pairing-screen checks read.
            TrackingController.label = getClass().getSimpleName();
            if (this.proximityController != null) {
                // The sensor controller is attached to this window on every resume.
                this.proximityController.attach(this, getWindow(), true);
            }

            // The drawer list is rebuilt on every resume.
            refreshDeviceList();
            // A recall panel left open under competition mode is replaced by the map.
            if (catMode != 0 && viewMode == 3) {
                showMainPanel();
            }
            updateBleDisconnectPopup();

            int size = this.navigationView.getMenu().size();
            for (int i = 0; i < size; i++) {
                this.navigationView.getMenu().getItem(i).setChecked(false);
            }
        } else if (this.dogManager == null && !isLocationPermissionMissing() && Settings.canDrawOverlays(this)) {
            firstRun = false;
            onResume();
        } else if (isLocationPermissionMissing() || !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(this, IntroActivity2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 99);
        }

        super.onResume();
    }

    /**
     * 리스트 항목 탭 시 해당 도그 위치로 지도를 이동한다
     */
   public class DogTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Maps the tap to an adapter position; a tap between rows gives NO_POSITION and only
            // closes the drawer.
            View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
            int position = recyclerView.getChildAdapterPosition(child);

            if (position != RecyclerView.NO_POSITION){
                try {
                    int dogId = dogList.get(position).dogId;
                    // 연결된 기기가 있을 경우
                    if (dogManager.selectedDevice != null){
                        // 연결된 기기를 선택한 경우
                        if(dogManager.selectedDevice.dogId == dogId){
                            LatLng selectedLocation = dogManager.selectedDevice.currentLocation.position;

                            // map view 로 전환한다
                            showMainPanel();

                            Intent intent = new Intent("com.zenvera.btle.action.MOVE_CAMERA_TO_DOG");
                            intent.putExtra("latitude", selectedLocation.latitude);
                            intent.putExtra("longitude", selectedLocation.longitude);

                            sendBroadcast(intent);
                        }
                    }

                    // When the selected device's id is also a key in devices, both blocks run;
                    // this second broadcast then carries lastLocation2's position with the dogId
                    // extra.
                    if (dogManager.devices != null && dogManager.devices.size() != 0 && dogManager.devices.containsKey(dogId)) {
                        LatLng selectedLocation = dogManager.devices.get(dogId).currentLocation.position;

                        // map view 로 전환한다
                        showMainPanel();

                        Intent intent = new Intent("com.zenvera.btle.action.MOVE_CAMERA_TO_DOG");
                        if (dogManager.selectedDevice != null && dogId == dogManager.selectedDevice.dogId){
                            intent.putExtra("dogId", dogManager.selectedDevice.dogId);
                            intent.putExtra("latitude", lastLocation2.position.latitude);
                            intent.putExtra("longitude", lastLocation2.position.longitude);
                        }else {
                            // Another dog's sticker is focused before the camera broadcast.
                            mapFragment.focusStickerById(dogId);
                            intent.putExtra("dogId", dogManager.devices.get(dogId).dogId);
                            intent.putExtra("latitude", selectedLocation.latitude);
                            intent.putExtra("longitude", selectedLocation.longitude);
                        }
                        sendBroadcast(intent);
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            // The drawer closes after every confirmed tap, whether or not a row was hit.
            drawerLayout.closeDrawer(Gravity.START);

            return super.onSingleTapConfirmed(event);
        }
    }

    public static class DismissOnCancelListener implements DialogInterface.OnCancelListener{
        /**
         * Dismisses the dialog when it is cancelled; used by the version prompt.
         */
        @Override public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    }
    public static class DismissOnClickListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
    public static class NoOpCancelListener implements DialogInterface.OnCancelListener {
        @Override public void onCancel(DialogInterface dialog) {
        }
    }
    public static class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /** 기록 저장 요청 */
   public class RecordSaveTask extends AsyncTask<byte[], byte[], byte[]> {
        /** 기록 시간 */
        public double startTimeSeconds;
        /** 기록 설명 */
        public String recordText;

       public RecordSaveTask(){}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread. Builds the record text from the count prefix and the address of
         * the own position, saves it with the map image under the current hunt id, then resets
         * that id to -1.
         */
        @Override
        public byte[] doInBackground(byte[]... bytes) {
            // 바이트 배열 데이터를 가져온다
            byte[] images = bytes[0];
            // 기록 주소 데이터
            startTimeSeconds = System.currentTimeMillis()/1000;
            // The prefix for unitCount 0 is empty, so a first record carries only the address.
            String text = MainActivity2.formatCountLabel(MainActivity2.this, dogManager.unitCount) + AddressFormatter.getAddress(MainActivity2.this,getResources().getConfiguration().locale, lastLocation2.position.latitude, lastLocation2.position.longitude);
            recordText = text;

            // With connectPending set, a count of 0 becomes 1 so the saved text starts with the
            // prefix for 1; onPostExecute then raises it to 2 for the next hunt's name.
            if (connectPending){
                if (dogManager.unitCount == 0){
                    dogManager.unitCount++;
                }
                text = MainActivity2.formatCountLabel(MainActivity2.this, dogManager.unitCount) + recordText;
            }

            // DB 에 기록 설명 저장
            try {
                appSettings.saveRecord(MainActivity2.this, DogDatabase.currentHuntId, text, "", startTimeSeconds);
                dogManager.heartbeatCount = 0;
                // 기록에 이미지 저장
                MainActivity2.saveHistoryImage(MainActivity2.this, DogDatabase.currentHuntId, images);
                // Reset to -1 after saving, so later image writes do not target the closed hunt.
                DogDatabase.currentHuntId = -1;
            }catch (Exception e){
                e.printStackTrace();
            }
            // The stored map type is reloaded and the overlay refresh posted to the UI thread,
            // since this method runs off it.
            mapFragment.mapType = mapFragment.prefs.getInt("mapType", 0);
            Activity host = mapFragment.getActivity();
            if (host != null) {
                host.runOnUiThread(new OverlayRefresher(mapFragment));
            }
            return images;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onPostExecute(byte[] bytes) {
            // Runs on the UI thread after saving, in this order: a numbered next hunt for
            // connectPending, an address-named one for isBusy, then the process kill for
            // exitPending.
            if (connectPending){
                dogManager.unitCount++;
                saveRecording(MainActivity2.formatCountLabel(MainActivity2.this, dogManager.unitCount) + recordText);
                connectPending = false;
            }

            if(isBusy){
                saveRecording("");
                isBusy = false;
            }

            if(exitPending){
                // 종료
                MainActivity2.killApp(MainActivity2.this);
            }
        }
    }


    /**
     * 기록 이미지 저장 테스크
     */
   public class ByteSendTask extends AsyncTask<byte[], Double, byte[]> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public byte[] doInBackground(byte[]... bytes) {
            // 바이트 배열 데이터를 가져온다
            byte[] images = bytes[0];

            try {
                // Writes under the current currentHuntId but never resets it, unlike
                // RecordSaveTask.
                saveHistoryImage(MainActivity2.this, DogDatabase.currentHuntId, images);
            }catch (Exception e){
                e.printStackTrace();
            }

            return images;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onPostExecute(byte[] bytes) {
        }
    }

    /**
     * activity 생명 주기
     */
    @Override
    public void onStart(){
        // No work beyond the framework call.
        super.onStart();
    }

    /**
     * activity 생명 주기
     */
    @Override
    public void onStop(){
        // Leaving for the background marks the map fragment for a refresh.
        if (mapFragment != null && isAppInBackground(this)){
            // 새로고침 플래그를 설정한다
            mapFragment.pendingRefresh = true;
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            // A snapshot is taken only after first run, when no image is pending and the map
            // exists.
            if (firstRun || mapFragment.pendingImageData != null || MapFragment.map == null){
                return;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        try {
            // 1초 후 지도 스냅샷을 만들어 저장한다
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapFragment.map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            try {
                                if (!mapFragment.mapReady) {
                                    return;
                                }
                                mapFragment.setPendingImage(AppUtils.bitmapToPngBytes(bitmap, mapFragment.listImageSize));
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, 1000);
        }catch (Exception ex) {
            // 무시한다
        }
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }
}
