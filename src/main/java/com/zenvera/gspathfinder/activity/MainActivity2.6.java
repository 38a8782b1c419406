package com.zenvera.gspathfinder.activity;

import app.dialog.AppUtils;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.customview.RippleBackground;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;

import app.list.TimerPanel;
import app.list.DogStateLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import app.map.DialogHostCallback;

import app.map.CompassFragment;
import app.map.MapFragment;

import app.model.DogTracker;
import app.model.TrackPoint;

import app.map2.TrackingController;
import app.map2.AddressFormatter;
import app.db.DogDatabase;
import app.drawer.DrawerToggleHelper;
import app.ui.KeyguardBaseActivity;

public class MainActivity2 extends KeyguardBaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, RecyclerView.OnItemTouchListener, TrackingFragment.ControlListener {
    public static MainActivity2 instance;
    /**
     * Read by saveRecording. 2 means the next call starts a hunt, 0 means there is nothing to
     * save, and any other value makes the next call finish the current hunt.
     */
    public static int     compassModeCode    = 2;
    public        boolean hasDevices         = false;
    public        boolean hasConnected       = false;
    public        boolean cameraCentered     = false;
    public        boolean bleReady           = false;
    public        boolean bleStarted         = false;
    public        boolean cardShown          = false;
    public        boolean groupExpanded      = false;
    public static boolean hasLoaded;
    public        boolean isPending          = false;
    public        boolean autoRefresh        = true;
    public        boolean autoCenter = true;
    public        int     retryCount         = 0;
    public        boolean dialogShown        = false;
    public        boolean keyboardVisible    = false;
    public        Location lastLocation      = null;
    public        MapFragment        mapFragment;
    public        CompassFragment    compassFragment;
    public        TrackingFragment    ecollarFragment;
    public        AlertDialog        dialog;
    public        ImageView          btConnectionIcon;
    public        FrameLayout        contentFrame;
    public        FrameLayout         bottomFrame;
    public        EditText           noteInput;
    /**
     * 1 is the map panel. showMainPanel handles 3 separately by fading ecollarView out.
     */
    public static int                viewMode = 1;
    public static int                catMode;
    public        Button             actionButton, mapTabButton, compassTabButton;
    public        ImageButton        menuButton;
    public SharedPreferences prefs10;
    public SettingsClient         settingsClient;
    public LocationRequest        locationRequest;
    public LocationManager          locationManager;
    public FusedLocationProviderClient fusedLocationClient;
    public LocationCallback         locationCallback;
    public LinearLayout                bottomBar;
    public ConstraintLayout bottomBar2;
    public static       TrackPoint           lastLocation2;
    public              int                lastUpdateCount = 0;
    public TrackingController     dogManager;
    public              RippleBackground rippleView;
    public DogDatabase       appSettings;
    public Animation      animationIn;
    public Animation      fadeOut2;
    public Animation      animationOut;
    public FrameLayout     contentFrame2;
    public Button          actionButton2;
    public FrameLayout     ecollarView;
    public static     ArrayList<DogTracker> dogList;
    public DrawerToggleHelper connectionHelper;
    public Button    closeButton;
    public boolean animateEnabled = true;
    public Vibrator vibrator;
    public TextView statusText;
    public BTConnectionService btService   = null;
    public DogStateLayout catPhoneHelper;
    public boolean   alertActive        = false;
    public int       currentLevel       = 0;
    public class ByteSendTask extends AsyncTask<byte[], Double, byte[]> {
 
        public byte[] doInBackground(byte[]... bytesIns) {
 
            byte[] bytesOut = bytesIns[0];
 
            // A failed save is only logged. The input bytes are returned unchanged either way.
            try { saveHistoryPng(MainActivity2.this, DogDatabase.currentHuntId, bytesOut); }
            catch (Exception e) { e.printStackTrace(); }
 
            return bytesOut;
        }
 
