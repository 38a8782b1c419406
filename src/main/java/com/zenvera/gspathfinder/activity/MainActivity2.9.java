package com.zenvera.gspathfinder.activity;

import app.dialog.AppUtils;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ActionFilterUtils;
import app.ui.KeyguardBaseActivity;
import app.ui.MainDrawerListener;
import app.ui.MainLayoutListener;
import app.ui.MainMenuClickListener;
import app.ui.MainQuickMenuClickListener;
import app.ui.PreferenceUtil;

import app.adapter.RecyclerItemAdapter;
import app.db.DogDatabase;
import app.map.CompassFragment;

import map.MapFragment;
import app.map2.ProximityController;
import app.map2.TrackingController;
import app.model.DogTracker;
import app.model.TrackPoint;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.customview.RippleBackground;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the main screen holding the map, compass and e-collar views, the dog drawer list and the
 * Bluetooth broadcast handling. Its fields are public because the app.ui listener classes receive
 * this activity and work on them.
 */
public class MainActivity2 extends KeyguardBaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, RecyclerView.OnItemTouchListener, TrackingFragment.ControlListener {
    public static MainActivity2 instance;

    public int retryCount = 0;
    public int elapsedSeconds = 0;
    public Timer pollTimer2 = null;
    public TimerTask pollTask = null;

    public Timer refreshTimer = null;
    public TimerTask refreshTask = null;
    public boolean firstRun = true;
    public boolean isRunning = false;
    public boolean drawerOpened = false;

    public Location lastLocation3 = null;
    public Location lastLocation = null;

    public FragmentManager fragmentManager;

    /**
     * These static fields outlive any single activity instance and are read across instances.
     */
    public static int catMode;
    public static int compassModeCode = 2;
    public static int viewMode = 1;

    public static boolean hasLoaded;
    /**
     * This is replaced by a new list on every setup pass in onResume.
     */
    public static ArrayList<DogTracker> dogList;

    public Button compassTabButton;
    public Button mapTabButton;
    public Button actionButton;
    public Button closeButton;
    public FrameLayout compFrame;
    public FrameLayout contentFrame;
    public FrameLayout bottomFrame;
    public FrameLayout ecollarView;
    public FrameLayout contentFrame2;
    public ImageButton menuButton;
    public ImageView btConnectionIcon;
    public TextView statusText;
    public LinearLayout bottomBar;
    public ConstraintLayout bottomBar2;
    public LinearLayout listContainer;
    public RippleBackground rippleBackground;
    public AlertDialog alertDialog;

    public Animation animationIn;
    public Animation animationOut;
    public Animation fadeOut;
    public Animation fadeOut2;

    //Bottom panel Input
    public ConstraintLayout bottomPanel;
    public EditText noteInput;
    public Button actionButton2;

    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public ActionBarDrawerToggle connectionHelper;
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public RecyclerItemAdapter deviceListAdapter;
    public GestureDetectorCompat colorPicker;

    public MapFragment mapFragment;
    public CompassFragment compassFragment;
    public TrackingFragment ecollarFragment;

    public FusedLocationProviderClient fusedLocationClient;
    public LocationRequest locationRequest;
    public LocationCallback locationCallback;

    public TrackingController dogManager;
    public DogDatabase appSettings;

    public LocationManager locationManager;

    public static TrackPoint lastLocation2;
    public ProximityController deviceInfo = null;
    public SharedPreferences prefs10;

    public boolean hasDevices = false;
    public boolean serviceStarted = false;
    public boolean inputShown = false;
    public boolean compassShown = false;
    public boolean ecollarShown = false;
    public boolean recallRunning = false;
    public boolean mapShown = true;
    public boolean screenOff = false;
    public int selectedIndex = 0;
    public int updateCount = 0;

