/*
 * Runs the map screen for tracked devices (DogMarkerTracker entries), user-placed stickers, drawn
 * geofences, a distance ruler and a compass-driven camera, and ties it to broadcasts, dialogs,
 * vibration, speech and sound alerts. onCreateView builds the views, loads alert settings,
 * registers actionReceiver and asks for the map asynchronously. onMapReady then stores the map in
 * the static map field, redraws fences from preferences and stickers from the HUNTING_STICKER
 * table, and picks base tiles by mapType. Most methods read static state shared with MainActivity2
 * (lastLocation2, viewMode, hasLoaded, dogList) and with the TrackingController and
 * AddressFormatter singletons. Sticker placement goes through addSticker or confirmStickerMove and
 * ends in saveSticker, with stickerPending and pendingStickerType carrying state between the pin
 * overlay and the dialogs. cameraMode values 1 to 5 decide how the camera follows the device, and
 * the locate button and the touch overlay move between them.
 */
package app.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.BaseApplication;
import com.zenvera.gspathfinder.activity.MainActivity2;
import com.zenvera.gspathfinder.activity.PairingActivity2;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import androidx.appcompat.view.ContextThemeWrapper;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.animation.DefaultAnimationHandler;
import app.dialog.AppUtils;
import app.dialog.CustomTileProvider;
import app.dialog.OfflineTileProvider;
import app.list.DogStatusPopup;
import app.list.ScaleBarView;
import app.list.StopwatchView;
import app.list.TimerPanel;
import app.list.TitledDialogBuilder;
import app.map2.AddressFormatter;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import app.model.MapMarkerHolder;
import app.model.PolylineDrawTask;
import app.model.TrackPoint;
import app.ui.ActionFilterUtils;
import app.ui.HideViewRunnable;
import app.ui.MainSwipeTouchListener;
import app.ui.PreferenceUtil;
import app.listener.SensorListener;
import app.db.DogDatabase;
import sensor.SensorController;
import sensor.SensorEvent2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;

/**
 * Acts as the map's LocationSource, so the blue location dot shows whatever is handed to
 * locationListener (startCompass pushes lastLocation with a smoothed bearing) rather than
 * positions the map finds itself. Long presses on the map come back through onMapLongClick, and
 * the sticker, ruler, navigation, locate and tab buttons all share the onClick switch below.
 */