        public void onCancelled() { super.onCancelled();
 
        }
 
        public void onPostExecute(byte[] bytes) {
 
        }
 
        public void onPreExecute() { super.onPreExecute();
 
        }
    }

    /**
     * Returns to the map panel, viewMode 1. Mode 3 fades ecollarView and then bottomFrame in a
     * chain; other modes need one fade. When already in mode 1, only autoCenter is set.
     */
    public final void showMainPanel() {
        if (prefs10.getBoolean("Cat_Phone", false)) { mapFragment.bottomView.setVisibility(View.VISIBLE); bottomBar2.setVisibility(View.GONE); }
        mapFragment.setInteractive(true); compassFragment.setCompassActive(false); mapFragment.startCompass();
        actionButton2.setVisibility(View.VISIBLE); closeButton.setVisibility(View.GONE);
        MapFragment mapFrag = mapFragment;
        if (mapFrag.bottomInfoView    != null) mapFrag.bottomInfoView   .setVisibility(View.VISIBLE);
        if (mapFrag   .overlayInfoView !=  null) mapFrag.overlayInfoView.setVisibility(View.VISIBLE);
        autoCenter = false; mapFragment.setMapEnabled(false);
        if      (viewMode != 1) {
            MapFragment mapFrag2 = mapFragment;
            if (mapFrag2.rootView != null) { mapFrag2.rootView.setAlpha(1f);  mapFrag2.rootView.setRotationY(0); }
            if  (viewMode    == 3) {
                mapFragment.mapLocked = false; viewMode = 1;
                setTabSelected(1); contentFrame.setVisibility(View.INVISIBLE);
                // fadeOut2 and animationIn are shared Animation objects whose duration and
                // listener are changed for each use. Every caller must set both before starting
                // them. Here the 10 ms fade is followed by a 200 ms fade on bottomFrame, and the
                // listener is replaced first so that its end does not re-run this block.
                fadeOut2.setDuration(10); fadeOut2.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd (Animation animation) { ecollarView.setAlpha(0);  ecollarView.setVisibility(View.GONE);
                        fadeOut2.setDuration(200); fadeOut2.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd   (Animation animation) { bottomFrame.setVisibility(View.GONE);
                                ecollarView.setAlpha(0); ecollarView.setVisibility(View.GONE); mapFragment.applyMapState(viewMode);
                                // Restores the 200 ms defaults so later uses of the shared
                                // animations are not left at 10 ms.
                                fadeOut2.setDuration(200);
                                animationIn.setDuration(200);
 
                                // The try wraps the whole loop, so one failing marker stops the
                                // refresh of every marker after it.
                                try { for (int key: dogManager.devices.keySet()) { DogTracker marker = dogManager.devices.get(key);
                                        if (marker.isSelected && marker.markerMode != 1) { marker.refreshMarkerView(); marker.mainMarker.n(); }
                                        else { marker.refreshMarkerView(); }
                                    }
                                } catch (Exception e) { e.printStackTrace(); }
 
                                // autoCenter stays false for the whole transition and is only
                                // turned back on once the last fade has ended.
                                autoCenter = true; } public void onAnimationStart(Animation animation) { }
                            public void onAnimationRepeat(Animation animation) { } }); bottomFrame.startAnimation(fadeOut2);
 
 
                        // -1 is MATCH_PARENT for both width and height.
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
                // A 10 ms animation with no listener, after which bottomFrame is hidden at once.
                animationIn.setDuration(10); animationIn.setAnimationListener(null);
                bottomFrame.startAnimation(animationIn); bottomFrame.setVisibility(View.GONE);
            }
            else {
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
    /**
     * Reaches the same end state as showMainPanel immediately, with no animation, and does not
     * change the map's interactive or compass state.
     */
    public void resetPanels() {
        autoCenter = false; mapFragment.setMapEnabled(false);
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
        // bleStarted makes sure the service is started only once, while binding happens on every
        // call. From API 26, startForegroundService is used in place of startService.
        if (!bleStarted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { startForegroundService(new Intent(this, BTConnectionService.class)); }
            else startService        (new Intent(this, BTConnectionService.class));
            bleStarted = true;
        }
        bindService(new Intent(this, BTConnectionService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }
   public final void updateBtStatus(boolean isConnected) { if (isConnected) {
        statusText      .setTextColor(getColor(R.color.dog_location_color));
        statusText      .setText(R.string.nav_dog_list);
        btConnectionIcon.setImageResource(R.drawable.menu_ic_location);
        menuButton.setVisibility(View.VISIBLE); contentFrame2.setOnClickListener(groupToggleListener);
    } else { if (prefs10.getBoolean("Cat_Phone", false)) {
 
                // After an 800 ms delay this closes the info card, stops vibration, clears the
                // alert and removes the dim overlay. It then re-enables the lock toggle and posts
                // pttSource 250 ms later. It runs even if the connection has come back in the
                // meantime.
                if (catPhoneHelper != null) { new Handler().postDelayed(new Runnable() { public void run() {
                            animateEnabled = true;
                            animateInfoCard(false, currentLevel);
 
                            if (vibrator != null) vibrator.cancel();  
 
                            if  (alertActive) {  alertActive = false;
                            }
 
                            if (ecollarFragment != null) {  View dimOverlay = ecollarFragment.dimOverlay;
                                if       (dimOverlay != null) {
                                    dimOverlay.setVisibility(View.GONE);
                                    TrackingFragment ecollarFragment = MainActivity2.this.ecollarFragment;
                                    ecollarFragment.lockToggle.setEnabled(true);
                                    TrackingFragment ecollarFragment2 = MainActivity2.this.ecollarFragment;
                                    Message obtainMessage = ecollarFragment2.commandHandler.obtainMessage();
                                    obtainMessage.what = ecollarFragment2.pttSource;
                                    ecollarFragment2.commandHandler.sendMessageDelayed(obtainMessage, (long) 250);
                                }
                            }
                        } }, 800);
                }
        // Clearing the list mode and card flag happens only in Cat_Phone mode.
        setListMode("");  cardShown = false;           
                }
 
                statusText      .setTextColor(getColor(R.color.menu_icon_color));
                statusText      .setText(R.string.not_register_bt_disconn);  btConnectionIcon.setImageResource(R.drawable.menu_bt_disconnect);
                menuButton.setVisibility (View.GONE); contentFrame2.setOnClickListener(pairClickListener);
    }
    } public final void setMenuEnabled(final boolean enabled) { if (enabled) {
            actionButton2.setAlpha    (1f   ); }
       else actionButton2.setAlpha    (0.5f ); actionButton2.setClickable(enabled);
    }  public final void setTabSelected(int  index  ) {

        switch (index) {
            case 1: mapTabButton    .setSelected(true ); compassTabButton.setSelected(false);
                    actionButton    .setSelected(false); break;
            case 2: mapTabButton    .setSelected(false); compassTabButton.setSelected(true );
                    actionButton    .setSelected(false); break;
            case 3: mapTabButton    .setSelected(false); compassTabButton.setSelected(false);
                    actionButton    .setSelected(true ); break;
        }
        if       (catMode != 0)
            actionButton    .setEnabled (false); else
            actionButton    .setEnabled (true );
    }
    /**
     * Toggles hunt recording. It does nothing unless the service is bound, connectionState is 2
     * and compassModeCode is non-zero. A code of 2 starts a hunt; any other non-zero code finishes
     * the current one. Both paths end with compassModeCode at 0.
     */
    public void saveRecording(final String name) {
        if (btService == null) return; final int mode = BTConnectionService.connectionState;
 
        if (mode != 2) return;
        if (compassModeCode == 0) return;
 
        // Integer division runs before the widening to double, so timeSeconds holds whole seconds:
        // 1500 ms becomes 1.0, not 1.5. getRawOffset ignores daylight saving, so a zone at UTC+9
        // gives 32400 whatever the season.
        final double timeSeconds = System.currentTimeMillis      () / 1000; int    timeOffset = TimeZone.getDefault().getRawOffset() / 1000;
 
        int newHuntId;
        if (compassModeCode == 2) {
            if  (mapFragment.startMarker != null) { mapFragment.startMarker.g();
            }
            if  (mapFragment.endMarker   != null) { mapFragment.endMarker  .g();
            }
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions    .e = "Start"; markerOptions.position(lastLocation2.position);
            markerOptions    .g = BitmapDescriptorFactory.fromResource(R.drawable.history_start_marker);
            markerOptions        .f = "sticker-start";
            mapFragment.startMarker = MapFragment.map.addMarker(markerOptions); mapFragment.startMarker.k(6);
 
            String address;
            // With an empty name, the hunt is titled with an address looked up from lastLocation2.
            // lastLocation2 is a static field and must already be set here, because the start
            // marker above also reads its position.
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
            // A failure here is only logged, and execution continues with the id lookup.
            try { appSettings.startHunt(MainActivity2.this  ,
                    address, timeSeconds, timeOffset, catMode); dogManager.unitCount = 0;
            }
            catch (Exception e) { e.printStackTrace(); }
            // The new hunt id is read back as max(idx) of HUNTING. This relies on the row
            // startHunt just inserted having the largest idx. If startHunt threw, the previous
            // hunt's id is taken and the seed rows below are written under it.
            Cursor sPoint = appSettings.db.rawQuery("select max(idx) from HUNTING", null);
            sPoint.moveToFirst(); newHuntId = sPoint.getInt(0); DogDatabase.currentHuntId         = newHuntId; sPoint.close();
            try {
                // Seed rows are written only when at least one device exists and a device is
                // selected. Each device's counters are zeroed and it gets an all-zero point, and
                // then one starting sample is written for the selected device.
                if (dogManager.devices != null && dogManager.devices.size() != 0 && dogManager.selectedDevice != null) {
                    for   (final int id:dogManager.devices.keySet()) {  final DogTracker marker = dogManager.devices.get(id);
 
                        marker.samples = 0; marker.totalRouteDistance = marker.sumSpeed = marker.maxSpeedAlt = 0;
                        appSettings.insertPoint(newHuntId, marker.dogId, marker.label,
                                                marker.markerMode,  marker.markerType.position, 0, 0.0, 0.0, 0.0);
                    }
                    AppUtils.readSettings(this);
                    Objects.requireNonNull(dogManager.selectedDevice);
                    appSettings.insertSample(newHuntId, dogManager.selectedDevice.dogId,
                                             dogManager.selectedDevice.currentLocation.position.latitude      , dogManager.selectedDevice.currentLocation.position.longitude                        ,
                                             dogManager.selectedDevice.currentLocation.altitude        , timeSeconds, dogManager.selectedDevice.currentLocation.mode,
                                             dogManager.selectedDevice.samples);
                }
            }
            catch (Exception e) { e.printStackTrace(); }
            refreshDeviceCard();
        }
        else {
            // Finishing path: close the hunt under the current id, then write a closing sample for
            // each device that moved. If selectedDevice is also in devices, it receives a second
            // sample from the block below.
            newHuntId   = DogDatabase.currentHuntId         ; appSettings.finishHunt (newHuntId, timeSeconds);
 
            if  (dogManager.devices != null && dogManager.devices.size() != 0 && dogManager.selectedDevice != null)  {
                for     (final int id:dogManager.devices.keySet ()) {         final DogTracker marker = dogManager.devices.get(id);
                    if  (marker.moveCount > 0) {
                        AppUtils.readSettings(this);
                        appSettings.insertSample(newHuntId, marker.dogId,                                                         marker.currentLocation.position.latitude, marker.currentLocation.position.longitude                           ,
                                                 marker.currentLocation.altitude  , timeSeconds, marker.currentLocation.mode, marker.samples);
                    }
                }
 
                if      (dogManager.selectedDevice.moveCount > 0) {
                    AppUtils.readSettings(this);
                    appSettings  .insertSample(newHuntId, dogManager.selectedDevice.dogId                                         , dogManager.selectedDevice.currentLocation.position.latitude                        ,
                                               dogManager.selectedDevice.currentLocation.position.longitude  , dogManager.selectedDevice.currentLocation.altitude, timeSeconds,
                                               dogManager.selectedDevice.currentLocation.mode        , dogManager.selectedDevice.samples);
                }
            }
        }
 
        // snapshot is asynchronous, so this callback can run after compassModeCode has been reset
        // below. The PNG is saved under whatever DogDatabase.currentHuntId holds at that moment.
        // When the map is not ready, pendingImageData keeps its earlier contents, and those are
        // what get saved.
        if  (MapFragment.map != null) { MapFragment.map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                public void onSnapshotReady(final Bitmap bitmap)
                {
                    if (mapFragment     .isMapReady()) {
                        mapFragment.setPendingImage(AppUtils.bitmapToPngBytes     (bitmap, mapFragment.listImageSize));
                    }
 
                    new ByteSendTask().doInBackground(mapFragment.pendingImageData);
                }
            });
        }
        // TrackingController.refreshing is held true while every tracker is reset. Each reset is
        // caught on its own, so one failure does not skip the rest.
        if  (compassModeCode == 2)  { dogManager.tickCount = 0;
            TrackingController.refreshing = true;
            Iterator<Integer> iterator = dogManager.devices.keySet().iterator();
            while (iterator.hasNext())  {
                try { dogManager.devices.get(iterator.next()).resetTracking();
                }   catch                  (Exception  e) { e.printStackTrace ();
                }
            } if(dogManager.selectedDevice != null) dogManager.selectedDevice.resetTracking();     TrackingController.refreshing = false;
        }
        // After this, further calls return early until compassModeCode is set again.
        compassModeCode  = 0;
        // The info panel is created once, lazily. When overlayInfoView exists, the panel sits
        // above it at margin + interval + height; for example 16 + 8 + 48 gives 72 px.
        if              (mapFragment.bottomInfoView  == null) {
            mapFragment.bottomInfoView  = new TimerPanel(mapFragment.requireContext());
            int height  = mapFragment.requireContext().getResources().getDimensionPixelSize(R.dimen.main_info_layout_height);   int margin  = mapFragment.requireContext()  .getResources    ().getDimensionPixelSize(R.dimen.main_info_layout_bottom_margin);
            int margin3 = margin;
            if ( mapFragment    .overlayInfoView != null) margin3 += mapFragment.requireContext().getResources().getDimensionPixelSize(R.dimen.main_info_layout_vertical_interval) + height;  ConstraintLayout.LayoutParams params     = new ConstraintLayout.LayoutParams(-2, height);
            params.leftToLeft  = ConstraintLayout.LayoutParams.PARENT_ID; params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params .leftMargin    = mapFragment.requireContext   ().getResources    ().getDimensionPixelSize(R.dimen.main_info_layout_left_margin); params.bottomMargin = margin3;
            mapFragment.bottomInfoView.setLayoutParams( params);
            // With the pivot at x = 0, the 1.1 scale grows the panel to the right and keeps its
            // left edge at the margin.
            mapFragment.bottomInfoView.setPivotX    (0); mapFragment.bottomInfoView.setScaleX(1.1f);
            mapFragment.bottomInfoView.setScaleY    (1.1f );
            // In Cat_Phone mode the computed margin is replaced by fixed pixel values, not dp.
            // With an overlay it is height plus 250 or 180, depending on whether bottomView is
            // visible. Without one it is 220 or 150.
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
}