    /**
     * This closes the dialog on any button, ignoring which one was pressed. The cancel listener
     * below does the same for back presses and outside taps.
     */
    public static class DismissOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    public static class DismissOnCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        // Setup runs only once firstRun is cleared. On the first resume, the branches below either
        // clear it and re-enter, or send the user to the intro screen.
        if (!firstRun) {
            // isRunning is set here and nowhere else in this method, so views, fragments, the
            // receiver and the drawer are built once per instance. The code after this block runs
            // on every resume and relies on closeButton and ecollarFragment having been set here.
            if (!this.isRunning) {
                this.isRunning = true;

                this.appSettings = DogDatabase.getInstance(this);
                TrackingController manager = TrackingController.getInstance(this);
                // The graphics live on the singleton manager, so each null check skips decoding
                // when an earlier activity instance already filled the field.
                this.dogManager = manager;
                // Preload the shared marker and compass graphics once
                if (manager.compassBitmap == null) {
                    manager.compassBitmap = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.compass);
                }
                if (manager.listCompassBitmap == null) {
                    manager.listCompassBitmap = AppUtils.decodeScaledBitmap(manager.context, R.drawable.list_compass_img,
                            R.dimen.info_comp_bg_size);
                }
                if (manager.listCompassArrowBitmap == null) {
                    manager.listCompassArrowBitmap = AppUtils.decodeScaledBitmap(manager.context, R.drawable.list_compass_arrow2,
                            R.dimen.info_comp_bg_size);
                }
                // The scratch buffer copies the arrow bitmap's width and height, so it must be
                // created after listCompassArrowBitmap has been decoded.
                if (manager.listCompassArrowBuffer == null) {
                    manager.listCompassArrowBuffer = Bitmap.createBitmap(manager.listCompassArrowBitmap.getWidth(),
                            manager.listCompassArrowBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                }
                if (manager.dogMarkerView == null) {
                    manager.dogMarkerView = ((LayoutInflater) manager.context.getSystemService("layout_inflater"))
                            .inflate(R.layout.marker_dog, null);
                }
                if (manager.dogBigMarkerView == null) {
                    manager.dogBigMarkerView = ((LayoutInflater) manager.context.getSystemService("layout_inflater"))
                            .inflate(R.layout.marker_dog_big, null);
                }
                // This is a second inflate of the same layout, giving a View separate from
                // dogBigMarkerView, so changes to one do not show in the other.
                if (manager.secondDogBigMarkerView == null) {
                    manager.secondDogBigMarkerView = ((LayoutInflater) manager.context.getSystemService("layout_inflater"))
                            .inflate(R.layout.marker_dog_big, null);
                }
                if (manager.myMarkerView == null) {
                    manager.myMarkerView = ((LayoutInflater) manager.context.getSystemService("layout_inflater"))
                            .inflate(R.layout.marker_master_me, null);
                }
                if (manager.hunterMarkerView == null) {
                    manager.hunterMarkerView = ((LayoutInflater) manager.context.getSystemService("layout_inflater"))
                            .inflate(R.layout.marker_slave_hunter, null);
                }
                if (manager.endPointBitmap == null) {
                    manager.endPointBitmap = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.end_point);
                }
                if (manager.carPinBitmap == null) {
                    manager.carPinBitmap = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_pin_car);
                }
                if (manager.treePinBitmap == null) {
                    manager.treePinBitmap = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_pin_tree);
                }
                if (manager.dogPinBitmap == null) {
                    manager.dogPinBitmap = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_pin_dog);
                }
                if (manager.starPinBitmap == null) {
                    manager.starPinBitmap = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_pin_star);
                }
                if (manager.memoPinBitmap == null) {
                    manager.memoPinBitmap = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_pin_memo);
                }
                // This is decoded again from the same drawable, giving a Bitmap object separate
                // from memoPinBitmap.
                if (manager.secondMemoPinBitmap == null) {
                    manager.secondMemoPinBitmap = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_pin_memo);
                }
                if (manager.carDeleteBitmap == null) {
                    manager.carDeleteBitmap = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_delete_car);
                }
                if (manager.treeDeleteBitmap == null) {
                    manager.treeDeleteBitmap = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_delete_tree);
                }
                if (manager.dogDeleteBitmap == null) {
                    manager.dogDeleteBitmap = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_delete_dog);
                }
                if (manager.starDeleteBitmap == null) {
                    manager.starDeleteBitmap = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_delete_star);
                }
                if (manager.memoDeleteBitmap == null) {
                    manager.memoDeleteBitmap = BitmapFactory.decodeResource(manager.context.getResources(), R.drawable.sticker_delete_memo);
                }

                this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                this.deviceInfo = ProximityController.create(this, getWindow());

                // The proximity flag is reset to false on every setup, whatever its stored value
                // was. commit() writes before the shake mode is read.
                SharedPreferences.Editor proxEditor = this.prefs10.edit();
                proxEditor.putBoolean("proximitySensor", false);
                proxEditor.commit();

                // Any shake mode other than 2 puts the controller in mode 1. deviceInfo is checked
                // because create may give null.
                int shakeMode = PreferenceUtil.getIntPref(this.prefs10, "shakeControl", "0");
                if (shakeMode != 2) {
                    if (this.deviceInfo != null) {
                        this.deviceInfo.setMode(1);
                    }
                }

                // The filter covers Bluetooth state, the service's broadcast actions, screen
                // on/off and location provider changes, all delivered to bluetoothReceiver. The
                // isRunning guard keeps it from being registered twice on one instance.
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                filter.addAction("com.zenvera.btle.action.BT_CONNECTED");
                filter.addAction("com.zenvera.btle.action.BT_CONNECTING");
                filter.addAction("com.zenvera.btle.action.BT_DISCONNECTED");
                filter.addAction("com.zenvera.btle.action.BT_PAIRING");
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
                // The keyboard is hidden only while hasLoaded is false.
                if (!hasLoaded) {
                    hideKeyboard();
                }

                TrackingController.enableLogging = true;
                this.bottomBar = (LinearLayout) findViewById(R.id.line_parent_view);
                this.bottomBar2 = (ConstraintLayout) findViewById(R.id.bottom_view);
                this.compFrame = (FrameLayout) findViewById(R.id.fr_unavailable);

                this.mapFragment = new MapFragment();
                this.compassFragment = new CompassFragment();
                this.ecollarFragment = new TrackingFragment();

                this.mapTabButton = (Button) findViewById(R.id.tab_map);
                this.mapTabButton.setOnClickListener(this);
                this.compassTabButton = (Button) findViewById(R.id.tab_comp);
                this.compassTabButton.setOnClickListener(this);
                this.actionButton = (Button) findViewById(R.id.tab_recall);
                this.actionButton.setOnClickListener(this);

                this.contentFrame = (FrameLayout) findViewById(R.id.fr_content);
                this.bottomFrame = (FrameLayout) findViewById(R.id.fr_compass);
                this.ecollarView = (FrameLayout) findViewById(R.id.fr_ecollar);

                this.fragmentManager = getSupportFragmentManager();
                this.fragmentManager.beginTransaction()
                        .p(R.id.fr_content, this.mapFragment, "Map")
                        .e("Map")
                        .h();
                // viewMode 1 goes with the map fragment just added and with tab 1. The Cat_Phone
                // check and the per-resume panel check below read it.
                viewMode = 1;
                this.mapFragment.mapLocked = false;
                setTabSelected(1);
                checkGpsEnabled(true);

                LocationManager lm = (LocationManager) getApplicationContext().getSystemService("location");
                List<String> providers = lm.getProviders(true);
                Location bestLocation = null;
                // A result of 0 is PackageManager.PERMISSION_GRANTED. Either fine or coarse
                // permission allows reading last known fixes. Without either, bestLocation stays
                // null.
                if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    for (String provider : providers) {
                        Location l = lm.getLastKnownLocation(provider);
                        // This keeps the fix with the smallest accuracy radius. For example, a 12
                        // m fix wins over a 40 m one. Providers with no last fix are skipped.
                        if (l != null && (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy())) {
                            bestLocation = l;
                        }
                    }
                }
                this.lastLocation3 = bestLocation;
                // With no fix, the unavailable overlay is shown (0 is VISIBLE) and the service is
                // not started. With a fix, the overlay is hidden (8 is GONE) and the service
                // starts unless devices are already present.
                if (bestLocation == null) {
                    this.compFrame.setVisibility(0);
                } else {
                    lastLocation2 = new TrackPoint();
                    lastLocation2 = new TrackPoint(bestLocation);
                    this.compFrame.setVisibility(8);
                    if (!this.hasDevices) {
                        startAndBindService();
                    }
                }

                this.contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new MainLayoutListener(this));

                // The drawer list is rebuilt from scratch each setup and holds at most the
                // currently selected device.
                dogList = new ArrayList<>();
                DogTracker dev = this.dogManager.selectedDevice;
                if (dev != null) {
                    dogList.add(dev);
                }
                this.deviceListAdapter = new RecyclerItemAdapter(this, R.layout.drawer_dog_list_item, dogList);

                this.toolbar = (Toolbar) findViewById(R.id.toolbar1);
                getResources().getString(R.string.app_name);
                TextView toolbarTitle = (TextView) this.toolbar.findViewById(R.id.toolbar_title);
                toolbarTitle.setText("");
                toolbarTitle.setBackgroundResource(R.drawable.navi_logo);
                // -12303292 is 0xFF444444, the value of Color.DKGRAY.
                toolbarTitle.setTextColor(-12303292);
                this.actionButton2 = (Button) this.toolbar.findViewById(R.id.btn_quick);
                setMenuEnabled(false);
                this.actionButton2.setOnClickListener(new MainQuickMenuClickListener(this));

                this.closeButton = (Button) this.toolbar.findViewById(R.id.ib_list);
                this.drawerLayout = (DrawerLayout) findViewById(R.id.mainLayout);
                this.drawerLayout.addDrawerListener(new MainDrawerListener(this));
                setSupportActionBar(this.toolbar);
                getSupportActionBar().m(false);

                this.connectionHelper = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.dialog_ok, R.string.close);
                this.drawerLayout.addDrawerListener(this.connectionHelper);
                // This is called after the toggle is added as a drawer listener, so the indicator
                // matches the drawer's current state.
                this.connectionHelper.syncState();

                // This is set after the toggle is built, so this icon and this listener replace
                // the ones the toggle installed on the toolbar.
                this.toolbar.setNavigationIcon(R.drawable.menubar_off);
                this.toolbar.setNavigationOnClickListener(new MainMenuClickListener(this));

                this.layoutManager = new LinearLayoutManager(1, false);
                this.layoutManager.k1(1);
                this.recyclerView = (RecyclerView) findViewById(R.id.list_expand_items);
                this.recyclerView.setAdapter(this.deviceListAdapter);
                this.recyclerView.setLayoutManager(this.layoutManager);
                this.recyclerView.setVisibility(8);
                this.recyclerView.addOnItemTouchListener(this);
                this.colorPicker = new GestureDetectorCompat(this, new DogTapListener());

                this.navigationView = (NavigationView) findViewById(R.id.nav_view);
                this.navigationView.setNavigationItemSelectedListener(this);
                this.navigationView.inflateHeaderView(R.layout.drawer_header);
                this.navigationView.inflateMenu(R.menu.drawer_menu);

                // Menu items are reached by position. Item 11 must hold an action view with
                // tx_version, and items 8 and 9 are hidden, so reordering drawer_menu breaks these
                // lookups. If package info cannot be read, the version text is hidden instead.
                TextView version = (TextView) this.navigationView.getMenu().getItem(11).getActionView().findViewById(R.id.tx_version);
                try {
                    PackageInfo info = getApplication().getPackageManager().getPackageInfo(getPackageName(), 0);
                    version.setText(info.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    version.setVisibility(8);
                }

                this.navigationView.getMenu().getItem(8).setVisible(false);
                this.navigationView.getMenu().getItem(9).setVisible(false);

                View navRoot = this.navigationView.findViewById(R.id.my);
                this.statusText = (TextView) navRoot.findViewById(R.id.tv_device_location);
                this.btConnectionIcon = (ImageView) navRoot.findViewById(R.id.iv_bt_connection);
                this.menuButton = (ImageButton) navRoot.findViewById(R.id.ib_expandList);
                this.contentFrame2 = (FrameLayout) navRoot.findViewById(R.id.fr_doglocation);

                if (BTConnectionService.x == 2) {
                    updateBtStatus(true);
                } else {
                    updateBtStatus(false);
                }

                // On Cat_Phone devices, the bottom bar is hidden while viewMode is 1 and shown
                // otherwise.
                if (this.prefs10.getBoolean("Cat_Phone", false)) {
                    if (viewMode == 1) {
                        this.bottomBar2.setVisibility(8);
                    } else {
                        this.bottomBar2.setVisibility(0);
                    }
                }
            }

            // This runs on every resume. The list/map button is handed back to the e-collar
            // fragment, and its label follows TrackingFragment.mapMode.
            this.ecollarFragment.mapListButton = this.closeButton;
            this.closeButton.setOnClickListener(this.ecollarFragment);
            if (TrackingFragment.mapMode) {
                this.ecollarFragment.mapListButton.setText(R.string.ecollar_map);
            } else {
                this.ecollarFragment.mapListButton.setText(R.string.ecollar_list);
            }

            TrackingController.label = getClass().getSimpleName();
            // The controller is reattached to the current window on each resume.
            if (this.deviceInfo != null) {
                this.deviceInfo.attach(this, getWindow(), true);
            }

            refreshDeviceList();
            // The main panel reopens on resume only with a nonzero catMode and viewMode 3.
            if (catMode != 0 && viewMode == 3) {
                showMainPanel();
            }
            updateBleDisconnectPopup();

            // This clears every drawer checkmark, so no item appears selected after returning to
            // this screen.
            int size = this.navigationView.getMenu().size();
            for (int i = 0; i < size; i++) {
                this.navigationView.getMenu().getItem(i).setChecked(false);
            }
        } else if (this.dogManager == null && !lacksLocationPermission() && Settings.canDrawOverlays(this)) {
            firstRun = false;
            onResume();
        } else if (lacksLocationPermission() || !Settings.canDrawOverlays(this)) {
            // Missing location permission or overlay access opens the intro screen with request
            // code 99, and setup waits for a later resume.
            Intent intent = new Intent(this, IntroActivity2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 99);
        }

        // Android requires every onResume override to reach super.onResume(). Here it runs after
        // all setup and permission branching.
        super.onResume();
    }
}
