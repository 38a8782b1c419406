package com.zenvera.gspathfinder.activity;

import app.dialog.AppUtils;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.h_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.zenvera.gspathfinder.test.TestListActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.PendingResultUtil;
import com.google.android.gms.internal.location.zzbk;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsApi;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import fragment.MapFragment;

import app.model.DogTracker;
import app.model.MapMarkerHolder;
import app.model.TrackPoint;

import app.map2.TrackingController;
import app.ui.KeyguardBaseActivity;
import drawer.DrawerToggleHelper;
import picker.ColorPicker;

// Main Activity that handles GPS tracking, BLE connection, map dashboard, and drawer navigation

public class MainActivity2 extends KeyguardBaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener,
        RecyclerView.OnItemTouchListener, TrackingFragment.ControlListener {

    public Location lastLocation = null;

    public static TrackPoint lastLocation2;
    public static int catMode;
    public FusedLocationProviderClient fusedLocationClient;
    public com.google.android.gms.location.LocationCallback locationCallback;
    public LocationRequest locationRequest;
    public Vibrator vibrator;
    public h_2 fragmentManager;
    public SharedPreferences prefs10;

    public MapFragment mapFragment;
    public TrackingFragment ecollarFragment;
    public ImageView btConnectionIcon;
    public ImageButton imageButton;
    public SettingsClient settingsClient;

    public Animation animationOut;
    public Animation animationIn;

    public TrackingController dogManager;
    public Timer pollTimer;

    public ConstraintLayout bottomBar2;
    public Button actionButton2;
    public LinearLayout bottomBar;
    public Button actionButton;


    public static int compassModeCode = 2;

    public BTConnectionService btService = null;
    public boolean hasDevices = false;
    public boolean serviceBound = false;
    public boolean cameraCentered = false;
    public boolean bleReady = false;

    public DrawerToggleHelper drawerToggle;
    public LinearLayoutManager linearLayoutManager;
    public boolean groupExpanded = false;
    public ColorPicker colorPicker;
    public boolean isPending = false;
    public boolean exitPending = false;
    public boolean autoCenter = true;
    public FrameLayout loadingFrame;
    public FrameLayout contentFrame;
    public FrameLayout compFrame;
    public DrawerLayout drawerLayout;
    public boolean drawerOpen = false;
    public int retryCount = 0;
    public Timer pollTimer2 = null;
    public boolean dialogShown = false;
    public boolean bleStarted = false;
    public LocationManager locationManager;
    public static boolean hasLoaded;
    public boolean firstRun = true;
    public boolean cardShown = false;
    public boolean keyboardVisible = false;
    public ConstraintLayout bottomPanel;
    public boolean autoRefresh = true;
    public EditText noteInput;
    public boolean compassMode = false;

    public Location lastLocation3 = null;
    public int lastUpdateCount = 0;
    public boolean hasConnected = false;


    public static int viewMode = 1;
    public static MainActivity2 instance;
    public Animator pulseAnimator = null;
    public CardView infoCard = null;

    public TimerTask blinkTask = null;
    public Timer blinkTimer = null;

    public View overlayView;
    public WindowManager.LayoutParams overlayParams;
    public boolean animateEnabled = true;
    public boolean competitionEnabled = false;
    public int currentLevel = 0;

    public static ArrayList<DogTracker> dogList2;

    /**
     * Builds the fix filter, sets up the request, and checks location settings. Updates are
     * requested only after that check succeeds. A cached lastLocation3 is replayed at the end so
     * the map can show a position before the first callback.
     */
    public void initLocationTracking() {
        Api<Api.ApiOptions.NoOptions> locationApi = LocationServices.API;
        fusedLocationClient = new FusedLocationProviderClient(this);
        settingsClient = new SettingsClient(this);
        locationCallback = new com.google.android.gms.location.LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                Location currentLocation = null;
                // Only the newest fix in a batch is used, which is the last element. An empty
                // batch gives a null currentLocation.
                if (locationResult.d.size() == 0) {
                    currentLocation = null;
                }
                else {
                    currentLocation = locationResult.d.get(locationResult.d.size() - 1);
                }

                // The first fix becomes the baseline, so it is compared with itself: timeDelta 0
                // and accuracyDelta 0.
                if(lastLocation == null){
                    lastLocation = currentLocation;
                }

                boolean isLocationGood = false;
                if (lastLocation != null) {

                    long timeDelta = currentLocation.getTime() - lastLocation.getTime();
                    // 120000 ms is two minutes. A fix more than two minutes newer wins whatever
                    // its accuracy, and one more than two minutes older always loses.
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

                        // Accuracy is a radius, so a smaller value is better. The cast truncates:
                        // 12.7 - 5.2 = 7.5 becomes 7. A jump from 30 to 250 gives 220, which is
                        // over 200 and so counts as significantly less accurate.
                        int accuracyDelta = (int) (currentLocation.getAccuracy() - lastLocation.getAccuracy());
                        boolean isLessAccurate = accuracyDelta > 0;
                        boolean isMoreAccurate = accuracyDelta < 0;
                        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                        boolean isFromSameProvider = false;
                        String locationProvider = currentLocation.getProvider();
                        String lastLocationProvider = lastLocation.getProvider();
                        // Provider names are compared null-safely; two null providers count as the
                        // same provider.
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

                // A fix replaces lastLocation at once only if it passed the filter and reports
                // non-zero speed. Stationary or rejected fixes are held back.
                if(isLocationGood && currentLocation.getSpeed() != 0){
                    lastLocation = currentLocation;
                    lastUpdateCount = 0;
                    hasConnected = true;
                }
                else{
                    // Until the first moving, accepted fix, every fix is taken, so the position
                    // cannot stay frozen at the first one.
                    if(!hasConnected){
                        lastLocation = currentLocation;
                    }
                    // After that, a held-back fix is still taken on every fifth such callback. The
                    // counter runs 0 to 4, then resets to 0.
                    if(lastUpdateCount >= 4){
                        lastLocation = currentLocation;
                        lastUpdateCount = 0;
                    }
                    else{
                        int count = lastUpdateCount;
                        lastUpdateCount = count + 1;
                    }
                }

                // Always passes lastLocation, which may be an earlier fix than the one just
                // received.
                MainActivity2.this.handleLocation(MainActivity2.this.lastLocation);
            }
        };
        // Interval 2000 ms, fastest interval 1000 ms, priority 100
        locationRequest = new LocationRequest();
        LocationRequest.T(2000L);
        locationRequest.e = 2000L;
        // (long) (2000 / 6.0) truncates to 333; f is set to 1000 a few lines below anyway.
        if (!locationRequest.g) {
            locationRequest.f = (long) (2000L / 6.0);
        }
        LocationRequest.T(1000L);
        locationRequest.g = true;
        locationRequest.f = 1000L;
        locationRequest.d = 100;

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        if (locationRequest != null) {
            builder.a.add(locationRequest);
        }
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest(builder.a, false, false, null);
        SettingsApi settingsApi = LocationServices.SettingsApi;
        GoogleApiClient client = settingsClient.asGoogleApiClient();
        Task<LocationSettingsResponse> task = PendingResultUtil.toResponseTask(
                ((zzbk) settingsApi).checkLocationSettings(client, settingsRequest), new LocationSettingsResponse());
        // Listeners bound to the activity run on the main thread, so Looper.myLooper() inside
        // onSuccess is the main looper and location callbacks arrive on the UI thread.
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {

                // All location settings are satisfied. The client can
                // initialize location requests here
                // noinspection MissingPermission
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
        });

        // On failure no location updates are requested.
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

                int statusCode = ((ApiException) e).getStatusCode();
            }
        });

        if (lastLocation3 != null) {
            handleLocation(lastLocation3);
        }
    }

    /**
     * Does nothing while compassModeCode is 2 and sets it to 2 before returning, so a repeated
     * call is a no-op. Needs lastLocation2 to be set.
     */
    public void placeEndMarker() {
        if (compassModeCode == 2) return;
        MarkerOptions endOptions = new MarkerOptions();
        endOptions.e = "Stop";
        endOptions.position(lastLocation2.position);
        endOptions.g = BitmapDescriptorFactory.fromResource(R.drawable.history_end_marker);
        endOptions.f = "sticker-end";
        (mapFragment.endMarker = MapFragment.map.addMarker(endOptions)).k(7);
        try {
            GoogleMap map = MapFragment.map;
            if (map != null) {
                // The snapshot callback runs later, so the save task below receives whatever
                // pendingImageData holds now, not this snapshot's image.
                map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap bitmap) {
                        if (mapFragment.I()) {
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

        compassModeCode=2;
        // The bottom info view is taken out of the layout and its timers are cancelled before the
        // reference is dropped.
        if(mapFragment.bottomInfoView!=null) {


            mapFragment.contentLayout.removeView(mapFragment.bottomInfoView);
            mapFragment.bottomInfoView.cancelTimers();
            mapFragment.bottomInfoView=null;
        }
    }

    public void unlockDrawer(){
        drawerLayout.requestDisallowInterceptTouchEvent(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /*
    location values update
    */
    public void handleLocation(Location location)
    {
        if(mapFragment.locationListener!=null)
        {
            if(null!= location)
            {
                mapFragment.lastLocation=location;

                // Overwrites the bearing of the passed object with the compass bearing. Since that
                // object is lastLocation, the stored fix and truckHeading below carry the compass
                // bearing too.
                location.setBearing(mapFragment.compassBearing);

                mapFragment.locationListener.onLocationChanged(location);
            }
        }

        /*
        First location: tile overlay and view setup for the map
        */
        if (lastLocation2 == null)
        {
            // lastLocation2 is static, so this first-location setup runs once per process, not
            // once per activity instance.
            lastLocation2 = new TrackPoint(location);
            MapFragment fragment = mapFragment;
            if (lastLocation2 != null) {
                int mapType = fragment.mapType;
                // Only map types 3 and 4 get their tile overlay rebuilt. Type 4 takes
                // offlineOverlayOptions and adds it only when e is set; type 3 uses the provider
                // just built around the first position.
                if (mapType == 4 || mapType == 3) {
                    fragment.resetTileLayer();
                    boolean online = !MapFragment.offlineMode;
                    LatLng position = lastLocation2.position;
                    fragment.tileProvider = AppUtils.createTileProvider(fragment.i(), online,
                            position.latitude, position.longitude, fragment.tileSource);
                    TileOverlayOptions tileOptions = new TileOverlayOptions();
                    tileOptions.tileProvider(fragment.tileProvider);
                    tileOptions.g = -1.0F;
                    tileOptions.h = false;
                    fragment.tileOverlayOptions = tileOptions;
                    TileOverlay overlay = fragment.tileOverlay;
                    if (overlay != null) {
                        overlay.a();
                    }
                    if (fragment.mapType == 4) {
                        TileOverlayOptions offlineOptions = fragment.offlineOverlayOptions;
                        if (offlineOptions.e != null) {
                            (fragment.tileOverlay = MapFragment.map.addTileOverlay(offlineOptions)).a();
                        }
                    } else {
                        (fragment.tileOverlay = MapFragment.map.addTileOverlay(fragment.tileOverlayOptions)).a();
                    }
                }
            }
            mapFragment.applyViewMode(viewMode);

            try {
                GoogleMap map = MapFragment.map;
                if (map != null)
                    map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            if (mapFragment.I())
                                mapFragment.setPendingImage(AppUtils.bitmapToPngBytes(bitmap, mapFragment.listImageSize));
                        }
                    });
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (loadingFrame.getVisibility() == View.VISIBLE)
                loadingFrame.setVisibility(View.GONE);
            // The service is started and bound only when hasDevices is false.
            if (!hasDevices) {
                startAndBindService();
            }
        }

        /*
        Truck sticker dialog, shown once the map is available
         */
        if (!compassMode && MapFragment.map != null)
        {
            // The flag is set before the dialog, so the truck prompt appears at most once per
            // activity instance, and only once the map exists.
            compassMode = true;
            if (!isFinishing()) {
                AppUtils.m_MessageDialog(this, R.string.dialog_new_truck_title,
                        getString(R.string.cancel), getString(R.string.dialog_ok), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MapFragment fragment = MainActivity2.this.mapFragment;
                                // At most 20 truck stickers. The count is raised before the
                                // sticker is saved.
                                if (fragment.truckStickerCount >= 20) {
                                    AppUtils.showDialogWithNegativeButton(fragment.i(), R.string.dialog_sticker_max_title,
                                            R.string.dialog_sticker_max_content, R.string.dialog_ok);
                                } else {
                                    // Uses the location of the call that opened the dialog, not
                                    // any later fix.
                                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

                                    MarkerOptions options = new MarkerOptions();
                                    options.e = fragment.getString(R.string.sticker_truck);
                                    options.f = "sticker-truck";
                                    options.g = BitmapDescriptorFactory.a(fragment.stickerManager.truckIconRes);
                                    options.position(latLng);
                                    ++fragment.truckStickerCount;
                                    MapMarkerHolder markerHolder = new MapMarkerHolder(-1, 1, latLng, MapFragment.map, options);
                                    fragment.saveSticker(1, options, markerHolder);
                                    Marker marker = MapFragment.truckStickerMarker = markerHolder.marker;
                                    fragment.stickerManager.track(marker);
                                }
                            }
                        });
            }
        }

        // From here on, location is read without a null check.
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        double newAltitude = location.getAltitude();
        float currentSpeed = location.getSpeed();
        // Truncates to whole degrees, so 359.8 becomes 359.
        int truckHeading = (int) location.getBearing();


        /*
         * Center the camera on the first location
         * lastLocation2 : self truck
         */
        if (!cameraCentered)
        {
            // Centers only once per activity instance; afterwards the camera follows only under
            // the MoveMyCenter rule below.
            cameraCentered = true;
            GoogleMap map = MapFragment.map;
            if (map != null)
                map.j(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        }

        lastLocation2.update(latitude, longitude, newAltitude, currentSpeed, truckHeading);

        if (dogManager.selectedMarker != null)
            dogManager.markerDevice.updateLocation(lastLocation2);

        // One exception stops the loop, so dogs after the failing one miss this update.
        try {
            for (Integer dogId : dogManager.devices.keySet()) {
                DogTracker currentDog=dogManager.devices.get(dogId);
                // Dogs in markerMode 1 or 2, or with a moveCount of 0, do not get the truck
                // position.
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
            if (dogManager.selectedDevice != null && dogManager.selectedDevice.dogId != 0)
            {
                if (!TrackingController.refreshing)
                {
                    // The own point takes the selected dog's id before it is handed to that
                    // device.
                    lastLocation2.id=dogManager.selectedDevice.dogId;
                    dogManager.selectedDevice.onLocationUpdate(MapFragment.map, new TrackPoint(lastLocation2));
                    // Written back only when the map already has entries, so an empty devices map
                    // stays empty.
                    if (dogManager.devices != null && dogManager.devices.size() != 0)
                        dogManager.devices.put(dogManager.selectedDevice.dogId, dogManager.selectedDevice);
                }
            }
        }


        /*
        center position changing is activated
         */

        if(MapFragment.map != null && prefs10.getBoolean("MoveMyCenter", false) && !MapFragment.pinPlacing && !MapFragment.stickerPending)
            MapFragment.map.e(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));

        // Broadcast again on every location update for as long as connectionState is not 2.
        if(BTConnectionService.connectionState != 2)
            sendBroadcast(new Intent("com.zenvera.btle.action.POPUP_BLE_DISCONNECT"));
    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        ((ColorPicker.TouchListener) colorPicker.touchListener).
                recyclerView.
                onTouchEvent(e);
        return false;
    }


    /*
    navigation drawer item selection
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Unchecked before and after handling, so no drawer entry stays highlighted.
        item.setChecked(false);
        switch (id) {
            case R.id.nav_pair:
                Intent intent2 = new Intent(this, PairingActivity2.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing pairing screen to the front instead
                // of stacking a new one.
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
        // resultCode 99 is checked before requestCode and applies to any request. It calls
        // onResume directly with firstRun cleared.
        if (resultCode == 99) {
            firstRun = false;
            onResume();
        } else if (requestCode == 101) {
            checkGpsState(false);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The disconnect popup is updated only after the first run.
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

            // Back during a sticker edit cancels pin mode and undoes the last ruler point instead
            // of leaving the screen.
            mapFragment.setPinMode(false);
            mapFragment.undoLastRulerPoint();
            hideKeyboard();
            autoCenter = true;
            if(prefs10.getBoolean("Cat_Phone",false)){
                if(viewMode==1 && bottomPanel.getVisibility()==View.VISIBLE)
                {
                    // Posted 300 ms ahead, so the toggle runs after bottomPanel has been hidden
                    // below.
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

            drawerLayout.c(GravityCompat.START);

        } else {
            // With Cat_Phone on, back never exits. View mode 1 goes to compass mode; mode 2 goes
            // to the main panel when catMode is 1 and to recall mode otherwise; any other mode
            // goes to the main panel.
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


            // exitPending is set before handleBackExit is called with the current connection
            // state.
            exitPending = true;
            handleBackExit(BTConnectionService.connectionState);
        }
    }
}