public class MapFragment extends Fragment implements View.OnClickListener, GoogleMap.OnMapLongClickListener,
OnMapReadyCallback, LocationSource {
    public ImageButton gb_truckButton;
    public ImageButton gb_dogButton;
    public ImageButton gb_treeButton;
    public ImageButton gb_starButton;
    public ImageButton gb_memoButton;
    public ImageButton pinButton;
    /**
     * Static and null until onMapReady assigns it. The static helpers and most camera methods
     * dereference it without a check, so they must only run once the map is ready.
     */
    public static GoogleMap map;
    /**
     * Assigned for each type 1 row while loadStickersFromDb reads the table, so after a reload it
     * holds the marker of the last such row read.
     */
    public static Marker truckStickerMarker;
    /**
     * Raised when a pin placement starts (addSticker, a first long press, setPinMode(true)) and
     * lowered when the move dialog finishes, the last sticker is undone or setPinMode(false) runs.
     * onMapLongClick reads it to choose between opening the pin overlay and only recentring.
     */
    public static boolean stickerPending = false;

    public Button tabMapButton, tabCompButton, tabRecallButton;
    /**
     * Set false only by compass mode 3. While it is false each heading change in startCompass
     * re-tilts the camera onto the current location. A map touch, onPause, setResumed(false) and
     * every setCameraMode call set it back to true first.
     */
    public boolean cameraTracking = true;

    /**
     * Loaded from the "fitbound" preference in onCreateView; applyMapState does nothing while it
     * is false.
     */
    public boolean fitBound = true;												// fitbound
    /**
     * Static, loaded from "mapdata". It is passed negated into createTileInfo as the offline flag,
     * and toggleMapData flips it and pushes the result into offlineTileCache.offline.
     */
    public static boolean mapDataMode = true;

    public ConstraintLayout bottomView;
    public ConstraintLayout getBottomView() {
        return bottomView;
    }

    public RelativeLayout navigationLayout;
    public RelativeLayout rularLayout;
    /**
     * Walks down the ContextWrapper chain until an Activity turns up. It returns null when the
     * fragment has no context, because the loop is then skipped, or when no wrapper in the chain
     * is an Activity.
     */
    public final Activity getActivityContext() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext(); }
        return null;
    }

    public FloatingActionMenu stickerMenu;
    public FloatingActionMenu rularMenu;
    public FloatingActionMenu navigationMenu;

    public static boolean pinPlacing = false;
    /**
     * Default only; onCreateView replaces it with the history_list_item_img_size dimension in
     * pixels.
     */
    public int listImageSize = 110;
    public ConstraintLayout contentLayout;
    public TextView scaleText;
    public ImageView scaleImage;
    public TextView bluetoothInfoButton;
    public TextView notRegisteredText;
    public LinearLayout disconnectLayout;
    public View rootView;
    public ImageButton locateButton;
    public Vibrator vibrator;
    public SoundPool soundPool;
    public TextToSpeech tts;
    public Toast toast;
    public DogStatusPopup floatingInfoView;
    public DogDatabase stickerDatabase;
    public AddressFormatter geofenceManager;
    public SharedPreferences prefs;
    /**
     * Filled by activate and cleared by deactivate, which the map calls after
     * setLocationSource(this). startCompass only pushes a location while it is non-null.
     */
    public LocationSource.OnLocationChangedListener locationListener;
    /**
     * tiltCamera takes its bearing from here. startCompass writes the filtered heading into it and
     * passes the same object to the map.
     */
    public Location lastLocation;
    /**
     * While true, onMapLongClick only records lastTouchLatLng and ignores the press otherwise.
     */
    public boolean mapLocked = false;
    public TrackingController stickerManager;
    /**
     * Code read from the "mapType" preference: 0 to 2 choose built-in map types, 3 and 5 to 7 the
     * offline tile provider with different cache folders, 4 the custom map file, and any other
     * value falls back to normal (see applyMapType).
     */
    public int mapType;
    /**
     * With no pendingImageData yet, onResume asks the map for a snapshot while this is true;
     * SnapshotReadyListener receives the image.
     */
    public boolean customMapPending = false;
    public byte[] pendingImageData = null;
    public String customMapPath;
    /**
     * Zoom used for the first camera move, for the no-marker fallback in fitBoundsToMarkers and
     * when seeding the tile provider.
     */
    public int defaultZoom = 17;
    public AlertDialog alertDialog;
    public TitledDialogBuilder alertBuilder;
    public TileOverlayOptions defaultTileOptions;
    public TileOverlayOptions customTileOptions;
    /**
     * Only one tile overlay is kept at a time; applyMapType removes it for built-in map types and
     * clears its cache before adding another for tile-based types.
     */
    public TileOverlay customTileOverlay;
    public OfflineTileProvider offlineTileCache;
    public boolean mapReady = false;
    public ScaleBarView scaleBarView;

    /**
     * The five per-type counters are capped at 20 by addSticker, rebuilt from the table by
     * loadStickersFromDb and lowered by decrementStickerCount. onClick uses a zero count to add
     * the first sticker of a type without asking.
     */
    public int truckStickerCount = 0;
    public int treeStickerCount = 0;
    public int starStickerCount = 0;
    public int dogStickerCount = 0;
    public int memoStickerCount = 0;

    /**
     * Both option objects are reused for every ruler point, so each use sets all the fields it
     * needs and clears the line's point list first.
     */
    public MarkerOptions distanceMarkerOptions = new MarkerOptions();
    public PolylineOptions distanceLineOptions = new PolylineOptions();

    /**
     * True from a ruler button press until clearRuler; while set, long presses add ruler points
     * instead of opening the pin overlay.
     */
    public boolean rulerMode = false;
    /**
     * Running sum of ruler segment lengths in metres; zeroed each time the ruler starts.
     */
    public double totalDistance = 0;
    public ArrayList<MapMarkerHolder> stickers = new ArrayList<>();
    /**
     * rulerMarkers holds the start marker plus one marker per segment, and rulerLines holds one
     * two-point polyline per segment, so once past the start there is always one more marker than
     * line.
     */
    public ArrayList<Marker> rulerMarkers = new ArrayList<>();
    public ArrayList<Polyline> rulerLines = new ArrayList<>();
    /**
     * Maps a device id to a fence title. onResume replays each entry through startLocating and
     * empties the map; onPause and onDestroy also clear it.
     */
    public HashMap<Integer, String> pendingFenceTitles = new HashMap<>();

    public TimerPanel bottomInfoView = null;
    public StopwatchView overlayInfoView = null;
    public int[] screenPosition = new int[2];
    /**
     * Camera follow mode from 1 to 5, changed only by setCameraMode; the locate button cycles
     * through the values and a map touch drops 2 to 1 and 3 or 5 to 4.
     */
    public int cameraMode = 1;

    /**
     * 0 means no sticker is waiting. Values 1 to 5 name the type whose insert-or-move dialog is
     * open; stickerInsertListener uses it to find the holder to move, and saveSticker shows the
     * info window only when it is 0.
     */
    public int pendingStickerType = 0;
    /**
     * Replaced by the map's own maximum (truncated to int) in onMapReady and restored by
     * applyMapType for built-in map types; tile-based types cap at 18.9 instead.
     */
    public int maxZoomLevel = 19;
    /**
     * Number of stored fences, reloaded from "fence_cnt" by reloadGeofences.
     */
    public int fenceCount = 0;

    /**
     * Last long-press position; a ruler started from the button uses it as the start point.
     */
    public LatLng lastTouchLatLng;
    public Marker goalMarker;
    public Marker startMarker;
    public Marker endMarker;
    /**
     * Each inner list holds the vertex markers of one fence, in the same order as fencePolygons,
     * so both can be removed together on the next reloadGeofences.
     */
    public ArrayList<ArrayList<Marker>> fenceMarkerGroups = new ArrayList<>();
    public ArrayList<Polygon> fencePolygons = new ArrayList<>();
    /**
     * Set from the dialog checkbox by the pairing listeners; once true, showNotPairedDialog stops
     * showing the dialog for the life of this fragment.
     */
    public boolean dontAskAgain = false;
    /**
     * Set by each addSticker call, including one refused at the type limit.
     */
    public boolean stickerEditable = false;

    public TextView summaryText;
    public FrameLayout summaryLayout;
    public FrameLayout stickerLayout;

    /**
     * The heading fields are startCompass's filter state: the first reading seeds them,
     * previousHeading is the filtered output, headingSample1 the output before it, headingSample2
     * the last heading that counted as a change, and the two times feed the sample gaps.
     */
    public boolean firstHeading = true;
    public long lastHeadingTime = 0;
    public long previousHeadingTime = 0;
    public float headingSample1 = 0;
    public float headingSample2 = 0;
    public float previousHeading = 0;
    public float currentHeading = 0;
    public float compassBearing = 0;

    /**
     * Set true in onStart and false in onPause and onStop; onResume only restores the camera and
     * overlays while it is true.
     */
    public boolean resumed = true;
    /**
     * When set, the next onStart reposts a trail redraw for each device with points and then
     * clears it.
     */
    public boolean pendingRefresh = false;

    /**
     * Does nothing when trigger is false. Otherwise it can show the popup window, vibrate for 500
     * ms and play the sound chosen by audioType, in that order and each by its own flag; audioType
     * values outside 1 to 6 are silent.
     */
    public static void triggerAlert(MapFragment fragment, boolean trigger,
                                     boolean showPopup, boolean vibrate,
                                     int audioType, String audioText) {
        if (trigger) {
            if (showPopup) {																				// Popup
                // floatingInfoView is also the toast's view (set in onCreateView), so a visible
                // toast is cancelled before that same view is added to the window manager.
                if (fragment.toast.getView().getWindowVisibility() == View.VISIBLE) {
                    fragment.toast.cancel();
                }
                // The activity is cast to MainActivity2 because its windowManager, overlayView and
                // overlayParams fields hold the floating window.
                MainActivity2 activity = (MainActivity2) fragment.getActivity();
                DogStatusPopup popup = fragment.floatingInfoView;
                WindowManager windowManager = activity.windowManager;
                // Without a window manager no popup appears, but the vibration and sound below
                // still follow.
                if (windowManager != null) {
                    View overlayView = activity.overlayView;
                    if (overlayView != null) {
                        // Only one overlay view is attached at a time: the previous one is removed
                        // before the popup takes its place.
                        windowManager.removeView(overlayView);
                    }
                    activity.overlayView = popup;
                    activity.windowManager.addView(popup, activity.overlayParams);
                    activity.overlayView.setVisibility(View.VISIBLE);
                    // HideViewRunnable is posted on the main looper to hide the popup 4500 ms
                    // after it appears.
                    new Handler(activity.getMainLooper()).postDelayed(new HideViewRunnable(activity), 4500L);
                    // Lets the user swipe the popup away before the timer runs out.
                    activity.overlayView.setOnTouchListener(new MainSwipeTouchListener(activity, popup));
                }
            }
            if (vibrate) {
                fragment.vibrator.vibrate(500);
            }
            fragment.playStickerSound(audioType, audioText);
        }
    }

    /**
     * Zooms in to 19 only when the camera is further out, for example from 15 to 19; at 19 or
     * closer it pans and keeps the zoom. Uses the static map, not the passed fragment.
     */
    public static void moveCameraTo(MapFragment mapFrag, LatLng latLng) {
        if (map.getCameraPosition().zoom < 19.0F) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19.0F));
        } else {
            map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    /**
     * Shows the ruler summary text and opens the sticker, ruler and navigation menus around
     * pinButton, passing the same flag to each open call. Both long-press and setPinMode run it
     * 100 ms after making the pin overlay visible.
     */
    public static void showRularSummary(MapFragment fragment, boolean isDeleted) {
        fragment.summaryText.setText(R.string.rular_summary);
        fragment.summaryLayout.setVisibility(View.VISIBLE);
        fragment.stickerMenu.open(isDeleted);
        fragment.rularMenu.open(isDeleted);
        fragment.navigationMenu.open(isDeleted);
    }

    /**
     * Shows nothing while a dialog is already visible or the user chose not to be asked again.
     * Otherwise it rebuilds alertDialog with the pairing button and layout, replacing the share
     * dialog built in onCreateView, so later isShowing checks see this one.
     */
    public static void showNotPairedDialog(MapFragment fragment) {
        if(!fragment.alertDialog.isShowing() && !fragment.dontAskAgain) {
            fragment.alertBuilder.setNegativeButton(R.string.dialog_ok,
                    fragment.pairingListener);
            fragment.alertBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_disconnect_content);
            fragment.alertBuilder.setIconResource(R.drawable.alert_pair);
            fragment.alertBuilder.setTitleAndMessage(R.string.popup_non_paired_title, R.string.popup_non_paired);
            fragment.alertDialog = fragment.alertBuilder.create();
            fragment.alertDialog.setOnShowListener(new DialogStyler(fragment));
            fragment.alertDialog.show();
        }
    }

    /**
     * mode is MainActivity2.viewMode (onMapReady) or 1 (onResume). A running sensor gets the
     * compass restarted, compass mode 3 is dropped back to mode 2, and only modes 1 and 3 fit the
     * camera to the markers.
     */
    public void applyMapState(int mode) {
        if (fitBound) {																						// Fitbound
            if (SensorController.running)
                startCompass();
            if (cameraMode == 3) {
                setCameraToDevice();
            }
            if (mode == 1) {
                fitBoundsToMarkers();
            } else if (mode == 3) {
                fitBoundsToMarkers();
            }
        }
    }
    /**
     * Collects every non-paused device with a main marker plus the selected device into one
     * bounds. With at least one point the camera animates to fit them with 80 dp padding; with
     * none it moves to the last known location at defaultZoom, and without that it leaves the
     * camera alone.
     */
    public final void fitBoundsToMarkers() {
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            int markerCount = 0;
            // Devices without a main marker are skipped before the paused check, so they never add
            // a point either way.
            if (stickerManager.devices != null && stickerManager.devices.size() != 0) {
                for (int dogId : stickerManager.devices.keySet()) {
                    DogMarkerTracker device = stickerManager.devices.get(dogId);
                    if (device.mainMarker != null) {
                        if (device.isPaused)
                            continue;
                        builder.include(device.mainMarker.getPosition());
                        markerCount++;
                    }
                }
            }
            try {
                // A null mainMarker on the selected device throws inside this inner try, so the
                // points already gathered from the loop are still used.
                if (stickerManager.selectedDevice != null && !stickerManager.selectedDevice.isPaused) {
                    builder.include(stickerManager.selectedDevice.mainMarker.getPosition());
                    markerCount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The 80 dp padding is converted to pixels, for example 240 px at density 3.
            int paddingPx = AppUtils.dpToPx(getActivity(), 80);
            if (markerCount > 0) {
                LatLngBounds bounds = builder.build();
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, paddingPx));
            } else {
                // Move to current location if no markers
                if (MainActivity2.lastLocation2 != null) {
                    LatLng currentPos = MainActivity2.lastLocation2.position;
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPos, defaultZoom));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Type 1 speaks the text, flushing anything TTS had queued. Types 2 to 6 load one of five raw
     * melodies and play it from the load-complete callback, since SoundPool can only play a sample
     * once loading has finished. Any other type plays nothing.
     */
    public final void playStickerSound(int soundType, final String audioText) {
        switch (soundType) {
            case 1:
                try {
                    tts.speak(audioText, TextToSpeech.QUEUE_FLUSH, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                } break;
            case 2:
                final int s_touch = soundPool.load(getActivity(), R.raw.melody1, 1);
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                        // Arguments: full volume on both channels, priority 0, no loop (play once)
                        // and normal rate 1.
                        soundPool.play(s_touch, 1, 1, 0, 0, 1);
                    }
                });
                break;
            case 3:
                final int s_shock = soundPool.load(getActivity(), R.raw.melody2, 1);
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                        soundPool.play(s_shock, 1, 1, 0, 0, 1);
                    }
                });
                break;
            case 4:
                final int s_warning = soundPool.load(getActivity(), R.raw.melody3, 1);
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                        soundPool.play(s_warning, 1, 1, 0, 0, 1);
                    }
                });
                break;
            case 5:
                final int s_dog = soundPool.load(getActivity(), R.raw.melody4, 1);
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                        soundPool.play(s_dog, 1, 1, 0, 0, 1);
                    }
                });
                break;
            case 6:
                final int s_electric = soundPool.load(getActivity(), R.raw.melody5, 1);
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                        soundPool.play(s_electric, 1, 1, 0, 0, 1);
                    }
                });
                break;
        }
    }

    /**
     * Highlights the device's marker, broadcasts the selection, then pans to its current position
     * while keeping the zoom. Missing locations are skipped and errors in the camera move are only
     * logged.
     */
    public void focusItem(DogMarkerTracker trackerItem) {
        focusStickerById(trackerItem.dogId);
        sendSelectBroadcast(trackerItem.dogId);
        try {
            if (trackerItem.currentLocation != null) {
                LatLng currentPos = trackerItem.currentLocation.position;
                if (currentPos != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLng(currentPos));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every mode starts by setting cameraTracking true; mode 3 then turns it off. Modes 1 and 2
     * clear the padding and move the camera to the device, 3 tilts and starts the compass, 4 only
     * records the mode and 5 tilts in place. Each branch also swaps the locate button icon.
     */
    public void setCameraMode(int mode, boolean animate, boolean resetBearing) {
        cameraTracking = true;				                                    // Reset
        switch (mode) {
            case 1:
                cameraMode = 1;		                                            // Current Location
                map.setPadding(0, 0, 0, 0);	                                            // Padding
                moveCameraToDevice(animate, resetBearing);
                locateButton.setImageResource(R.drawable.map_location);			// Image
                break;
            case 2:
                cameraMode = 2;		                                            // Ecollar Location
                map.setPadding(0, 0, 0, 0);	                                            // Padding
                moveCameraToDevice(animate, resetBearing);
                locateButton.setImageResource(R.drawable.map_find_location);	// Image
                break;
            case 3:
                cameraTracking = false;												// Compass Location
                cameraMode = 3;
                // The padding needs the content height, which is only known after layout, so it is
                // set from a one-shot global layout listener.
                ViewTreeObserver vto = contentLayout.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int height = contentLayout.getHeight();
                        // A top padding of half the height moves the map's centre point down: with
                        // a 1600 px layout the padding is 800 px, so the followed position sits at
                        // y = 1200, leaving room ahead of the heading.
                        map.setPadding(0, (int) (height * 0.5), 0, 0);
                        // Removed after the first call so later layouts do not keep resetting the
                        // padding.
                        contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);     // Remove OnGlobalLayoutListener
                    }
                });
                tiltCamera();
                startCompass();
                locateButton.setImageResource(R.drawable.map_location_comp);	// Image
                break;
            case 4:
                cameraMode = 4;
                locateButton.setImageResource(R.drawable.map_location);		    // Image
                break;
            case 5:
                cameraMode = 5;
                CameraPosition position = map.getCameraPosition();
                CameraPosition.Builder builder = new CameraPosition.Builder(position);
                // The builder starts from the current position, so zoom is kept while tilt goes to
                // 60 degrees.
                builder.tilt(60.0f);
                // Keeps the current target until MainActivity2.lastLocation2 is set.
                if (MainActivity2.lastLocation2 != null)
                    builder.target(MainActivity2.lastLocation2.position);
                builder.bearing(map.getCameraPosition().bearing);                                  // Compass = Current bearing
                CameraPosition newPos = builder.build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(newPos));
                locateButton.setImageResource(R.drawable.map_find_location);
                break;
        }
    }
    /**
     * Other components pick the device up from this broadcast: "key" carries the device id and
     * "fragment" is always 3 from here.
     */
    public void sendSelectBroadcast(int dogId) {
        Intent intent = new Intent("com.zenvera.btle.action.ECOLLAR_SELECT");
        intent.putExtra("key", dogId);
        intent.putExtra("fragment", 3);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Replaces any earlier image bytes with the new array; onResume only asks for a fresh snapshot
     * while this field is null.
     */
    public void setPendingImage(byte[] byteArray) {
        if (pendingImageData != null) {															// Clear if content exists
            pendingImageData = null;
        }
        pendingImageData = byteArray;															// Reset
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before inflation because it depends only on resources.
        listImageSize = getResources().getDimensionPixelSize(R.dimen.history_list_item_img_size);

        // Fields survive when the view is rebuilt, so an old rootView is detached from its parent
        // before a new one is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }

        try {
            rootView = inflater.inflate(R.layout.frag_map, container, false);                   // InflatException
        } catch (InflateException e) {
            e.printStackTrace();
        }

        // The map arrives later through onMapReady, which reads prefs, stickerManager and
        // geofenceManager set further down in this method.
        final SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.test_map);
        supportMapFragment.getMapAsync(this);

        disconnectLayout = (LinearLayout) rootView.findViewById(R.id.lin_bt_disconn);				// Not Connected
        notRegisteredText = (TextView) rootView.findViewById(R.id.not_register_bt_disconn);
        bluetoothInfoButton = (TextView) rootView.findViewById(R.id.bluetooth_info_btn);

        // The touch overlay sits on the map and returns false, so the map still gets the gesture.
        // Each touch shrinks the bottom info view, collapses the overlay view and stops following:
        // mode 2 drops to 1, and modes 3 and 5 drop to free mode 4.
        final View touchTarget = rootView.findViewById(R.id.touch_view);                            // Map Tap
        touchTarget.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (bottomInfoView != null)
                    bottomInfoView.showSmallView();
                if (overlayInfoView != null)
                    overlayInfoView.collapse();
                if (cameraMode == 2) {
                    setCameraMode(1, true, false);
                } else if (cameraMode == 3 || cameraMode == 5) {
                    if (!cameraTracking) {
                        cameraTracking = true;
                    }
                    setCameraMode(4, true, false);
                }
                return false;
            }
        });

        // A result of 0 means Play services are available. Any other code skips the rest of the
        // setup, so dialogs, menus, receivers and alert settings stay unset and only the map
        // request above is made.
        int checkPlayServices = GoogleApiAvailability.getInstance()						    // GooglePlayService Check
                .isGooglePlayServicesAvailable(getActivity());
        boolean isPlayServiceAvailable = true;
        if (checkPlayServices != 0) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(checkPlayServices)) {
                // The platform shows its own fix-up dialog only for errors the user can resolve;
                // 9000 is the request code passed with it.
                GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), checkPlayServices, 9000).show();
            }
            isPlayServiceAvailable = false;
        }
        if (isPlayServiceAvailable) {
            Context mapContext = getActivity();
            View rootViews = rootView;
            // The default dialog uses a Holo light dialog theme, an OK button that dismisses it
            // and the share content layout; showNotPairedDialog rebuilds it later with other
            // content.
            alertBuilder = new TitledDialogBuilder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
            alertBuilder.setNegativeButton(R.string.dialog_ok, alertDismissListener);
            alertBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_share_content);      // Initiate Dialog
            alertDialog = alertBuilder.create();
            alertDialog.setOnShowListener(new DialogStyler2(this));                                    // Layout
            AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
            AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
            contentLayout = (ConstraintLayout) rootViews.findViewById(R.id.layout_content);             // BaseLayout
            stickerDatabase = DogDatabase.getInstance(mapContext);                                      // BaseDatabase
            geofenceManager = AddressFormatter.getInstance(mapContext);                                 // Geofence
            stickerManager = TrackingController.getInstance(mapContext);                                // Sticker
            prefs = PreferenceManager.getDefaultSharedPreferences(mapContext);                          // Prefs
            // These two values are read again on resume or by other methods; fitBound gates
            // applyMapState and mapDataMode seeds the tile provider.
            fitBound = prefs.getBoolean("fitbound", true);
            mapDataMode = prefs.getBoolean("mapdata", true);
            boolean useGeofence = prefs.getBoolean("geofence_alert", true);
            // Alarm "when" codes, as the settings screen writes them: 2 alerts on entering only,
            // 3 on leaving only, and any other
            // value on both. With the alert off, both flags are false. The range block below
            // follows the same rule.
            if (useGeofence) {																				// Alarm.when
                int useGeofenceInt = PreferenceUtil.getIntPref(prefs, "geofenceAlarmWhen", "1");
                switch (useGeofenceInt) {
                    case 3: AddressFormatter.geofenceAlertOut = true;
                        AddressFormatter.geofenceAlertIn = false; break;
                    case 2: AddressFormatter.geofenceAlertOut = false;
                        AddressFormatter.geofenceAlertIn = true; break;
                    default: AddressFormatter.geofenceAlertOut = true;
                        AddressFormatter.geofenceAlertIn = true; break;
                }
            } else {
                AddressFormatter.geofenceAlertOut = false;
                AddressFormatter.geofenceAlertIn = false;
            }
            boolean useRange = prefs.getBoolean("range_alert", false);
            if (useRange) {																				    // Alarm.when
                // The default string "1" matches neither case, so with range alerts on and nothing
                // stored, both entering and leaving alert.
                int useRangeInt = PreferenceUtil.getIntPref(prefs, "rangeAlarmWhen", "1");
                switch (useRangeInt) {
                    case 3: AddressFormatter.rangeAlertOut = true;
                        AddressFormatter.rangeAlertIn = false; break;
                    case 2: AddressFormatter.rangeAlertOut = false;
                        AddressFormatter.rangeAlertIn = true; break;
                    default: AddressFormatter.rangeAlertOut = true;
                        AddressFormatter.rangeAlertIn = true; break;
                }
            } else {
                AddressFormatter.rangeAlertOut = false;
                AddressFormatter.rangeAlertIn = false;
            }
            boolean useGeofenceTone = prefs.getBoolean("geofenceAutoTone", false);
            // Integer.valueOf throws NumberFormatException when the stored string is not a number.
            int geofenceToneWhen = Integer.valueOf(
                    prefs.getString("geofenceAutoToneWhen", "1"));
            AddressFormatter.rangeAutoTone = prefs.getBoolean("rangeAutoTone", false);
            int rangeToneWhen = Integer.valueOf(prefs.getString("rangeAutoToneWhen","2"));

            // The range is stored as a string preference; when the "length" unit is 1 it is scaled
            // by 0.9144 and truncated, so a stored 50 becomes (int) 45.72 = 45, while unit 0 keeps
            // 50.
            int alertRange = PreferenceUtil.getIntPref(prefs, "range_number", "50");
            int alertRangeUnit = PreferenceUtil.getIntPref(prefs, "length", "0");
            AddressFormatter.alertRange = (alertRangeUnit == 1) ? (int) (alertRange * 0.9144) : alertRange;

            // One DogStatusPopup serves both as the toast view and as the popup window view in
            // triggerAlert.
            floatingInfoView = new DogStatusPopup(mapContext);
            toast = new Toast(mapContext);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setView(floatingInfoView);
            vibrator = (Vibrator) mapContext.getSystemService(Context.VIBRATOR_SERVICE);                // Vibrator
            // Any engine from an earlier pass is shut down before a new one is made, so only one
            // TextToSpeech instance is held.
            if (tts != null) tts.shutdown();
            // VoiceInitListener receives the engine's init result; speech calls made before that
            // are caught by playStickerSound.
            tts = new TextToSpeech(mapContext, new VoiceInitListener(this));                            // TextToSpeech
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // Same for the sound pool: the old pool is released before it is replaced, freeing its
            // loaded samples.
            if (soundPool != null) soundPool.release();
            // Alarm usage means alert melodies follow the alarm volume stream rather than media
            // volume.
            soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();

            // actionReceiver handles connection state, geofence alerts, popups, camera moves,
            // sensor data, fit-bounds and map data mode changes from the broadcasts listed here.
            final IntentFilter actionFilter = new IntentFilter();                                       // InitialActionFilter
            actionFilter.addAction("com.zenvera.btle.action.BT_CONNECTED");
            actionFilter.addAction("com.zenvera.btle.action.BT_CONNECTING");
            actionFilter.addAction("com.zenvera.btle.action.BT_DISCONNECTED");
            actionFilter.addAction("com.zenvera.btle.action.SEND_CHANGED_STATUS");                      // BleStatusChanged
            actionFilter.addAction("com.zenvera.btle.action.GEOFENCE_ALERT");
            ActionFilterUtils.addActions(actionFilter, "com.zenvera.btle.action.CLEAR_SCREEN",
                    "com.zenvera.btle.action.MOVE_CAMERA_TO_DOG", "com.zenvera.btle.action.ACCEL_SENSOR_CHANGED",
                    "com.zenvera.btle.action.POPUP_BLE_DISCONNECT");
            ActionFilterUtils.addActions(actionFilter, "com.zenvera.btle.action.POPUP_CLOSE",
                    "com.zenvera.btle.action.POPUP_NOT_PAIRED", "com.zenvera.btle.action.POPUP_BATTERY_LOW",
                    "com.zenvera.btle.action.POPUP_BATTERY_LOW");
            ActionFilterUtils.addActions(actionFilter, "com.zenvera.btle.action.CLICK_MAIN_NAVI_BUTTON",
                    "com.zenvera.btle.action.USE_FITBOUND", "com.zenvera.btle.action.FLIP_ANIMATION",
                    "com.zenvera.btle.action.GPS_DATA_LIMIT");
            actionFilter.addAction("com.zenvera.btle.action.USE_MAP_DATA_MODE");                       // Offline Mode
            // The same actionReceiver instance is registered on every pass through here. onDestroy()
            // unregisters it and swallows the error if it is not registered.
            mapContext.registerReceiver(actionReceiver, actionFilter);                                  // InitialActionFilter

            summaryLayout = (FrameLayout) rootViews.findViewById(R.id.fr_tool_summary);
            summaryLayout.setVisibility(View.GONE);
            summaryText = (TextView) rootViews.findViewById(R.id.tv_summary);                                   // Rular Summary

            stickerLayout = (FrameLayout) rootViews.findViewById(R.id.fr_sticker_new);         // Pin
            // KeyboardHideTouchListener is attached to the pin overlay, so touches on it go
            // through that listener.
            stickerLayout.setOnTouchListener(new KeyboardHideTouchListener(this));
            pinButton = (ImageButton) rootViews.findViewById(R.id.ib_sticker_pin);

            // The sticker buttons are built in code and given resource ids, because onClick
            // dispatches on view ids.
            gb_truckButton = new ImageButton(getActivity());                                         // Truck
            gb_truckButton.setId(R.id.truck);
            gb_truckButton.setImageResource(R.drawable.selector_truck);
            gb_truckButton.setBackgroundColor(Color.TRANSPARENT);
            gb_truckButton.setOnClickListener(this);

            gb_treeButton = new ImageButton(getActivity());                                           // Tree
            gb_treeButton.setId(R.id.tree);
            gb_treeButton.setImageResource(R.drawable.selector_tree);
            gb_treeButton.setBackgroundColor(Color.TRANSPARENT);
            gb_treeButton.setOnClickListener(this);

            gb_dogButton = new ImageButton(getActivity());                                            // Dog
            gb_dogButton.setId(R.id.dog);
            gb_dogButton.setImageResource(R.drawable.selector_dog);
            gb_dogButton.setBackgroundColor(Color.TRANSPARENT);
            gb_dogButton.setOnClickListener(this);

            gb_starButton = new ImageButton(getActivity());                                           // Star
            gb_starButton.setId(R.id.star);
            gb_starButton.setImageResource(R.drawable.selector_star);
            gb_starButton.setBackgroundColor(Color.TRANSPARENT);
            gb_starButton.setOnClickListener(this);

            gb_memoButton = new ImageButton(getActivity());                                           // Note
            gb_memoButton.setId(R.id.memo);
            gb_memoButton.setImageResource(R.drawable.selector_memo);
            gb_memoButton.setBackgroundColor(Color.TRANSPARENT);
            gb_memoButton.setOnClickListener(this);

            LayoutInflater mInflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The ruler and navigation buttons come from their own layouts, are inflated without a
            // parent and are wrapped in a RelativeLayout each, since each menu item takes a single
            // view.
            View ruler = mInflater.inflate(R.layout.layout_rular, null);
            Button rularButton = (Button) ruler.findViewById(R.id.ib_rular);
            rularButton.setOnClickListener(this);

            View navi = mInflater.inflate(R.layout.layout_navigation, null);
            Button naviButton = (Button) navi.findViewById(R.id.ib_navi);
            naviButton.setOnClickListener(this);

            // One shared wrap-content params object sizes all five sticker buttons.
            FrameLayout.LayoutParams subParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            gb_truckButton.setLayoutParams(subParam);
            gb_treeButton.setLayoutParams(subParam);
            gb_dogButton.setLayoutParams(subParam);
            gb_starButton.setLayoutParams(subParam);
            gb_memoButton.setLayoutParams(subParam);

            rularLayout = new RelativeLayout(getActivity());
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rularLayout.setLayoutParams(rlp);
            rularLayout.addView(ruler);

            navigationLayout = new RelativeLayout(getActivity());
            RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            navigationLayout.setLayoutParams(rlp2);
            navigationLayout.addView(navi);

            Resources r = getActivity().getResources();
            int subactionButtonSize = r.getDimensionPixelSize(R.dimen.sub_action_button_size);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    subactionButtonSize, subactionButtonSize, Gravity.TOP | Gravity.LEFT);

            final Context contexts = getActivityContext();
            ArrayList<FloatingActionMenu.Item> subActionItems = new ArrayList<FloatingActionMenu.Item>();
            int centerDistance = contexts.getResources().getDimensionPixelSize(R.dimen.action_menu_radius);
            DefaultAnimationHandler menuAnimator = new DefaultAnimationHandler();

            int dimen = getResources().getDimensionPixelSize(R.dimen.radius_large);
            // The five buttons appear along the sticker menu's arc in this order: truck, dog,
            // tree, star, memo.
            subActionItems.add(new FloatingActionMenu.Item(gb_truckButton, 0, 0));
            subActionItems.add(new FloatingActionMenu.Item(gb_dogButton, 0, 0));
            subActionItems.add(new FloatingActionMenu.Item(gb_treeButton, 0, 0));
            subActionItems.add(new FloatingActionMenu.Item(gb_starButton, 0, 0));
            subActionItems.add(new FloatingActionMenu.Item(gb_memoButton, 0, 0));
            // All three menus hang on pinButton. The sticker menu spreads five buttons over 180
            // to 360. The ruler and navigation menus each hold one item over 90 to 91, on
            // different radii.
            stickerMenu = new FloatingActionMenu(pinButton, 180, 360, dimen, subActionItems, menuAnimator, true, null);
            // MapFragmentCallback is told when the sticker menu opens or closes.
            stickerMenu.setStateChangeListener(new MapFragmentCallback(this));
            final Context c_rular = getActivityContext();
            ArrayList<FloatingActionMenu.Item> rularSubs = new ArrayList<FloatingActionMenu.Item>();
            int center1 = c_rular.getResources().getDimensionPixelSize(R.dimen.action_menu_radius);
            DefaultAnimationHandler menuA = new DefaultAnimationHandler();
            int r2 = getResources().getDimensionPixelSize(R.dimen.radius_largeq);
            rularSubs.add(new FloatingActionMenu.Item(rularLayout, 0, 0));
            rularMenu = new FloatingActionMenu(pinButton, 90, 91, r2, rularSubs, menuA, true, null);

            final Context c_navi = getActivityContext();
            ArrayList<FloatingActionMenu.Item> naviSubs = new ArrayList<FloatingActionMenu.Item>();
            int center3 = c_navi.getResources().getDimensionPixelSize(R.dimen.action_menu_radius);
            DefaultAnimationHandler menuAA = new DefaultAnimationHandler();
            int r3 = getResources().getDimensionPixelSize(R.dimen.radius_xxlarge);
            naviSubs.add(new FloatingActionMenu.Item(navigationLayout, 0, 0));
            navigationMenu = new FloatingActionMenu(pinButton, 90, 91, r3, naviSubs, menuAA, true, null);

            // Without a stored "hunter" value the info button is hidden and the not-registered
            // text is shown; with one, the button appears and the text reads disconnected.
            if(prefs.getString("hunter", null) == null) {
                bluetoothInfoButton.setVisibility(View.GONE);
                notRegisteredText.setText(requireContext().getString(R.string.not_register_bt_disconn));      // Disconnected
            } else {
                bluetoothInfoButton.setVisibility(View.VISIBLE);
                notRegisteredText.setText(requireContext().getString(R.string.popup_ble_disconnected2));      // Disconnected
            }

            // DisconnectClickListener handles taps on the bluetooth info button.
            bluetoothInfoButton.setOnClickListener(new DisconnectClickListener(this));

            locateButton = (ImageButton) rootViews.findViewById(R.id.ib_locate);                     // Location
            locateButton.setOnClickListener(this);
            ViewTreeObserver viewTreeObserver = locateButton.getViewTreeObserver();
            // LayoutListener runs once the locate button has been laid out.
            viewTreeObserver.addOnGlobalLayoutListener(new LayoutListener(this));

            scaleText = (TextView) rootViews.findViewById(R.id.tv_scale);                           // Scale
            scaleImage = (ImageView) rootViews.findViewById(R.id.iv_scale);

            bottomView = (ConstraintLayout) rootViews.findViewById(R.id.bottom_view);	        // BottomView
            // The bottom tab bar is shown only when "Cat_Phone" is on and MainActivity2.viewMode
            // is 1; in every other case it is hidden and the tab buttons get no listeners.
            boolean useCatPhone = prefs.getBoolean("Cat_Phone", false); 					// CatPhone
            if (useCatPhone) {
                MainActivity2 mainActivity = ((MainActivity2) getActivity());
                if (MainActivity2.viewMode == 1) {
                    bottomView.setVisibility(View.VISIBLE);
                    tabMapButton = (Button) rootViews.findViewById(R.id.tab_map);
                    tabCompButton = (Button) rootViews.findViewById(R.id.tab_comp);
                    tabRecallButton = (Button) rootViews.findViewById(R.id.tab_recall);

                    // The map tab starts selected because this screen is the map.
                    tabMapButton.setSelected(true);
                    tabMapButton.setOnClickListener(this);
                    tabCompButton.setOnClickListener(this);
                    tabRecallButton.setOnClickListener(this);
                } else {
                    bottomView.setVisibility(View.GONE);
                }
            } else {
                bottomView.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    /**
     * Returns 0 when either point is null. Otherwise it builds two Location objects and uses
     * Location.distanceTo, which gives metres on the WGS84 ellipsoid; two points 0.001 degrees of
     * latitude apart come out at roughly 111 m.
     */
    public double distanceBetween(LatLng dogPositions, LatLng myPosition) {
        double distanceM = 0;
        if (myPosition == null || dogPositions == null) {
        } else {
            Location dogLocation = new Location("dogLocation");
            Location myLocation = new Location("myLocation");
            dogLocation.setLatitude(dogPositions.latitude);
            dogLocation.setLongitude(dogPositions.longitude);
            myLocation.setLatitude(myPosition.latitude);
            myLocation.setLongitude(myPosition.longitude);
            distanceM = dogLocation.distanceTo(myLocation);
        }
        return distanceM;
    }
    /**
     * Only acts in ruler mode: hides the summary, removes every ruler marker and segment line from
     * the map, empties both lists and leaves ruler mode. totalDistance is reset when the next
     * ruler starts, not here.
     */
    public void clearRuler() {
        if(rulerMode) {
            summaryLayout.setVisibility(View.GONE);
            if(rulerMarkers != null && rulerMarkers.size() != 0) {
                for(Marker marker : rulerMarkers) {
                    marker.remove();
                }
                rulerMarkers.clear();
            }
            if(rulerLines != null && rulerLines.size() != 0) {
                for(Polyline polyline : rulerLines) {
                    polyline.remove();
                }
                rulerLines.clear();
            }

            rulerMode = false;
        }
    }

    /**
     * Works on the last entry of stickers, not on the ruler lists. When MainActivity2.hasLoaded
     * is set, that entry's count is decremented and the entry is dropped. The pending flag clears
     * either way.
     */
    public void undoLastRulerPoint() {
        summaryLayout.setVisibility(View.GONE);
        if(MainActivity2.hasLoaded) {
            if (stickers != null && stickers.size() != 0) {
                // The snippet (for example "sticker-truck") is what decrementStickerCount matches
                // to pick the counter.
                decrementStickerCount(stickers.get(stickers.size() - 1).marker.getSnippet());
                stickers.get(stickers.size() - 1).marker.remove();
                stickers.remove(stickers.size() - 1);
            }
        }
        stickerPending = false;
    }

    /**
     * Returns early until both the map and a location exist. With resetBearing, the target keeps
     * the current camera's value; otherwise it takes the last known position. Only the
     * non-animated path also zeroes the bearing.
     */
    public final void moveCameraToDevice(boolean animate, boolean resetBearing) {
        if(map == null || MainActivity2.lastLocation2 == null) {
            return;
        }
        // The builder starts from the current camera, so zoom is kept in every branch.
        CameraPosition position = map.getCameraPosition();
        CameraPosition.Builder builder = new CameraPosition.Builder(position);
        if (animate) {
            if (resetBearing) {
                builder.tilt(0.0F);
            } else {
                builder.tilt(0.0F);
                builder.target(MainActivity2.lastLocation2.position);                   // Now Location
            }
        } else {
            if (resetBearing) {
                builder.tilt(0.0F);
                builder.bearing(0.0F);
            } else {
                builder.tilt(0.0F);
                builder.target(MainActivity2.lastLocation2.position);					// Now Location
                builder.bearing(0.0F);
            }
        }
        position = builder.build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * Steps the shared selectedIndex through MainActivity2.dogList and wraps: with 3 entries,
     * index 2 goes back to 0. An index left past the end after the list shrank also wraps to 0.
     */
    public void moveToNextSticker() {
        if(MainActivity2.dogList == null || MainActivity2.dogList.size() == 0) { return; }
        try {
            // moveToNextFence advances the same selectedIndex over a different list, so mixing the
            // two continues from whatever position the other left.
            if (stickerManager.selectedIndex >= MainActivity2.dogList.size() - 1) {
                stickerManager.selectedIndex = 0;
            } else {
                stickerManager.selectedIndex += 1;
            }
            DogMarkerTracker trackerItem = MainActivity2.dogList.get(stickerManager.selectedIndex);
            // Unlike moveToNextFence this highlights the marker directly and sends no selection
            // broadcast.
            focusStickerById(trackerItem.dogId);
            try {
                if (trackerItem.currentLocation != null) {
                    LatLng currentPos = trackerItem.currentLocation.position;
                    if (currentPos != null) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(currentPos));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same wrap-around walk as moveToNextSticker, but over the adapter's items, sending the
     * selection broadcast instead of highlighting a marker.
     */
    public void moveToNextFence() {
        if(stickerManager.ecollarAdapter.items == null || stickerManager.ecollarAdapter.items.size() == 0) { return; }
        try {
            if (stickerManager.selectedIndex >= stickerManager.ecollarAdapter.items.size() - 1) {
                stickerManager.selectedIndex = 0;
            } else {
                stickerManager.selectedIndex += 1;
            }
            LinkedHashMap<Integer, DogMarkerTracker> items = stickerManager.ecollarAdapter.items;
            // LinkedHashMap keeps insertion order, so the key array's position matches
            // selectedIndex; for example index 1 picks the second device added.
            DogMarkerTracker trackerItem = items.get(items.keySet().toArray()[stickerManager.selectedIndex]);
            sendSelectBroadcast(trackerItem.dogId);
            try {
                if (trackerItem.currentLocation != null) {
                    LatLng currentPos = trackerItem.currentLocation.position;
                    if (currentPos != null) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(currentPos));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the overlay stopwatch view and stops its timers, then resets the bottom view's
     * margin: with "Cat_Phone" 220 px when the tab bar shows and 150 px when it does not,
     * otherwise the main_info_layout_bottom_margin dimension.
     */
    public void resetInfoViews() {
        if(overlayInfoView != null) {
            contentLayout.removeView(overlayInfoView);
            StopwatchView stopwatch = overlayInfoView;
            stopwatch.resetTimer();
            Timer timer = stopwatch.hideTimer;
            if (timer != null) {
                timer.cancel();
                stopwatch.hideTimer.purge();
                stopwatch.hideTimer = null;
            }
            overlayInfoView = null;
        }
        if(bottomInfoView != null) {
            boolean useCatPhone = prefs.getBoolean("Cat_Phone", false);
            if (useCatPhone) {
                if (bottomView.getVisibility() == View.VISIBLE) {
                    // The margin is changed on the view's existing params object.
                    ConstraintLayout.LayoutParams rlParams = (ConstraintLayout.LayoutParams) bottomInfoView.getLayoutParams();
                    rlParams.bottomMargin = 220;
                } else {
                    ConstraintLayout.LayoutParams rlParams = (ConstraintLayout.LayoutParams) bottomInfoView.getLayoutParams();
                    rlParams.bottomMargin = 150;
                }
            } else {
                ConstraintLayout.LayoutParams rlParams = (ConstraintLayout.LayoutParams) bottomInfoView.getLayoutParams();
                rlParams.bottomMargin = getActivity().getResources()
                        .getDimensionPixelSize(R.dimen.main_info_layout_bottom_margin);
            }

        }
    }
    /**
     * A locked map only records the position. In ruler mode the press adds a point; otherwise,
     * when the activity's hasLoaded flag is off and the camera is not in compass mode, it opens
     * the pin overlay or recentres.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        lastTouchLatLng = latLng;
        if (!this.mapLocked) {
            if (rulerMode) {
                try {
                    // A segment needs the start marker from the ruler button and is refused once
                    // 10 markers exist, so a ruler holds at most 9 segments.
                    if (rulerMarkers != null && rulerMarkers.size() != 0 && rulerMarkers.size() < 10) {
                        distanceLineOptions.color(Color.RED);
                        distanceLineOptions.clickable(false);
                        distanceLineOptions.width(10);
                        distanceLineOptions.geodesic(true);
                        // The shared options start each time with an empty point list, giving one
                        // two-point polyline from the last marker to the press.
                        distanceLineOptions.getPoints().clear();
                        LatLng lastMarkerPos = rulerMarkers.get(rulerMarkers.size() - 1).getPosition();
                        distanceLineOptions.getPoints().add(lastMarkerPos);
                        distanceLineOptions.getPoints().add(latLng);
                        // Running total, for example segments of 120 m and 80 m show 200 m on the
                        // newest marker, formatted in the unit picked by lengthUnit.
                        totalDistance += distanceBetween(lastMarkerPos, latLng);
                        String formatted = AppUtils.formatDistance(totalDistance, stickerManager.lengthUnit == 1);
                        BitmapDescriptor labelIcon = makeLabelIcon(getActivity(), R.drawable.sticker_distance_delete, formatted);
                        distanceMarkerOptions.title("distance_last");
                        distanceMarkerOptions.snippet(formatted);
                        distanceMarkerOptions.icon(labelIcon);
                        distanceMarkerOptions.position(latLng);
                        distanceMarkerOptions.draggable(false);
                        // Older markers are redrawn with the plain distance icon and titled
                        // "distance", so only the newest keeps the delete-style icon and the
                        // "distance_last" title.
                        for (Marker markerItem : rulerMarkers) {
                            // Each marker's snippet holds the formatted total at that point, which
                            // is reused as its label text.
                            markerItem.setIcon(makeLabelIcon(getActivity(), R.drawable.sticker_distance, markerItem.getSnippet()));
                            markerItem.setTitle("distance");
                        }
                        rulerLines.add(map.addPolyline(distanceLineOptions));
                        rulerMarkers.add(map.addMarker(distanceMarkerOptions));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (!MainActivity2.hasLoaded && cameraMode != 3 ) {
                // The first press animates to the point, raises stickerPending, shows the pin
                // overlay and opens the menus 100 ms later; presses while a pin is pending only
                // jump the camera there.
                if(!stickerPending) {
                    map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                    stickerPending = true;
                    stickerLayout.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showRularSummary(MapFragment.this, true);
                        }
                    }, 100);
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                }
            }
        }
    }

    /**
     * Closes the menus, drops a goal marker under the pin tip titled with the goal string and
     * carrying the looked-up address, then hands the point to openNavigation.
     */
    public final void startNavigation() {
        hideStickerMenus(true);
        MarkerOptions goalOptions = new MarkerOptions();
        goalOptions.title(getString(R.string.marker_goal));
        // The pin tip is the bottom-centre of pinButton. A 100×120 px button at (500, 800)
        // gives screen point (550, 920), which the map Projection turns into a LatLng. addSticker
        // and stickerInsertListener use the same point.
        LatLng goal = map.getProjection().fromScreenLocation(new Point((int) (pinButton.getX() + pinButton.getWidth() / 2),
                (int) (pinButton.getY() + pinButton.getHeight())));
        // The goal point's address, looked up for the device locale, becomes the marker snippet.
        String address = AddressFormatter.getAddress(getActivity(), getResources().getConfiguration().locale, goal.latitude, goal.longitude);
        goalOptions.position(goal);
        goalOptions.snippet(address);
        // Kept in goalMarker so the navigation button can remove it before placing the next one.
        goalMarker = map.addMarker(goalOptions);
        openNavigation(goal);
    }

    //Initalize The Map
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // The my-location layer needs the location permission to have been granted beforehand, or
        // this call throws SecurityException.
        googleMap.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // The dot now follows whatever this fragment pushes through activate's listener instead of
        // the map's own location provider.
        map.setLocationSource(this);

        // Location tracking in the activity starts 1500 ms later; errors such as a detached
        // fragment are swallowed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity2 mainActivity = (MainActivity2) getActivity();
                    mainActivity.initLocationTracking();
                } catch (Exception e) {  }
            }
        }, 1500);

        // The first camera layout follows the activity's current view mode.
        applyMapState(MainActivity2.viewMode);                                  // first map view model
        float maxZoom = map.getMaxZoomLevel();                                  // origin max zoom
        // The map's own maximum is truncated, so 21.0 becomes 21; applyMapType restores it for
        // built-in types.
        maxZoomLevel = (int) maxZoom;
        try {
            map.moveCamera(CameraUpdateFactory.zoomTo(defaultZoom));                    // Initial zoom
        } catch(Exception e) { e.printStackTrace(); }

        // Both need map set and run before mapReady is raised. onResume checks that flag before
        // re-applying the map type.
        reloadGeofences();                                                      // Geofence
        loadStickersFromDb();                                                   // Sticker

        mapReady = true;                                                                // Map is ready

        // The tile provider is seeded around the last known location, or at 0,0 when none exists
        // yet.
        if(MainActivity2.lastLocation2 != null) {
            LatLng currentPos = MainActivity2.lastLocation2.position;
            offlineTileCache = AppUtils.createTileInfo(getActivity(), !mapDataMode,
                currentPos.latitude, currentPos.longitude, defaultZoom);
        } else {
            offlineTileCache = AppUtils.createTileInfo(getActivity(), !mapDataMode,
                    0, 0, defaultZoom);
        }
        loadCustomTileOptions();

        // The shared offline tile options sit at zIndex -1 so tiles stay below the map's other
        // overlays, and fade-in is off.
        defaultTileOptions = new TileOverlayOptions();
        defaultTileOptions.tileProvider(offlineTileCache);
        defaultTileOptions.fadeIn(false);
        defaultTileOptions.zIndex(-1);

        try {
            // The stored type is applied now that both tile option objects exist; errors are
            // logged and the map keeps its default type.
            mapType = prefs.getInt("mapType", 0);
            applyMapType(mapType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Throws when no location is known yet, leaving the camera at the earlier zoom.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(MainActivity2.lastLocation2.position, defaultZoom)); // Current Position
        } catch (Exception e) { e.printStackTrace(); }

        // All other map listeners are set here, after the map, tiles and stickers are ready.
        map.setOnMapLoadedCallback(new MapLoadedListener(this));
        map.setOnMapLongClickListener(this);
        map.setOnCameraIdleListener(new ScaleBarListener(this));
        map.setOnMapClickListener(new MeasureClickListener(this));
        map.setInfoWindowAdapter(new MarkerInfoWindowAdapter(this));
        map.setOnInfoWindowClickListener(new MarkerClickListener2(this));
        map.setOnMarkerClickListener(new MarkerClickListener(this));
        map.setOnCameraMoveListener(new CameraMoveStartListener(this));
        map.setOnCameraMoveCanceledListener(new CameraMoveEndListener(this));

        // The scale bar is 150 dp by 24 dp with a 48 dp bottom margin, so at density 2 it is 300
        // by 48 px, 96 px above the bottom.
        float dp = getResources().getDisplayMetrics().density;
        // Draw Scale
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
            (int) (150 * dp), (int) (dp * 24));
        relativeParams.addRule(RelativeLayout.ALIGN_BOTTOM);
        relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeParams.setMargins(0, 0, 0, (int) (getResources().getDisplayMetrics().density * 48));
        scaleBarView = new ScaleBarView(getActivity(), map, map.getCameraPosition().zoom);
        scaleBarView.setLayoutParams(relativeParams);
    }

    /**
     * Refuses a type that already has 20 stickers and shows the limit dialog instead. Otherwise it
     * places the sticker under the pin tip, asks for a description by broadcast, adds an unsaved
     * holder and counts it. Types outside 1 to 5 have no limit and no counter.
     */
    public final void addSticker(int type, MarkerOptions stickerOptions, boolean editable) {
        pendingStickerType = 0;
        boolean limitReached = false;
        hideStickerMenus(true);

        switch (type) {
            case 1:
                if (truckStickerCount >= 20) {
                    limitReached = true;
                }
                break;

            case 2:
                if (treeStickerCount >= 20) {
                    limitReached = true;
                }
                break;

            case 3:
                if (dogStickerCount >= 20) {
                    limitReached = true;
                }
                break;

            case 4:
                if (starStickerCount >= 20) {
                    limitReached = true;
                }
                break;

            case 5:
                if (memoStickerCount >= 20) {
                    limitReached = true;
                }
                break;
        }
        stickerEditable = editable;                                                                // Editable
        if (!limitReached) {                                                                        // Add
            // The marker goes under the pin tip, computed the same way as in startNavigation.
            stickerOptions.position(
                    map.getProjection().fromScreenLocation(new Point((int) (pinButton.getX() + pinButton.getWidth() / 2),
                            (int) (pinButton.getY() + pinButton.getHeight())))
            );

            stickerPending = true;                                                    // Sticker Pending Flag
            // The receiver gets the sticker type with the request to show the keyboard for its
            // description.
            Intent showKeyboard = new Intent("com.zenvera.btle.action.SHOW_KEYBOARD");                 // Keyboard Action
            showKeyboard.putExtra("type", type);
            getActivity().sendBroadcast(showKeyboard);

            // Id -1 marks a holder with no table row yet; saveSticker inserts one when it sees -1.
            stickers.add(new MapMarkerHolder(-1, type, stickerOptions.getPosition(), map, stickerOptions));
            switch (type) {
                case 1:
                    truckStickerCount += 1;
                    break;

                case 2:
                    treeStickerCount += 1;
                    break;

                case 3:
                    dogStickerCount += 1;
                    break;

                case 4:
                    starStickerCount += 1;
                    break;

                case 5:
                    memoStickerCount += 1;
                    break;
            }
        } else {
            AppUtils.showDialogWithNegativeButton(
                getActivity(), R.string.dialog_sticker_max_title, R.string.dialog_sticker_max_content,
                R.string.dialog_ok );
        }
    }

    /**
     * Registered with the filter built in onCreateView and unregistered in onDestroy.
     */
    public final BroadcastReceiver actionReceiver = new AlertReceiver(this);           // actionReceiver

    public DialogInterface.OnClickListener alertDismissListener = new DismissOnClickListener();

    /**
     * Runs when the user chooses to move an existing sticker: the newest holder of
     * pendingStickerType is removed and replaced by one at the pin tip, its row gets the new
     * coordinates, and a selection on the old marker moves to the new one.
     */
    public DialogInterface.OnClickListener stickerInsertListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            hideStickerMenus(true);                                                                  // Sticker Menu Hide
            Projection projection = map.getProjection();
            int currentMarkerIndex = 0;                                                     // Sticker No. To Pick
            // Searches from the end, so the most recently added sticker of that type is moved. If
            // none matches, index 0 is used.
            for (int i = stickers.size() - 1; i >= 0; --i) {
                if (stickers.get(i).level == pendingStickerType) {
                    currentMarkerIndex = i;
                    break;
                }
            }
            int stickerId = stickers.get(currentMarkerIndex).id;                // StickerDBIndex To Update
            boolean isSelected = false;

            // Remembers whether the marker being replaced was selected, so the new marker can take
            // over the selection.
            if (stickerManager.selectedMarker != null && stickerManager.selectedMarker
                    .equals(stickers.get(currentMarkerIndex).marker)) {			                    // Marker On Target
                stickerManager.setSelectedMarker(null);                                                       // Unselect
                isSelected = true;
            }

            MarkerOptions ostickerOptions = stickers.get(currentMarkerIndex).options;        // MarkerOptions To Change
            String markerId = stickers.get(currentMarkerIndex).markerId;
            stickers.get(currentMarkerIndex).marker.remove();                        // Previous Sticker Marker Remove
            // The old holder leaves stickers before saveSticker adds the new one, so the list
            // never holds both.
            stickers.remove(currentMarkerIndex);                                                  // Previous Sticker Object Remove

            LatLng adjustedPoint = projection.fromScreenLocation(
                new Point((int) (pinButton.getX() + pinButton.getWidth() / 2),
                (int) (pinButton.getY() + pinButton.getHeight()))
            );
            ostickerOptions.position(adjustedPoint); 	                                // Updated LatLng
            // The title goes back to the holder's markerId before the new marker is made.
            ostickerOptions.title(markerId); 		                                            // StickerOptions Reset
            stickerPending = false;                                                      				// Sticker Pending Cancel

            ContentValues values = new ContentValues();                                          // Update LatLng DB
            values.put("latitude", adjustedPoint.latitude);
            values.put("longitude", adjustedPoint.longitude);
            // Only the coordinates of the row with this idx change.
            stickerDatabase.database.update("HUNTING_STICKER", values, "idx=?", new String[]{String.valueOf(stickerId)});

            // The holder keeps the row id, so saveSticker updates nothing in the table and only
            // adds it to the list.
            MapMarkerHolder mapStickerObject = new MapMarkerHolder(stickerId, pendingStickerType,                                     // New Sticker Marker
                    adjustedPoint, map, ostickerOptions);
            // pendingStickerType is still set during this call, so saveSticker skips its
            // marker.showInfoWindow() call. It is reset to 0 only afterwards.
            saveSticker(pendingStickerType, ostickerOptions, mapStickerObject);
            if (isSelected) {
                stickerManager.setSelectedMarker(mapStickerObject.marker);                                    // New Marker
            }
            pendingStickerType = 0;	                                                                     // Pending Flag Reset
        }
    };

    /**
     * Records the checkbox choice and, only when no "hunter" value is stored, opens the pairing
     * screen and closes the dialog if it is still showing.
     */
    public DialogInterface.OnClickListener hunterCheckListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            CheckBox chkBox = alertBuilder.checkBox;
            if (chkBox != null) {
                dontAskAgain = chkBox.isChecked();
                if (prefs.getString("hunter", null) == null) {
                    Intent intent = new Intent(requireActivity(), PairingActivity2.class);
                    intent.putExtra("activity", "main");
                    startActivity(intent);
                    AlertDialog shownDialog = alertDialog;
                    if (shownDialog != null && shownDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                }
            }
        }
    };

    /**
     * Records the checkbox choice, closes the dialog and opens the pairing screen; CLEAR_TOP with
     * SINGLE_TOP reuses a pairing screen already at the top of the task instead of stacking
     * another.
     */
    public DialogInterface.OnClickListener pairingListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                CheckBox chkBox = alertBuilder.checkBox;
                if (chkBox != null) {
                    dontAskAgain = chkBox.isChecked();
                }

                dialog.dismiss();

                Intent intent2 = new Intent(getActivity(), PairingActivity2.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent2.putExtra("activity", "main");
                startActivity(intent2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Message 1 slides the bottom tab bar out when visible, in otherwise
    public Handler bottomViewHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                if (bottomView.getVisibility() == View.VISIBLE) {
                    // Hiding slides the bar down by its own height while fading it; the end
                    // callback hides it and restores alpha and translation, so the next show
                    // starts from a normal state.
                    bottomView.animate().translationY(bottomView.getHeight()).alpha(0.0F)
                            .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            bottomView.setVisibility(View.GONE);
                            bottomView.setAlpha(1.0F);
                            bottomView.setTranslationY(0.0F);
                            // Info view margins depend on whether the bar is visible, so they are
                            // recomputed after each change.
                            updateInfoLayouts();
                        }
                    });
                } else {
                    bottomView.setVisibility(View.VISIBLE);
                    bottomView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up));
                    updateInfoLayouts();
                }
            }
        }
    };

    /**
     * Hides the given marker's info window when the dialog is cancelled.
     */
    public static class MarkerCancelListener implements DialogInterface.OnCancelListener {
        public final Marker marker;

        public MarkerCancelListener(Marker marker) {
            this.marker = marker;
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            this.marker.hideInfoWindow();
        }
    }

    /**
     * Hides the given marker's info window when a dialog button is pressed.
     */
    public static class MarkerDismissListener implements DialogInterface.OnClickListener {
        public final Marker marker;

        public MarkerDismissListener(Marker marker) {
            this.marker = marker;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            this.marker.hideInfoWindow();
        }
    }

    /**
     * Private constructor, so only this class creates it; alertDismissListener holds the one
     * instance.
     */
    public static class DismissOnClickListener implements DialogInterface.OnClickListener {
        private DismissOnClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            try {
                dialogInterface.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders a TextView with the given background and label into a bitmap for a marker icon.
     */
    public BitmapDescriptor makeLabelIcon(Context applicationContext, int layoutID, String labelText) {
        FrameLayout layout = new FrameLayout(applicationContext);
        TextView label = new TextView(getActivity());

        label.setBackgroundResource(layoutID);
        label.setText(labelText);
        label.setTextSize(10);
        label.setGravity(Gravity.CENTER);
        layout.addView(label);

        DisplayMetrics dm = applicationContext.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // Raw pixel counts passed as measure specs carry the UNSPECIFIED mode, so the label takes
        // its natural size: for example "Start" on its background measures to its own text and
        // drawable size, not to the 1080 px screen width.
        layout.measure(width, height);
        layout.layout(0, 0, width, height);
        layout.buildDrawingCache();

        // The bitmap matches the measured size, so the icon is exactly as large as the label.
        Bitmap bitmap = Bitmap.createBitmap(layout.getMeasuredWidth(), layout.getMeasuredHeight(),
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layout.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Tears down in this order: queued fence titles, the sensor, TTS, the sound pool, the root view's parent link,
     * the receiver, and the info views. Steps that may throw are wrapped separately so one failure
     * does not skip the rest.
     */
    @Override
    public void onDestroy() {
        pendingFenceTitles.clear();																		// Fence
        SensorController.stop();
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (soundPool != null) soundPool.release();
        try {
            if (rootView != null) {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) parent.removeView(rootView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (actionReceiver != null) getActivity().unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bottomInfoView != null) {																	// Info Popup(Bottom)
            bottomInfoView.cancelTimers();
        }
        if (overlayInfoView != null) {																	// Info Popup(Overlay)
            StopwatchView stopwatch = overlayInfoView;
            stopwatch.resetTimer();
            Timer timer = stopwatch.hideTimer;
            if (timer != null) {
                timer.cancel();
                stopwatch.hideTimer.purge();
                stopwatch.hideTimer = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Offers inserting another sticker (MarkerDialogListener) or moving the existing one
     * (stickerInsertListener). Callers set pendingStickerType first, and the move path reads it.
     */
    public final void confirmStickerMove(MarkerOptions stickerOptions, int type) {
        AppUtils.showDialogWithPositiveNegativeIds(
            getActivity(), R.string.sticker_dialog_title, R.string.sticker_move_message,
            R.string.sticker_insert, R.string.sticker_move,
            new MarkerDialogListener(this, type, stickerOptions),
            stickerInsertListener);
    }

    /**
     * Picks the counter by substring of the marker snippet, testing truck, tree, star, dog and
     * memo in that order so the first match wins; a string matching none leaves every counter
     * unchanged.
     */
    public final void decrementStickerCount(String id) {
        if (id.contains("truck")) {
            truckStickerCount--;
        } else if (id.contains("tree")) {
            treeStickerCount--;
        } else if (id.contains("star")) {
            starStickerCount--;
        } else if (id.contains("dog")) {
            dogStickerCount--;
        } else if (id.contains("memo")) {
            memoStickerCount--;
        }
    }
    /**
     * Inserts a table row only for a new holder (id -1), stores the row id SQLiteDatabase.insert
     * returns (-1 if the insert fails), adds the holder to stickers when not already present, and
     * opens its info window only when no sticker type is pending.
     */
    public final void saveSticker(int stickerType, MarkerOptions stickerOptions,
                             MapMarkerHolder stickerObject) {
        if(stickerObject.id == -1) {
            LatLng position = stickerOptions.getPosition();
            ContentValues values = new ContentValues();                       // Insert into DataBase
            // The row stores the position, the type, the holder's markerId as description and the
            // current date-time, with hid fixed at 0.
            values.put("hid", 0);
            values.put("latitude", position.latitude);
            values.put("longitude", position.longitude);
            values.put("stickerType", stickerType);
            values.put("description", stickerObject.markerId);
            values.put("regdate", AppUtils.getCurrentDateTime());
            stickerObject.id = (int) stickerDatabase.database.insert("HUNTING_STICKER", null, values);
        }
        if(!stickers.contains(stickerObject)) {
            stickers.add(stickerObject);
        }
        if(pendingStickerType == 0) {
            stickerObject.marker.showInfoWindow();
        }
    }

    @Override
    public void onPause() {
        // Tracking is reset and queued fence titles are dropped when the fragment leaves the
        // foreground.
        super.onPause();
        cameraTracking = true;
        resumed = false;
        pendingFenceTitles.clear();
    }

    /**
     * Returns early when the menus were never built (Play services missing). Otherwise it closes
     * each open menu with the given flag and hides the ruler summary.
     */
    public final void hideStickerMenus(boolean andMakeResets) {
        if (stickerMenu == null) {
            return;
        }
        if(stickerMenu.isOpen()) {
            stickerMenu.close(andMakeResets);
        }
        if(rularMenu.isOpen()) {
            rularMenu.close(andMakeResets);
        }
        if(navigationMenu.isOpen()) {
            navigationMenu.close(andMakeResets);
        }
        summaryLayout.setVisibility(View.GONE);
    }

    /**
     * Without a known location it only asks the activity to start location tracking. With one it
     * jumps, without animation, to that location at 60 degrees tilt, using the bearing stored on
     * lastLocation.
     */
    public final void tiltCamera() {
        CameraPosition position = map.getCameraPosition();
        if (MainActivity2.lastLocation2 == null) {
            try {
                MainActivity2 mainActivity = (MainActivity2) getActivity();
                mainActivity.initLocationTracking();
            } catch (Exception e) { }
        } else {
            CameraPosition.Builder builder = new CameraPosition.Builder(position);
            builder.tilt(60f);
            builder.target(MainActivity2.lastLocation2.position);								// Now Location
            builder.bearing(lastLocation.getBearing());				  			// Same bearing as current
            position = builder.build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        }
    }

    /**
     * Rebuilds the layout params of the bottom and overlay info views. The bottom view's margin
     * depends on "Cat_Phone", the tab bar and the overlay; the overlay is scaled by 1.1 from its
     * left edge and placed at 220 px or 150 px.
     */
    public void updateInfoLayouts() {
        if (bottomInfoView != null) {																	// Bottom
            int height = getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.main_info_layout_height);
            ConstraintLayout.LayoutParams rlParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
            rlParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            rlParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            rlParams.leftMargin = getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.main_info_layout_left_margin);
            boolean useCatPhone = prefs.getBoolean("Cat_Phone", false); // CatPhone
            // With "Cat_Phone" and the overlay present, the bottom view sits above the overlay:
            // for a 200 px height it is 450 px with the tab bar and 380 px without. Without the
            // overlay it is 220 or 150 px. Without "Cat_Phone" the new params keep a bottom margin
            // of 0.
            if (useCatPhone) {
                if (overlayInfoView != null) {                                   // BottomMargin(Cat phone)
                    if (bottomView.getVisibility() == View.VISIBLE) {
                        height = height + 250;
                        rlParams.bottomMargin = height;
                    } else {
                        height = height + 180;
                        rlParams.bottomMargin = height;
                    }
                } else {
                    if (bottomView.getVisibility() == View.VISIBLE) {
                        rlParams.bottomMargin = 220;
                    } else {
                        rlParams.bottomMargin = 150;
                    }
                }
            }
            bottomInfoView.setLayoutParams(rlParams);
            contentLayout.updateViewLayout(bottomInfoView, rlParams);
        }
        if (overlayInfoView != null) {                                               // Overlay
            int height = getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.main_info_layout_height);
            int bottomMargin = getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.main_info_layout_bottom_margin);
            ConstraintLayout.LayoutParams rlParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
            rlParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            rlParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            rlParams.leftMargin = getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.main_info_layout_left_margin);
            rlParams.bottomMargin = bottomMargin;
            overlayInfoView.setLayoutParams(rlParams);
            overlayInfoView.setPivotX(0.0f);
            overlayInfoView.setScaleX(1.1f);
            overlayInfoView.setScaleY(1.1f);
            // These values replace the dimension margin set above before updateViewLayout applies
            // the params.
            if (bottomView.getVisibility() == View.VISIBLE) {
                rlParams.bottomMargin = 220;
            } else {
                rlParams.bottomMargin = 150;
            }
            if (bottomInfoView != null) {                                        // Bottom
                boolean useCatPhone = prefs.getBoolean("Cat_Phone", false); // CatPhone
                if (useCatPhone) {
                    if (bottomView.getVisibility() == View.VISIBLE) {
                        ConstraintLayout.LayoutParams editParams = (ConstraintLayout.LayoutParams) bottomInfoView.getLayoutParams();
                        // Pushes the bottom view above the overlay and tab bar, for example 40 +
                        // 200 + 150 = 390 px.
                        editParams.bottomMargin = bottomMargin + height + 150;  // Cat phone - Tab Bar
                    } else {
                        ConstraintLayout.LayoutParams editParams = (ConstraintLayout.LayoutParams) bottomInfoView.getLayoutParams();
                        editParams.bottomMargin = bottomMargin + height + 80;
                    }
                } else {                                                 // ReSet
                    ConstraintLayout.LayoutParams editParams = (ConstraintLayout.LayoutParams) bottomInfoView.getLayoutParams();
                    editParams.bottomMargin = getActivity().getResources()
                            .getDimensionPixelSize(R.dimen.main_info_layout_vertical_interval) + (bottomMargin + height);
                }
            }
            contentLayout.updateViewLayout(overlayInfoView, rlParams);
        }
    }
    /**
     * Switches to mode 2 with animation and without resetting the bearing.
     */
    public void setCameraToDevice() {
        setCameraMode(2, true, false);                             // Change Mode
    }
    /**
     * Leaving the foreground also sets cameraTracking back to true.
     */
    public void setResumed(boolean isResumed) {
        if(!isResumed) {
            cameraTracking = true;
        }
        resumed = isResumed;
    }
    /**
     * Before the map is ready offlineTileCache is null, so only the flag flips and onMapReady
     * seeds the provider from it later.
     */
    public void toggleMapData() {
        mapDataMode = !mapDataMode;
        if(offlineTileCache == null) { return; } 			                                        // Map ready.
        if (mapDataMode) {                                                                          // Online
            offlineTileCache.offline = false;
        } else {                                                                                    // Offline
            offlineTileCache.offline = true;
        }
    }
    /**
     * With show true, mode 1 devices are always shown, mode 3 devices are shown unless paused, and
     * everything else, including paused mode 3 devices, is hidden. With show false, every
     * non-paused device is shown and paused ones are left as they are, except the selected device,
     * which is hidden when paused.
     */
    public void setStickerVisibility(boolean show) {
        if(show) {
            try {
                for(int dogId : stickerManager.devices.keySet()) {
                    DogMarkerTracker device = stickerManager.devices.get(dogId);
                    int displayMode = device.markerMode;
                    if(displayMode == 3 && !device.isPaused) {
                        if(device.mainMarker != null) {
                            device.mainMarker.setVisible(true);
                        }
                        if(device.trail != null) {
                            device.trail.setVisible(true);
                        }
                    } else if(displayMode == 1) {
                        if(device.mainMarker != null) {
                            device.mainMarker.setVisible(true);
                        }
                        if(device.trail != null) {
                            device.trail.setVisible(true);
                        }
                    } else {
                        if(device.mainMarker != null) {
                            device.mainMarker.setVisible(false);
                        }
                        if(device.trail != null) {
                            device.trail.setVisible(false);
                        }
                    }
                }
            } catch(Exception e) { e.printStackTrace(); }
        } else {
            try {
                for(int dogId : stickerManager.devices.keySet()) {
                    DogMarkerTracker device = stickerManager.devices.get(dogId);
                    if (!device.isPaused) {
                        if (device.mainMarker != null) {
                            device.mainMarker.setVisible(true);
                        }
                        if (device.trail != null) {
                            device.trail.setVisible(true);
                        }
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
            try {
                if (stickerManager.selectedDevice != null) {
                    if (!stickerManager.selectedDevice.isPaused) {
                        if (stickerManager.selectedDevice.mainMarker != null) {
                            stickerManager.selectedDevice.mainMarker.setVisible(true);
                        }
                        if (stickerManager.selectedDevice.trail != null) {
                            stickerManager.selectedDevice.trail.setVisible(true);
                        }
                    } else {
                        if (stickerManager.selectedDevice.mainMarker != null) {
                            stickerManager.selectedDevice.mainMarker.setVisible(false);
                        }
                        if (stickerManager.selectedDevice.trail != null) {
                            stickerManager.selectedDevice.trail.setVisible(false);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pending shows the pin overlay, opens the menus 100 ms later and raises stickerPending;
     * otherwise it closes the menus and clears both pin flags.
     */
    public void setPinMode(boolean pending) {
        if(pending) {
            pinPlacing = true;
            stickerLayout.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRularSummary(MapFragment.this, false);
                }
            }, 100);
            stickerPending = true;
        } else {
            pinPlacing = false;
            hideStickerMenus(true);
            stickerPending = false;
        }
    }

    @Override
    public void onResume() {
        // Nothing is restored unless the activity allows animation and onStart has marked the
        // fragment resumed; super.onResume always runs last.
        if (((MainActivity2) getActivity()).animateEnabled && resumed) {
            // Same mode fallback as the map touch handler: 2 goes to 1, and 3 or 5 go to free mode
            // 4.
            if (cameraMode == 2) {
                setCameraMode(1, true, false);
            } else if (cameraMode == 3 || cameraMode == 5) {
                if (!cameraTracking) {
                    cameraTracking = true;
                }
                setCameraMode(4, true, false);
            }
            if (SensorController.running) {
                startCompass();
            }
            // A custom map request without image bytes yet asks the map for a snapshot.
            if (customMapPending && pendingImageData == null) {
                GoogleMap googleMap = map;
                if (googleMap != null) {
                    googleMap.snapshot(new SnapshotReadyListener(this));
                }
            }
            if (map != null) {
                reloadGeofences();
                // Preferences may have changed while away, so the map type, custom tile file and
                // data mode are reloaded and the old custom overlay is removed before applyMapType
                // adds a new one.
                if (mapReady) {
                    mapType = prefs.getInt("mapType", 0);
                    loadCustomTileOptions();
                    mapDataMode = prefs.getBoolean("mapdata", true);
                    if (customTileOverlay != null) {
                        customTileOverlay.remove();
                    }
                    applyMapType(mapType);
                    applyMapState(1);
                    if (pendingFenceTitles.size() > 0) {
                        if (MainActivity2.viewMode != 1) {
                            ((MainActivity2) getActivity()).showMainPanel();
                        }
                        // The queued alerts are replayed as in the foreground: the overlay blinks,
                        // the camera is fitted to the alerting dogs, then startLocating runs for
                        // each. The queue is emptied afterwards so each alert is handled once.
                        BaseApplication.instance.showOverlay();
                        try {
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            for (int dogId : pendingFenceTitles.keySet()) {
                                // A device id not in devices throws here, which skips the camera
                                // fit but still lets startLocating run for every entry below.
                                Marker dogMarker = stickerManager.devices.get(dogId).mainMarker;
                                if (dogMarker != null) {
                                    builder.include(dogMarker.getPosition());
                                }
                            }
                            LatLngBounds bounds = builder.build();
                            int paddingPx = AppUtils.dpToPx(getActivity(), 80);
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, paddingPx));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        for (int dogId : pendingFenceTitles.keySet()) {
                            stickerManager.startLocating(dogId, pendingFenceTitles.get(dogId));
                        }
                        pendingFenceTitles.clear();
                    }
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        // Each device with trail points gets a PolylineDrawTask posted to its own handler; the
        // flag clears only when a controller exists.
        if (pendingRefresh) {
            TrackingController controller = stickerManager;
            if (controller != null) {
                if (controller.selectedDevice != null || controller.devices != null) {
                    Iterator<Integer> iterator = controller.devices.keySet().iterator();
                    while (iterator.hasNext()) {
                        try {
                            DogMarkerTracker device = controller.devices.get(iterator.next());
                            if (device != null && device.trailPoints.size() != 0) {
                                GoogleMap googleMap = map;
                                device.mainHandler.post(new PolylineDrawTask(device, googleMap));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                pendingRefresh = false;
            }
        }
        resumed = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        // The compass sensor stops whenever the fragment is no longer visible, so startCompass
        // must run again on return.
        SensorController.stop();
        resumed = false;
        super.onStop();
    }

    /**
     * Publishes the code as BaseApplication's statusCode and configures the map. Codes 0 to 2 and
     * unknown codes use built-in types at the map's own maximum zoom. Codes 3 to 7 hide the
     * built-in tiles, cap zoom at 18.9 and add a tile overlay, but only once a location is known.
     */
    public final void applyMapType(int mapType) {
        BaseApplication.instance.statusCode = mapType;
        switch (mapType) {
            case 0:                                 // Google Mode
                if (customTileOverlay != null) {
                    customTileOverlay.remove();
                }
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);                             // Set
                map.setMaxZoomPreference(maxZoomLevel);
                break;
            case 1:
                if (customTileOverlay != null) {
                    customTileOverlay.remove();
                }
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                map.setMaxZoomPreference(maxZoomLevel);
                break;
            case 2:
                if (customTileOverlay != null) {
                    customTileOverlay.remove();
                }
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                map.setMaxZoomPreference(maxZoomLevel);
                break;
            case 3:
                if (customTileOverlay != null) {
                    customTileOverlay.clearTileCache();
                }
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.setMaxZoomPreference(18.9F);
                if (MainActivity2.lastLocation2 != null) {
                    // Codes 3, 5, 6 and 7 share the offline tile options; only the cache folder
                    // set below differs.
                    customTileOverlay = map.addTileOverlay(defaultTileOptions);
                    customTileOverlay.clearTileCache();
                }
                // The cache folder is set on the provider even when no overlay was added because
                // no location is known yet.
                offlineTileCache.setCacheDir(getActivity().getFilesDir() + "/map/outdoors/");
                break;

            case 4:
                if (customTileOverlay != null) {
                    customTileOverlay.clearTileCache();
                }
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.setMaxZoomPreference(18.9F);
                if (MainActivity2.lastLocation2 != null) {
                    // Only a provider built from the "Custom_map_pref" file gets an overlay;
                    // without one the map shows no base tiles.
                    if (customTileOptions.getTileProvider() != null) {
                        customTileOverlay = map.addTileOverlay(customTileOptions);
                        customTileOverlay.clearTileCache();
                    }
                }
                break;
            case 5:
                if (customTileOverlay != null) {
                    customTileOverlay.clearTileCache();
                }
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.setMaxZoomPreference(18.9F);
                if (MainActivity2.lastLocation2 != null) {
                    customTileOverlay = map.addTileOverlay(defaultTileOptions);
                    customTileOverlay.clearTileCache();
                }
                offlineTileCache.setCacheDir(getActivity().getFilesDir() + "/map/gs_normal/");
                break;
            case 6:
                if (customTileOverlay != null) {
                    customTileOverlay.clearTileCache();
                }
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.setMaxZoomPreference(18.9F);
                if (MainActivity2.lastLocation2 != null) {
                    customTileOverlay = map.addTileOverlay(defaultTileOptions);
                    customTileOverlay.clearTileCache();
                }
                offlineTileCache.setCacheDir(getActivity().getFilesDir() + "/map/gs_salellite/");
                break;
            case 7:
                if (customTileOverlay != null) {
                    customTileOverlay.clearTileCache();
                }
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.setMaxZoomPreference(18.9F);
                if (MainActivity2.lastLocation2 != null) {
                    customTileOverlay = map.addTileOverlay(defaultTileOptions);
                    customTileOverlay.clearTileCache();
                }
                offlineTileCache.setCacheDir(getActivity().getFilesDir() + "/map/gs_terrin/");
                break;
            default:
                if (customTileOverlay != null) {
                    customTileOverlay.remove();
                }
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.setMaxZoomPreference(maxZoomLevel);
        }
    }

    // Smooths the compass heading and, when it changes, rotates the camera and the location bearing
    public void startCompass() {
        // The arguments 3 and 2 are passed to SensorController as they stand; the listener below
        // gets each orientation reading.
        SensorController.start(getActivity(), 3, 2, new SensorListener() {
            @Override
            public void onOrientationChanged(SensorEvent2 sE) {
                float[] orient = sE.orientation;
                boolean headingChanged = false;
                // The azimuth in radians is turned into degrees in [0, 360): for example -π/2
                // gives -90 + 360 = 270.
                float azimuthDegree = (float) ((Math.toDegrees(orient[0]) + 360.0) % 360.0);

                // The first reading seeds every sample with the same heading and returns without
                // moving anything.
                if (firstHeading) {                                                                     // Reset
                    currentHeading = azimuthDegree;
                    previousHeading = azimuthDegree;
                    headingSample2 = azimuthDegree;
                    headingSample1 = azimuthDegree;
                    firstHeading = false;
                    return;
                }
                currentHeading = azimuthDegree;
                long now = new Date().getTime();

                // A gap longer than 0.25 s is clamped to 0.25 s, and lastHeadingTime is set 250 ms
                // before now, so a long pause weighs the same as a 0.25 s one.
                float currentTimeDelta = (now - lastHeadingTime) / 1000.0F;
                if(currentTimeDelta > 0.25f) {
                    lastHeadingTime = now - Math.round(250.0F);
                    currentTimeDelta = 0.25f;
                }

                // The gap between the two previous accepted readings, clamped to 0.25 s in the
                // next line as well.
                float previousTimeDelta = (lastHeadingTime - previousHeadingTime) / 1000.0F;
                // With both gaps at 0.1 s, filterFactor = 0.5 / 0.1 / 0.1 = 50 and rateFactor = 5
                // / 0.1 = 50.
                float filterFactor = 0.5F / currentTimeDelta / (previousTimeDelta > 0.25F ? 0.25F : previousTimeDelta);

                float rateFactor = 5.0F / currentTimeDelta;

                // The two products below reduce to sin(current − previous) × 1000 by the
                // angle-difference identity: from 90 to 100 degrees that is sin 10° × 1000 ≈
                // 173.6.
                double currentDirectionX = Math.sin(Math.toRadians(currentHeading));
                double crossTerm = Math.cos(Math.toRadians(previousHeading)) * currentDirectionX;
                double previousDirectionX = Math.sin(Math.toRadians(previousHeading));
                float directionDifference = (float) (crossTerm
                        - Math.cos(Math.toRadians(currentHeading)) * previousDirectionX) * 1000.0F;

                // A weighted blend of the previous heading, its linear continuation (2 × previous
                // − older) and the turn term. With previous and older both at 90, factors of 50
                // and a turn term of 173.6: (4500 + 4500 + 173.6) / 100 ≈ 91.7.
                float rateDifference = (previousHeading * rateFactor
                        + (2.0F * previousHeading - headingSample1) * filterFactor + directionDifference)
                        / (filterFactor + rateFactor);

                // A zero gap makes both factors infinite and the result NaN; that reading is
                // dropped and the filter state stays as it was.
                if(!Float.isNaN(rateDifference)) {
                    headingSample1 = previousHeading;
                    previousHeading = rateDifference;
                    previousHeadingTime = lastHeadingTime;
                    lastHeadingTime = now;

                    // Only a move of 0.1 degree or more from the last reported heading counts as a
                    // change, so tiny jitter does not move the camera.
                    if(!(Math.abs(headingSample2 - rateDifference) < 0.1f)) {
                        headingSample2 = previousHeading;
                        headingChanged = true;
                    }
                }
                if(headingChanged) {
                    // In compass mode, where tracking is off, each change re-centres and tilts the
                    // camera onto the current location.
                    if(!cameraTracking)
                        tiltCamera();
                    float bearing = compassBearing = previousHeading;
                    Location lastlocation = lastLocation;
                    if(locationListener != null && lastlocation != null) {
                        lastLocation = lastlocation;
                        // Writing the heading into the shared location and pushing it to the map
                        // rotates the location dot.
                        lastlocation.setBearing(bearing);
                        locationListener.onLocationChanged(lastlocation);
                    }
                }
            }
        });
    }

    /**
     * When the maps app named by google_map_package is installed, a navigation link such as
     * "google.navigation:q=37.5,127.0" opens turn-by-turn directions in that app. Otherwise a
     * dialog offers cancel or download, where download opens its store page.
     */
    public final void openNavigation(LatLng latLng) {
        Context context = getActivity();
        if (context.getPackageManager()
                .getLaunchIntentForPackage(context.getString(R.string.google_map_package)) != null) {
            Uri uri = Uri.parse(new StringBuilder("google.navigation:q=").append(latLng.latitude).append(",")
                    .append(latLng.longitude).toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(getString(R.string.google_map_package));
            startActivity(intent);
        } else {
            AppUtils.showDialogWithPositiveNegativeIds(getActivity(), R.string.alert,
                    R.string.google_maps_not_exist_msg, R.string.cancel,
                    R.string.download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(new StringBuilder("market://details?id=")
                            .append(getString(R.string.google_map_package)).toString()));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app on this device handles market: links.
                    }
                }
            });
        }
    }

    /**
     * Runs only while the activity allows animation. Every device's marker is redrawn with only
     * dogId selected; with "Cat_Phone" on, picking the already selected device switches the
     * activity list to "ME", while another refreshes its device card.
     */
    public void focusStickerById(int dogId) {
        if (((MainActivity2) getActivity()).animateEnabled) {
            for (int key : stickerManager.devices.keySet()) {
                DogMarkerTracker item = stickerManager.devices.get(key);
                if (dogId != key) {
                    item.setSelected(false);
                    item.refreshMarkerView();
                } else {
                    item.setSelected(true);
                    item.refreshMarkerView();
                }
            }
            boolean useCatPhone = prefs.getBoolean("Cat_Phone", false); // CatPhone
            if (useCatPhone && stickerManager.devices.get(dogId) != null) {
                if (stickerManager.devices.get(dogId).dogId == stickerManager.selectedDevice.dogId) {
                    ((MainActivity2) getActivity()).setListMode("ME");
                } else {
                    ((MainActivity2) getActivity()).dialogShown = false;
                    ((MainActivity2) getActivity()).refreshDeviceCard();
                }
            }
        }
    }
    /**
     * Removes all sticker markers and counters, then rebuilds them from every HUNTING_STICKER row.
     * A previously selected sticker is found again by exact position and reselected.
     */
    public final void loadStickersFromDb() {
        LatLng selectedMarkerKey = null;
        if (stickerManager.selectedMarker != null)
            selectedMarkerKey = stickerManager.selectedMarker.getPosition();    // Previous Selected Sticker.
        else
            selectedMarkerKey = null;
        for (int i = 0; i < stickers.size(); i++) {
            MapMarkerHolder sticker = stickers.get(i);
            if (sticker.marker != null) {
                sticker.marker.setVisible(false);
                sticker.marker.remove();
                sticker.marker = null;
            }
        }
        stickers.clear();
        memoStickerCount = 0;
        starStickerCount = 0;
        treeStickerCount = 0;
        dogStickerCount = 0;
        truckStickerCount = 0;
        try {
            MarkerOptions options;

            Cursor cursor = stickerDatabase.database.rawQuery("SELECT idx, description, latitude, longitude, "
                + "regdate, stickerType FROM HUNTING_STICKER", null);
            while (cursor.moveToNext()) {
                int recordId = cursor.getInt(cursor.getColumnIndex("idx"));
                int sType = cursor.getInt(cursor.getColumnIndex("stickerType"));
                String des = cursor.getString(cursor.getColumnIndex("description"));
                LatLng latLng = new LatLng(
                    cursor.getDouble(cursor.getColumnIndex("latitude")),
                    cursor.getDouble(cursor.getColumnIndex("longitude")));
                options = new MarkerOptions();
                options.position(latLng);
                // Types 1 to 5 each get their fixed snippet, icon and counter; a row of another
                // type still gets a marker, with the default icon and no title, and is not
                // counted.
                switch (sType) {
                    case 1: {
                        options.title(des);
                        options.snippet("sticker-truck");
                        options.icon(BitmapDescriptorFactory.fromBitmap(stickerManager.runIcon));
                        truckStickerCount = truckStickerCount + 1;
                        break;
                    }
                    case 2: {
                        options.title(des);
                        options.snippet("sticker-tree");
                        options.icon(BitmapDescriptorFactory.fromBitmap(stickerManager.pointIcon));
                        treeStickerCount = treeStickerCount + 1;
                        break;
                    }
                    case 3: {
                        dogStickerCount = dogStickerCount + 1;
                        options.title(des);
                        options.snippet("sticker-dog");
                        options.icon(BitmapDescriptorFactory.fromBitmap(stickerManager.barkIcon));
                        break;
                    }
                    case 4: {
                        starStickerCount = starStickerCount + 1;
                        options.title(des);
                        options.snippet("sticker-star");
                        options.icon(BitmapDescriptorFactory.fromBitmap(stickerManager.treedIcon));
                        break;
                    }
                    case 5: {
                        options.title(des);
                        options.snippet("sticker-memo");
                        options.icon(BitmapDescriptorFactory.fromBitmap(stickerManager.runIconSelected));
                        memoStickerCount = memoStickerCount + 1;
                        break;
                    }
                }
                MapMarkerHolder sobj = new MapMarkerHolder(recordId, sType,
                        options.getPosition(), map, options);
                stickers.add(sobj);
                // LatLng equality is exact, so only a sticker at the very same coordinates takes
                // back the selection.
                if (selectedMarkerKey != null && selectedMarkerKey.equals(sobj.position)) {
                    stickerManager.setSelectedMarker(sobj.marker);                     // Sticker Marker
                }
                if (sType == 1) {
                    truckStickerMarker = sobj.marker;
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always builds fresh custom tile options; a tile provider is attached only when
     * "Custom_map_pref" holds a path and CustomTileProvider accepts the file, which applyMapType
     * checks before adding the custom overlay.
     */
    public final void loadCustomTileOptions() {
        customMapPath = prefs != null
            ? prefs.getString("Custom_map_pref", null) : null;
        customTileOptions = new TileOverlayOptions();											// Custom Map
        customTileOptions.fadeIn(false);
        customTileOptions.zIndex(-1);
        if(customMapPath != null) {
            File mapFile = new File(customMapPath);
            try {
                CustomTileProvider ctp = new CustomTileProvider(mapFile);
                customTileOptions.tileProvider(ctp);								// Current Custom Map
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The map hands over its listener here once setLocationSource(this) is active; startCompass
     * pushes positions through it.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        locationListener = onLocationChangedListener;
    }

    /**
     * Cleared when the map stops using this source, which stops startCompass from pushing
     * locations.
     */
    @Override
    public void deactivate() {
        locationListener = null;
    }

    /**
     * Clears the geofence manager and every fence marker and polygon, redraws the selected
     * device's fence circle, then rebuilds each fence from preferences: "fence_cnt" fences with
     * titles split on "/", each with "fence_<title>_size" vertices.
     */
    public void reloadGeofences() {
        if(geofenceManager != null) {
            geofenceManager.clear();
        }
        if(stickerManager.selectedDevice !=null) {
            stickerManager.selectedDevice.updateFenceCircle(map);
        }
        for (ArrayList<Marker> fenceMarkers : fenceMarkerGroups) {                                // Clean previous Fence Markers
            for (Marker fenceMarker : fenceMarkers) {
                fenceMarker.setVisible(false);
                fenceMarker.remove();
            }
            fenceMarkers.clear();
        }
        fenceMarkerGroups.clear();
        for (Polygon fencePolygon : fencePolygons) {
            fencePolygon.remove();
        }
        fencePolygons.clear();
        BitmapDescriptor vertexIcon =
            BitmapDescriptorFactory.fromResource(R.drawable.geofence_marker);
        fenceCount = prefs.getInt("fence_cnt", 0);                                    // Number of Fences
        String tempStr = prefs.getString("fence_titles", "");
        // An empty "fence_titles" still splits into one empty title; it is never read while
        // fence_cnt is 0.
        List<String> fenceTitles = Arrays.asList(tempStr.split("/"));
        if (fenceCount != 0) {                                                                      // If Fence exists
            try {
                for (int i = 0; i < fenceCount; i++) {                                                // Draw all Fence
                    PolygonOptions pOptions = new PolygonOptions();
                    pOptions.strokeColor(getActivity()                            // PolyLine Line
                            .getColor(R.color.geofence_right));
                    pOptions.fillColor(getActivity().getColor(                        // PolyLine Background Fill
                            R.color.geofence_right_fill));
                    int totalPointNumber = prefs.getInt("fence_" + fenceTitles.get(i) + "_size", 0);
                    ArrayList<Marker> fenceMarkers = new ArrayList<Marker>();
                    ArrayList<LatLng> rect = new ArrayList<LatLng>();
                    for (int j = 0; j < totalPointNumber; j++) {                                // Draw all points of each Fence
                        // Each coordinate is stored as the raw long bits of a double under
                        // "fence_<title>_lat_<j>" and "_lon_<j>"; a missing key gives 0. For
                        // titles "A/B", fence A reads fence_A_size, fence_A_lat_0 and so on.
                        LatLng ltlo = new LatLng(prefs.contains("fence_"                        // Geofence Latitude
                                + fenceTitles.get(i) + "_lat_" + j) ?
                                Double.longBitsToDouble(prefs.getLong("fence_"
                                        + fenceTitles.get(i) + "_lat_" + j, 0)) : 0, prefs.contains("fence_"
                                + fenceTitles.get(i) + "_lon_" + j) ? Double.longBitsToDouble(
                                prefs.getLong("fence_" + fenceTitles.get(i) + "_lon_" + j, 0)) : 0
                        );
                        MarkerOptions vertexOptions = new MarkerOptions();
                        vertexOptions.icon(vertexIcon);
                        vertexOptions.position(ltlo);
                        Marker marker = map.addMarker(vertexOptions);
                        fenceMarkers.add(marker);
                        rect.add(ltlo);
                        pOptions.getPoints().add(ltlo);
                    }
                    // The title marker sits at the average of the fence's vertices.
                    LatLng polygonCenter = AppUtils.averageLocation(pOptions.getPoints());
                    // Draw fence title
                    LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View mView = mInflater.inflate(R.layout.fence_title, null);
                    TextView txtTitle = (TextView) mView.findViewById(R.id.tv_fence_title);
                    txtTitle.setText(fenceTitles.get(i));
                    MarkerOptions mOptions = new MarkerOptions();
                    mOptions.position(polygonCenter);
                    mOptions.icon(BitmapDescriptorFactory.fromBitmap(AppUtils.viewToBitmap(getActivity(), mView)));
                    Marker mMarker = map.addMarker(mOptions);
                    mMarker.setTag(fenceTitles.get(i));

                    // The geofence manager's four lists are appended together, so index i refers
                    // to the same fence in each.
                    geofenceManager.fenceMarkers.add(fenceMarkers);
                    geofenceManager.fencePoints.add(rect);
                    geofenceManager.polygonOptionsList.add(pOptions);
                    geofenceManager.titleMarkers.add(mMarker);
                    fenceMarkerGroups.add(fenceMarkers);
                    Polygon polygon = map.addPolygon(pOptions);
                    polygon.setClickable(false);
                    fencePolygons.add(polygon);
                }
                // Set only after every fence is drawn; a failure part way, such as an index past
                // the titles list, keeps the fences drawn so far and leaves this flag unchanged.
                AddressFormatter.geofenceEnabled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Sticker buttons add the first sticker of a type directly and ask to insert or move once
        // one exists; memo always adds and is editable.
        switch (view.getId()) {
            case R.id.dog: {
                MarkerOptions options = new MarkerOptions();
                options.title(getString(R.string.sticker_dog));
                options.snippet("sticker-dog");
                options.icon(BitmapDescriptorFactory.fromBitmap(stickerManager.barkIcon));
                if (dogStickerCount == 0) {
                    addSticker(3, options, false);
                    break;
                }
                pendingStickerType = 3;
                confirmStickerMove(options, 3);
                break;
            }
            case R.id.ib_locate: {
                // The locate button cycles 1 → 2 → 3 → 2, with the step from 3 not animated; free
                // mode 4 goes to 5 and 5 to 3, and any other value goes to 2.
                switch (cameraMode) {
                    case 1:
                        setCameraMode(2, true, false);
                        break;
                    case 2:
                        setCameraMode(3, true, false);
                        break;
                    case 3:
                        setCameraMode(2, false, false);
                        break;
                    case 4:
                        setCameraMode(5, true, false);
                        break;
                    case 5:
                        setCameraMode(3, true, false);
                        break;
                    default:
                        setCameraMode(2, true, false);
                        break;
                }
                break;
            }
            case R.id.ib_navi: {
                // A stored "dontsee" flag skips the confirmation, and the dialog can set it when
                // its checkbox is ticked.
                if (prefs.getBoolean("dontsee", false)) {
                    try {
                        if (goalMarker != null) {
                            goalMarker.remove();
                            goalMarker = null;
                        }
                        startNavigation();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                View checkboxView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.dialog_checkbox_view, null);
                final CheckBox dontSeeBox = (CheckBox) checkboxView.findViewById(R.id.cb_dontsee);
                AppUtils.showDialogWithCustomView(getActivity(), checkboxView, R.string.alert,
                        R.string.google_map_move_agree, R.string.cancel, R.string.agree,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (dontSeeBox.isChecked()) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("dontsee", true);
                            editor.commit();
                        }
                        try {
                            if (goalMarker != null) {
                                goalMarker.remove();
                                goalMarker = null;
                            }
                            startNavigation();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            }
            case R.id.ib_rular:
            case R.id.rular:
                try {
                    // Starting a ruler resets the total and marks the start at the last long-press
                    // position.
                    hideStickerMenus(true);
                    totalDistance = 0.0;
                    rulerMode = true;
                    BitmapDescriptor startIcon = makeLabelIcon(getActivity(), R.drawable.sticker_distance_delete, "Start");
                    distanceMarkerOptions.title("distance_last");
                    distanceMarkerOptions.snippet("start");
                    distanceMarkerOptions.icon(startIcon);
                    distanceMarkerOptions.position(lastTouchLatLng);
                    distanceMarkerOptions.draggable(false);
                    rulerMarkers.add(map.addMarker(distanceMarkerOptions));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.memo: {
                MarkerOptions options = new MarkerOptions();
                options.title(getString(R.string.sticker_note));
                options.snippet("sticker-memo");
                options.icon(BitmapDescriptorFactory.fromBitmap(stickerManager.runIconSelected));
                addSticker(5, options, true);
                break;
            }
            case R.id.star: {
                MarkerOptions options = new MarkerOptions();
                options.title(getString(R.string.sticker_star));
                options.snippet("sticker-star");
                options.icon(BitmapDescriptorFactory.fromBitmap(stickerManager.treedIcon));
                if (starStickerCount == 0) {
                    addSticker(4, options, false);
                    break;
                }
                pendingStickerType = 4;
                confirmStickerMove(options, 4);
                break;
            }
            case R.id.tab_comp:
                // The compass tab acts only with "Cat_Phone" on and animation allowed, and hides
                // the tab bar before the activity switches mode.
                if (prefs.getBoolean("Cat_Phone", false) && ((MainActivity2) getActivity()).animateEnabled) {
                    bottomView.setVisibility(View.GONE);
                    ((MainActivity2) getActivity()).showCompassMode();
                }
                break;
            case R.id.tab_recall:
                // The recall tab also needs MainActivity2.catMode other than 1; it makes the bar
                // invisible rather than gone.
                if (MainActivity2.catMode != 1 && prefs.getBoolean("Cat_Phone", false)
                        && ((MainActivity2) getActivity()).animateEnabled) {
                    bottomView.setVisibility(View.INVISIBLE);
                    ((MainActivity2) getActivity()).showRecallMode();
                }
                break;
            case R.id.tree: {
                MarkerOptions options = new MarkerOptions();
                options.title(getString(R.string.sticker_tree));
                options.snippet("sticker-tree");
                options.icon(BitmapDescriptorFactory.fromBitmap(stickerManager.pointIcon));
                if (treeStickerCount == 0) {
                    addSticker(2, options, false);
                    break;
                }
                pendingStickerType = 2;
                confirmStickerMove(options, 2);
                break;
            }
            case R.id.truck: {
                MarkerOptions options = new MarkerOptions();
                options.title(getString(R.string.sticker_truck));
                options.snippet("sticker-truck");
                options.icon(BitmapDescriptorFactory.fromBitmap(stickerManager.runIcon));
                if (truckStickerCount == 0) {
                    addSticker(1, options, false);
                    break;
                }
                pendingStickerType = 1;
                confirmStickerMove(options, 1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sends message 1, which the handler reads to slide the tab bar in or out on its looper.
     */
    public void toggleBottomView() {
        Message message = bottomViewHandler.obtainMessage(1);
        bottomViewHandler.sendMessage(message);
    }
}
