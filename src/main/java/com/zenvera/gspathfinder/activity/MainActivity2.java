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
import androidx.fragment.app.h_2;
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

import app.model.DogTracker;
import app.model.TrackPoint;

import app.map2.TrackingController;
import app.map2.ProximityController;
import app.adapter.RecyclerItemAdapter;
import app.ui.KeyguardBaseActivity;
import picker.ColorPicker;
import drawer.DrawerToggleHelper;
import app.db.DogDatabase;

public class MainActivity2 extends KeyguardBaseActivity
        implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener,
        RecyclerView.q_2, TrackingFragment.ControlListener {
    public static MainActivity2 instance;
    public static int catMode;
    public static int compassModeCode = 2;
    public static int viewMode = 1;
    public static TrackPoint lastLocation2;
    public static boolean hasLoaded;
    public static ArrayList<DogTracker> dogList;
    public Vibrator vibro;
    public Animation fadeOut;
    public Animation fadeOut2;
    public Animation animationIn;
    public Animation animationOut;
    public h_2 fragmentManager;
    public Timer timer;
    public FusedLocationProviderClient fusedLocationClient;
    public SettingsClient settingsClient;
    public LocationRequest locationRequest;

    // ==================================================
    // Main map fragment
    // ==================================================
    public MapFragment mapFragment;
    public LocationCallback locationCallback;

    // ==================================================
    // Main compass fragment
    // ==================================================
    public CompassFragment compassFragment;
    public TrackingFragment ecollarFragment;
    public FrameLayout contentFrame;
    public FrameLayout compFrame;
    public FrameLayout bottomFrame;
    public FrameLayout ecollarView;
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
    public Button mapTabButton;
    public Button compassTabButton;
    public Button actionButton;
    public LocationManager locMgr;
    public Toolbar toolbar;
    public SharedPreferences prefs10;
    public DrawerToggleHelper connectionHelper;
    public Button closeButton;
    public Button actionButton2;
    public TrackingController dogManager;
    public ConstraintLayout bottomPanel;
    public DogDatabase appSettings;
    public EditText noteInput;
    public LinearLayout bottomBar;
    public ConstraintLayout bottomBar2;
    public DogStateLayout catPhoneHelper;
    public RippleBackground rippleView;
    public RevealFrameLayout revealLayout;
    public LinearLayout bottomBar3;
    public View overlayView;
    public WindowManager.LayoutParams overlayParams;
    public Location lastLocation3 = null;

    //==============================================================
    //BLuetooth service connection
    //===============================================================
    public BTConnectionService btService = null;
    public ProximityController proximityController = null;
    public boolean isRunning = false;
    public boolean serviceBound = false;
    public boolean drawerOpen = false;
    public boolean cameraCentered = false;
    public boolean isPaused = false;
    public boolean isTracking = false;
    public boolean compassShown = false;
    public boolean ecollarShown = false;
    public boolean listShown = false;
    public boolean mapReady = false;
    public boolean dialogShown = false;
    public boolean autoCenter = true;
    public boolean animating = false;
    public int currentTab = 0;
    public int selectedDog = 0;
    public Timer refreshTimer = null;
    public TimerTask refreshTask = null;
    public Timer blinkTimer = null;
    public TimerTask blinkTask = null;
    public boolean overlayShown = false;
    public WindowManager windowManager = null;
    public boolean vibrating = false;
    public boolean soundEnabled = true;
    public boolean firstFixReceived = false;

    /**
     * Binding callback: when the service connects, this stores it, marks it bound and, if it is
     * ready, either connects to the stored hunter id, asks to turn Bluetooth on, or reports that
     * nothing is paired.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        // Leaves btService and serviceBound as they were; nothing here clears them when the
        // service drops.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // cast the IBinder and get the service instance
            BTConnectionService.ServiceBinder binder = (BTConnectionService.ServiceBinder) service;
            btService = binder.service;
            serviceBound = true;
            // Must run before isReady() is checked, so the service is set up before it reports its
            // state.
            btService.initialize(getBaseContext());
            if (btService.isReady()) {
                // Null means no hunter id was ever saved; that case goes to the not-paired
                // broadcast below instead of a connect.
                String hunterId = prefs10.getString("hunter", null);
                if (hunterId != null) {
                    // Cleared whenever a stored id exists, even when the connect must wait for the
                    // user to turn Bluetooth on.
                    TrackingController.enableAlerts = false;
                    if (btService.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
                        btService.connect(hunterId);
                    else if (!isFinishing()) {
                        // Close does nothing; On tries to switch Bluetooth on; cancelling the
                        // dialog also does nothing.
                        AppUtils.showDialogWithAllListeners(MainActivity2.this, R.string.alert_bt, R.string.bt_state_off, R.string.close, R.string.on, new NoOpClickListener(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both paths can throw, for example without the Bluetooth
                                // permission or with no activity to handle the request; any
                                // failure only shows the toast.
                                try {
                                    // From API 33 apps can no longer switch the adapter on
                                    // directly, so the system's enable prompt is requested
                                    // instead; its result comes back under request code 1.
                                    if (Build.VERSION.SDK_INT >= 33) {
                                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(intent, 1);
                                    } else {
                                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                                        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                                        // Pre-33 path switches the adapter on with no user prompt;
                                        // the connect is not retried here afterwards.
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
                    // Sent when no hunter id is stored; whatever receiver handles this action
                    // shows the not-paired popup.
                    Intent popup = new Intent("com.zenvera.btle.action.POPUP_NOT_PAIRED");
                    sendBroadcast(popup);
                }
            }
        }
    };


    /**
     * Named no-op listener so the negative button only dismisses the dialog.
     */
    private static class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) { // do nothing
        }
    }

    /**
     * Named no-op listener so back or an outside tap only dismisses the dialog.
     */
    private static class NoOpCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialogInterface) { // do nothing
        }
    }
}
