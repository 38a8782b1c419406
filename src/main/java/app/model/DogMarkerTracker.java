package app.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.BaseApplication;
import com.zenvera.gspathfinder.activity.GeofenceActivity;
import com.zenvera.gspathfinder.activity.MainActivity2;
import com.zenvera.gspathfinder.customview.StrokeTextView;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import app.db.DogDatabase;
import app.dialog.AppUtils;

import app.map2.AddressFormatter;
import app.map2.TrackingController;
import app.map.TrackingFragment;
import app.ui.KeyguardBaseActivity;

/**
 * Fields are public. SaveRecordTask reads dogId, currentLocation and the record statistics on a
 * background thread, so the values it saves are the ones present when it runs, not when it was
 * started.
 */
public class DogMarkerTracker {
    public SharedPreferences preferences;
    /**
     * Last point a mode 1 tracker recorded in appendPoint when called with a capacity of 0. A new
     * point enters trailPoints only once it lies far enough from here, and that point then becomes
     * the new anchor.
     */
    public LatLng anchorPoint;
    /**
     * Seconds since currentLocation.timestamp, recomputed by periodicTask on each run;
     * resetTracking and clearAll set it back to 0.
     */
    public int elapsedSeconds;
    /**
     * Snippet given to the main marker by uiHandler each time a blink makes it visible again.
     */
    public String snippet;
    /**
     * Status flags written by updateMarkerView for modes 3 to 12 and read by selectView and
     * fillMarkerView; isOffline is also set by periodicTask when rangeIndex reaches 0.
     */
    public boolean isOffline;
    public boolean isStale;
    public boolean isBatteryEmpty;
    /**
     * Position of the previous accepted fix; null means there is none yet. distanceFrom returns 0
     * for null, so the first leg adds nothing, and checkGeofence returns early without it.
     */
    public LatLng lastLatLng;
    /**
     * Task that uiHandler cancels and clears once blinking ends or the main marker no longer
     * exists.
     */
    public TimerTask blinkTask;
    /**
     * Marker on the map passed to the drawing methods; secondaryMarker mirrors it on
     * GeofenceActivity.googleMap while AddressFormatter.geofenceOpened is set.
     */
    public Marker mainMarker = null;
    public Marker secondaryMarker = null;
    /**
     * Range circle around the device, created, resized, moved and removed by updateFenceCircle.
     */
    public Circle fenceCircle = null;
    /**
     * Options reused for every addMarker call. updateInfoMarker writes icon, snippet, title and
     * position into it first, and uiHandler reads its snippet back when blinking stops. The two
     * long constructors replace it with a fresh instance at their end.
     */
    public MarkerOptions markerOptions = new MarkerOptions();
    /**
     * Polyline of trailPoints on the main map; secondTrail is its copy on the geofence map.
     * predictedPath is only updated by onLocationUpdate when it already exists, as a straight line
     * to settings.selectedMarker.
     */
    public Polyline trail = null;
    public Polyline secondTrail = null;
    public Polyline predictedPath = null;
    /**
     * Recent points drawn as the trail, trimmed by appendPoint and refreshTrail. refreshTrail
     * casts it to List, so it has to stay a LinkedList or another List implementation.
     */
    public Queue<LatLng> trailPoints = new LinkedList<>();
    /**
     * Every point accepted by addPoint, with no trimming; clearAll empties it.
     */
    public ArrayList<LatLng> pathPoints = new ArrayList<>();
    /**
     * Passed with bearing to AppUtils.formatTimeOfDay to build the snippet in updateMarker; the
     * long constructors set it from their argument.
     */
    public int sequence = 0;
    public int historyLimit = 30;
    /**
     * Sample interval set by setSampleRate to 2, 6, 10, 30 or 120. It divides the trail period in
     * refreshTrail and appendPoint, selects the delay table in getRetryDelay and the step table in
     * adjustStatusLevel. setSampleRate never stores 0, which keeps those divisions defined.
     */
    public int sampleRate = 2;
    /**
     * Count of fixes since resetTracking. updateMarkerView shows the empty-battery state only
     * while it is non-zero, and the second long constructor copies it from the tracker already
     * registered for the same dogId. clearAll leaves it as it is.
     */
    public int moveCount = 0;
    public int updateCount = 0;
    public int stillCount = 0;
    /**
     * Set by setSegmentMode to 0 or 2.
     */
    public int segmentMode = 0;
    public int movingCount = 0;
    public int filterCount = 0;
    public boolean isTracking = false;
    /**
     * While set, a tracker other than mode 1 keeps its markers and trails hidden;
     * updateInfoMarker, updateMarker, updateMarkerIcon, refreshTrail, redrawTrail, checkGeofence
     * and checkCircleFence all check it.
     */
    public boolean isPaused = false;
    /**
     * Set by setSelected. applySelectionStyle draws the thick outline and select mark from it in
     * viewMode 1, and updateInfoMarker opens or closes the info window from it.
     */
    public boolean isSelected = false;
    /**
     * Read only by applySelectionStyle, where it keeps the selected look in viewMode 3.
     */
    public boolean wasSelected = false;
    /**
     * Results of the last polygon test in checkGeofence for the previous and current position;
     * after the loop they hold the values of the last polygon tested.
     */
    public boolean wasInsideFence = true;
    public boolean isInsideFence = true;
    /**
     * Results of the last circle test in checkCircleFence; a difference between them triggers an
     * in or out alert.
     */
    public boolean wasInCircle = true;
    public boolean isInCircle = true;
    public boolean isMapReady = false;
    /** Rescue mode is on for this collar. */
    public boolean rescue = false;
    public boolean initialized = false;
    public boolean alertFlag = false;
    public boolean levelChanged = false;
    public boolean directionFlag = false;
    public boolean batteryAlerted = false;
    /**
     * Timestamp of the first fix after a reset; onLocationUpdate fills it only while it is 0.
     */
    public long startTime = 0L;
    /**
     * Sum and maximum of speeds over all fixes, reset by clearTrail. sumSpeed and maxSpeedAlt
     * below hold the same measures counted only while MainActivity2.compassModeCode is 0 and go
     * into the saved record.
     */
    public double totalSpeed = 0.0;
    public double maxSpeed = 0.0;
    /**
     * -1 until a bearing is computed. updateLocation and initLocation store a whole-degree value
     * from bearingBetween, onLocationUpdate sets it to 0, and updateMarker passes it to
     * AppUtils.formatTimeOfDay.
     */
    public double bearing = -1.0;
    /**
     * Distance, as returned by AppUtils.distanceBetween, from the reference position (the argument
     * of updateLocation, or MainActivity2.lastLocation2) to this device. drawPath overwrites it
     * with a path length and onLocationUpdate sets it to 0.
     */
    public double segmentDistance = 0.0;
    /**
     * segmentDistance as it was before the latest updateLocation; checkCircleFence compares both
     * values with AddressFormatter.alertRange to detect a crossing.
     */
    public double previousDistance = -1.0;
    /**
     * Distance from the previous fix to the latest one; totalLegDistance sums it and
     * totalDistanceText shows the sum in the marker snippet.
     */
    public double legDistance = -1.0;
    public double totalLegDistance = 0.0;
    /**
     * segmentDistance formatted by AppUtils.formatDistance in the unit chosen by
     * settings.lengthUnit; shown on the marker and sent with circle-out alerts.
     */
    public String distanceText = "";
    public String totalDistanceText = "";
    public String label = "";
    /**
     * Record statistics counted only while MainActivity2.compassModeCode is 0. SaveRecordTask
     * saves samples, totalDistance, sumSpeed divided by samples as the average, and maxSpeedAlt.
     * clearTrail keeps them; clearAll and resetTracking zero them.
     */
    public int samples = 0;
    public double totalDistance = 0.0;
    public double sumSpeed = 0.0;
    public double maxSpeedAlt = 0.0;
    /**
     * Blink counter checked by uiHandler; at 20 or more the blinking stops and the counter returns
     * to 0.
     */
    public int retryCount = 0;
    public Timer timer = new Timer();
    /**
     * Whether the main marker's info window was open just before updateInfoMarker last changed the
     * marker. It decides whether the window is reopened for a selected marker and whether
     * uiHandler closes it when blinking stops.
     */
    public boolean infoShown = false;
    public Integer lastStatus = 0;
    /**
     * Set in the first long constructor when currentLocation.command is 106, and passed to
     * AppUtils.getTileCode when findFlag selects the marker mode.
     */
    public boolean isMasterFlag = false;
    /** Marked for the compass's view-all display. */
    public boolean checked = false;
    public int fixCount = 0;
    public int fixCountAlt = 0;
    public double lastLat = 0.0;
    public double lastLng = 0.0;
    public int pointCount = 0;
    /** E-collar test: commands sent / nick replies received. */
    public int toneCount = 0;
    public int nickCount = 0;
    /** Reception test: samples expected so far. */
    public int sampleTotal = 0;
    public int pointCountAlt = 0;
    public boolean hasFixed = false;
    /** Set while an ID (channel/slot) change sent to the handheld awaits its answer. */
    public boolean slotChangePending = false;
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    // Blinks the main marker until the counter reaches its limit
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Without a main marker there is nothing to blink, so blinkTask is cancelled and
            // cleared as well.
            if (mainMarker == null) {
                if (blinkTask != null) {
                    blinkTask.cancel();
                    blinkTask = null;
                }
                return;
            }
            // At the limit the marker is left visible with the snippet from markerOptions instead
            // of the blink snippet, and its info window is closed unless infoShown says it was
            // open.
            if (retryCount >= 20) {
                retryCount = 0;
                mainMarker.setSnippet(markerOptions.getSnippet());
                mainMarker.setVisible(true);
                if (!infoShown) {
                    mainMarker.hideInfoWindow();
                }
                if (blinkTask != null) {
                    blinkTask.cancel();
                    blinkTask = null;
                }
            } else {
                // Each message below the limit flips visibility; on the visible half the title and
                // snippet are set and the info window opened, so two messages make one blink.
                if (mainMarker.isVisible()) {
                    mainMarker.setVisible(false);
                } else {
                    mainMarker.setVisible(true);
                    mainMarker.setTitle(label);
                    mainMarker.setSnippet(snippet);
                    mainMarker.showInfoWindow();
                }
            }
        }
    };
    public boolean sendStatus = false;
    /** Set by the handheld's alarm-on (103) / alarm-off (104) packets. */
    public boolean alarmOn = false;
    public String inLabel = "In";
    public int lastMode = 0;
    /**
     * Calls onRefresh, which is empty in this class.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            onRefresh();
        }
    };
    public int deviceIndex;
    public Context context;
    /**
     * Shared TrackingController: units, time limit, device map, list adapters and the selected
     * device all come from it, so most methods need it non-null.
     */
    public TrackingController settings;
    /**
     * AddressFormatter instance whose polygonOptionsList and titleMarkers checkGeofence reads with
     * the same index.
     */
    public AddressFormatter fenceConfig;
    /**
     * Latest state of this device. onLocationUpdate copies position, altitude, speed, bearing and
     * timestamp into the existing object, while initLocation and resetTracking replace the object.
     */
    public TrackPoint currentLocation;
    /**
     * Main-looper handlers created only by the two long constructors; appendPoint posts its
     * drawing through mainHandler and delayHandler runs periodicTask.
     */
    public Handler mainHandler;
    public Handler delayHandler;
    public Handler retryHandler;
    public Handler updateHandler;
    public int dogId;
    public int trackingType;
    public PairKey stats;
    public int typeIndex;
    /**
     * Style taken from TrackingController.deviceColors; its color tints the marker background and
     * every trail polyline, so it must be set before drawing.
     */
    public StyleConfig markerType;
    /**
     * Kind of marker, 1 to 12, which decides the layouts, the status handling in updateMarkerView,
     * the icons and which alerts run.
     */
    public int markerMode;
    /**
     * Trail period taken from settings.timeLimit: 0 gives 60, 1 gives 120, 2 gives 300, 3 gives
     * 600, 5 gives 3600 and anything else 0. The constructors, refreshTrail and onLocationUpdate
     * each recompute it.
     */
    public int periodSeconds;
    /**
     * Small marker layout. bigMarkerView is the larger layout that selectView returns when the
     * device reports something other than mode 0 with valid 0; for modes 1 and 2 both hold the
     * same layout.
     */
    public View markerView;
    public View bigMarkerView;
    /**
     * Info window layout chosen by mode in the long constructors: one for mode 1, one for mode 2
     * and the dog layout for every other mode.
     */
    public int infoLayoutRes;
    /**
     * Status countdown run on delayHandler; the constructors do not post it for mode 1.
     */
    public Runnable periodicTask;

    /**
     * Builds a bare tracker with context, settings, fenceConfig and an empty currentLocation;
     * handlers, views and markerType stay null, so callers must set those before any drawing
     * method runs.
     */
    public DogMarkerTracker(Context context) {
        this.context = context;
        this.settings = TrackingController.getInstance(context);
        this.fenceConfig = AddressFormatter.getInstance(context);
        currentLocation = new TrackPoint();
    }

    /**
     * Moves currentLocation.rangeIndex one step toward 0 per call. For intervals 30 and 120, 30 or
     * 31 become 0 and 1 to 29 become 30. For other intervals, 30 or 31 become 0, 25 to 29 become
     * 30, 18 to 24 become 25 and 1 to 17 become 18. Zero and values above 31 are left alone.
     * Example at interval 10: 12 becomes 18, then 25, 30 and 0 over four calls.
     */
    public static void adjustStatusLevel(DogMarkerTracker tracker, int intervalSeconds) {
        if (intervalSeconds == 30 || intervalSeconds == 120) {
            if (tracker.currentLocation.rangeIndex >= 30 && tracker.currentLocation.rangeIndex <= 31) {
                tracker.currentLocation.rangeIndex = 0;
            } else if (tracker.currentLocation.rangeIndex > 0 && tracker.currentLocation.rangeIndex <= 29) {
                tracker.currentLocation.rangeIndex = 30;
            }
        } else if (tracker.currentLocation.rangeIndex >= 30 && tracker.currentLocation.rangeIndex <= 31) {
            tracker.currentLocation.rangeIndex = 0;
        } else if (tracker.currentLocation.rangeIndex >= 25 && tracker.currentLocation.rangeIndex <= 29) {
            tracker.currentLocation.rangeIndex = 30;
        } else if (tracker.currentLocation.rangeIndex >= 18 && tracker.currentLocation.rangeIndex <= 24) {
            tracker.currentLocation.rangeIndex = 25;
        } else if (tracker.currentLocation.rangeIndex > 0 && tracker.currentLocation.rangeIndex <= 17) {
            tracker.currentLocation.rangeIndex = 18;
        }
    }

    /**
     * Distance from location to point.position, or 0 when location is null, so onLocationUpdate
     * adds nothing for the first fix after a reset.
     */
    public final double distanceFrom(LatLng location, TrackPoint point) {
        if (location != null) {
            return AppUtils.distanceBetween(point.position, location);
        }
        return 0.0;
    }

    public int getHistoryLimit() {
        return historyLimit;
    }

    public boolean isBatteryEmpty() {
        return isBatteryEmpty;
    }

    public boolean isStale() {
        return isStale;
    }

    public boolean isOffline() {
        return isOffline;
    }

    /**
     * Starts a new statistics run without touching map objects or trailPoints. It also sets the
     * static TrackingController.defaultUnit to 1, which appendPoint divides by for every tracker
     * when called with a capacity of 0. currentLocation is replaced by a new TrackPoint that
     * carries over position and command, so the device stays placed and keeps its battery value.
     * moveCount returns to 0, so the empty-battery image waits for the next fix.
     */
    public void resetTracking() {
        this.legDistance = 0.0;
        this.moveCount = 0;
        TrackingController.defaultUnit = 1;
        this.pointCount = 0;
        this.initialized = false;
        this.totalSpeed = 0.0;
        this.maxSpeed = 0.0;
        this.updateCount = 0;
        this.elapsedSeconds = 0;
        this.startTime = 0L;
        this.bearing = -1.0;
        this.samples = 0;
        this.totalDistance = 0.0;
        this.sumSpeed = 0.0;
        this.maxSpeedAlt = 0.0;
        this.lastLatLng = null;
        LatLng currentPosition = this.currentLocation.position;
        int currentBattery = this.currentLocation.command;
        this.currentLocation = new TrackPoint();
        this.currentLocation.position = currentPosition;
        this.currentLocation.command = currentBattery;
        this.currentLocation.valid = this.currentLocation.valid;
    }

    // Ray casting test; an empty polygon counts as containing every point
    public final boolean isPointInPolygon(double lat, double lng, List<LatLng> polygon) {
        // Vertex i is paired with i + 1, and the last vertex wraps back to 0, so the polygon need
        // not repeat its first point. Edge ends are shifted by 360 where needed so they lie within
        // 180 of the point and of each other, so that an edge crossing the 180 meridian does not
        // span the whole map. For example, 179.5 becomes -180.5, next to -179.5.
        LatLng point = new LatLng(lat, lng);
        // An empty or null polygon returns true for both positions in checkGeofence, so it never
        // registers a crossing.
        if (polygon == null || polygon.size() == 0) {
            return true;
        }
        boolean isInside = false;
        int nPointCount = polygon.size();
        // j runs one ahead of i and wraps to 0, pairing each vertex with the next.
        int j = 0;
        for (int i = 0; i < nPointCount; i++) {
            LatLng pointA = polygon.get(i);
            j++;
            if (j >= nPointCount) {
                j = 0;
            }
            LatLng pointB = polygon.get(j);
            boolean intersectCount = false;
            double dPx = point.longitude;
            double dPy = point.latitude;
            double aX = pointA.longitude;
            double aY = pointA.latitude;
            double bX = pointB.longitude;
            double bY = pointB.latitude;
            // Swapping puts the lower-latitude end in A, so the range test and slope comparison
            // below can rely on aY not exceeding bY.
            if (aY > bY) {
                double swapX = bX;
                bX = aX;
                aX = swapX;
                double swapY = aY;
                aY = bY;
                bY = swapY;
            }
            if (aX - dPx > 180.0) {
                aX -= 360.0;
            } else if (aX - dPx < -180.0) {
                aX += 360.0;
            }
            if (bX - aX > 180.0) {
                bX -= 360.0;
            } else if (bX - aX < -180.0) {
                bX += 360.0;
            }
            // A point level with a vertex is moved up by 1e-8 so that vertex is counted for only
            // one of its two edges; otherwise a ray through a vertex could be counted twice and
            // flip the result.
            if (dPy == aY || dPy == bY) {
                dPy += 1.0E-8;
            }
            // The ray runs east from the point. Edges wholly above, below or west of it cannot be
            // crossed, and an edge wholly east of it is crossed.
            if (!(dPy > bY || dPy < aY || dPx > Math.max(aX, bX))) {
                if (dPx < Math.min(aX, bX)) {
                    intersectCount = true;
                } else {
                    // Inside the edge's longitude span the edge counts when the slope from A to
                    // the point is at least the slope of the edge, meaning the point lies west of
                    // it; Float.MAX_VALUE stands for a vertical line. Example with (lng, lat):
                    // edge A=(0,0), B=(2,2) has slope 1, point (0.5,1) gives slope 2, so it
                    // counts.
                    double aSlope = Float.MAX_VALUE;
                    if (aX != bX) {
                        aSlope = (bY - aY) / (bX - aX);
                    }
                    double bSlope = Float.MAX_VALUE;
                    if (aX != dPx) {
                        bSlope = (dPy - aY) / (dPx - aX);
                    }
                    if (bSlope >= aSlope) {
                        intersectCount = true;
                    }
                }
            }
            if (intersectCount) {
                // Each crossing flips the result, so an odd count means inside. For the square
                // with corners (0,0) and (10,10) and the point (5,5), only the east side is
                // crossed, so the result is true.
                isInside = !isInside;
            }
        }
        return isInside;
    }

    public void setMarkerType(StyleConfig markerType) {
        this.markerType = markerType;
    }

    /**
     * Measures this device against a reference point: segmentDistance and bearing run from
     * trackPoint to currentLocation, then the marker view and icon are rebuilt and the circle test
     * runs. It returns before any change when settings or the current position is null; trackPoint
     * and its position must be non-null.
     */
    public void updateLocation(TrackPoint trackPoint) {
        if (settings == null) {
            return;
        }
        if (this.currentLocation == null || this.currentLocation.position == null) {
            return;
        }
        // Saving the old distance first gives checkCircleFence the pair it compares; overwriting
        // segmentDistance first would make both values equal and no circle alert could fire.
        previousDistance = segmentDistance;
        segmentDistance = AppUtils.distanceBetween(this.currentLocation.position, trackPoint.position);
        bearing = bearingBetween(trackPoint.position.latitude,
                trackPoint.position.longitude, this.currentLocation.position.latitude, this.currentLocation.position.longitude);
        distanceText = AppUtils.formatDistance(segmentDistance, settings.lengthUnit == 1);
        updateMarkerView(settings, this.currentLocation, markerMode);
        updateMarkerIcon(selectView(markerMode));
        checkCircleFence();
    }

    /**
     * Adopts deviceStatus itself as currentLocation, not a copy, so later changes through either
     * reference show in both. With MainActivity2.lastLocation2 set, distance, bearing and
     * distanceText are measured from it; without it they keep their old values.
     */
    public void initLocation(TrackPoint deviceStatus) {
        currentLocation = deviceStatus;
        TrackPoint center = MainActivity2.lastLocation2;
        if (center != null) {
            segmentDistance = AppUtils.distanceBetween(deviceStatus.position, center.position);
            bearing = bearingBetween(center.position.latitude,
                    center.position.longitude, deviceStatus.position.latitude, deviceStatus.position.longitude);
            if (settings == null) {
                settings = TrackingController.getInstance(BaseApplication.instance);
            }
            distanceText = AppUtils.formatDistance(segmentDistance, settings.lengthUnit == 1);
        }
    }

    /**
     * The switch value is a marker mode. Modes 3 to 12 set isOffline, isBatteryEmpty and isStale,
     * which selectView reads to pick the matching view, so the two methods must stay in step.
     * While TrackingFragment.sending is set, modes 2 to 12 leave those flags and the status images
     * unchanged.
     */
    public void updateMarkerView(TrackingController tc, TrackPoint trackPoint, int deviceId) {
        // Modes 1 and 2 edit markerView directly and apply the selection style here; modes 3 to 12
        // pick a view and alert flags and hand them to fillMarkerView.
        switch (deviceId) {
            case 1: {
                try {
                    ((ImageView) markerView.findViewById(R.id.iv_marker_bg)).setColorFilter(markerType.color, PorterDuff.Mode.SRC_IN);
                    markerView.findViewById(R.id.tv_marker_text).setVisibility(View.VISIBLE);
                    ((TextView) markerView.findViewById(R.id.tv_marker_text)).setText(label);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                // Mode 1 shows the disconnected image whenever BTConnectionService.connectionState is not 2,
                // before any battery check. isBatteryEmpty keeps its old value in that branch.
                if (BTConnectionService.connectionState != 2) {
                    try {
                        markerView.findViewById(R.id.iv_marker_icon).setVisibility(View.GONE);
                        markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.VISIBLE);
                        ((ImageView) markerView.findViewById(R.id.iv_marker_dis)).setImageDrawable(null);
                        ((ImageView) markerView.findViewById(R.id.iv_marker_dis)).setImageResource(R.drawable.device_bt_dis);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } else if (settings.isInRange(trackPoint.command) && tc.batteryUpdated) {
                    isBatteryEmpty = true;
                    try {
                        markerView.findViewById(R.id.iv_marker_icon).setVisibility(View.GONE);
                        markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.VISIBLE);
                        ((ImageView) markerView.findViewById(R.id.iv_marker_dis)).setImageDrawable(null);
                        ((ImageView) markerView.findViewById(R.id.iv_marker_dis)).setImageResource(R.drawable.device_battery_empty);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } else {
                    isBatteryEmpty = false;
                    try {
                        markerView.findViewById(R.id.iv_marker_icon).setVisibility(View.VISIBLE);
                        markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.GONE);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                applySelectionStyle(markerView);
                break;
            }
            case 2: {
                try {
                    ((ImageView) markerView.findViewById(R.id.iv_marker_bg)).setColorFilter(markerType.color, PorterDuff.Mode.SRC_IN);
                    ((TextView) markerView.findViewById(R.id.tv_marker_text)).setText(label);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                ((TextView) markerView.findViewById(R.id.tv_marker_distance)).setText(distanceText);
                try {
                    markerView.findViewById(R.id.tv_marker_text).setVisibility(View.VISIBLE);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                if (!TrackingFragment.sending) {
                    // In mode 2 a rangeIndex of 0 shows the device_hunter_dis image, where modes 3
                    // to 12 get the RF image through fillMarkerView.
                    if (trackPoint.rangeIndex == 0) {
                        isOffline = true;
                        try {
                            markerView.findViewById(R.id.iv_marker_icon).setVisibility(View.GONE);
                            markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.VISIBLE);
                            ((ImageView) markerView.findViewById(R.id.iv_marker_dis)).setImageDrawable(null);
                            ((ImageView) markerView.findViewById(R.id.iv_marker_dis)).setImageResource(R.drawable.device_hunter_dis);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    } else {
                        isOffline = false;
                        // The empty-battery image also needs moveCount non-zero, so it does not
                        // appear before onLocationUpdate has run once since construction or
                        // resetTracking.
                        if (settings.isInRange(trackPoint.command) && moveCount != 0) {
                            isBatteryEmpty = true;
                            try {
                                markerView.findViewById(R.id.iv_marker_icon).setVisibility(View.GONE);
                                markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.VISIBLE);
                                ((ImageView) markerView.findViewById(R.id.iv_marker_dis)).setImageDrawable(null);
                                ((ImageView) markerView.findViewById(R.id.iv_marker_dis)).setImageResource(R.drawable.device_battery_empty);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } else {
                            isBatteryEmpty = false;
                            try {
                                markerView.findViewById(R.id.iv_marker_icon).setVisibility(View.VISIBLE);
                                markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.GONE);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
                applySelectionStyle(markerView);
                break;
            }
            // Order of checks in modes 3 to 12: rangeIndex 0 gives the RF alert, then an in-range
            // battery command with moveCount non-zero gives the battery alert, then a sequence of
            // 0 or less gives the stale alert, else the normal icon. The flags are set before
            // fillMarkerView because it reads isStale. Example: mode 3, rangeIndex 18, command in
            // range, moveCount 4, point mode 1 takes the battery branch on bigMarkerView.
            case 3:
            case 7:
            case 11: {
                if (!TrackingFragment.sending) {
                    if (trackPoint.rangeIndex == 0) {
                        isOffline = true;
                        isBatteryEmpty = false;
                        isStale = false;
                        // Modes 3, 7 and 11 pass false as the first flag, which hides fr_share;
                        // modes 4, 8 and 12 below pass true and show it.
                        fillMarkerView(markerView, false, true, false, false, trackPoint);
                        break;
                    } else {
                        isOffline = false;
                        if (settings.isInRange(trackPoint.command) && moveCount != 0) {
                            isBatteryEmpty = true;
                            isOffline = false;
                            isStale = false;
                            // bigMarkerView is used unless the point has mode 0 and valid 0.
                            // selectView repeats this test on currentLocation, so when trackPoint
                            // is currentLocation the bitmap comes from the view filled here.
                            if (trackPoint.mode == 0 && trackPoint.valid == 0) {
                                fillMarkerView(markerView, false, false, true, false, trackPoint);
                                break;
                            } else {
                                fillMarkerView(bigMarkerView, false, false, true, false, trackPoint);
                                break;
                            }
                        } else {
                            isBatteryEmpty = false;
                            // The stale image always goes on markerView, whatever the point's mode
                            // and valid values.
                            if (trackPoint.sequence <= 0) {
                                isStale = true;
                                isOffline = false;
                                fillMarkerView(markerView, false, false, false, true, trackPoint);
                                break;
                            } else {
                                isStale = false;
                                isOffline = false;
                                if (trackPoint.mode == 0 && trackPoint.valid == 0) {
                                    fillMarkerView(markerView, false, false, false, false, trackPoint);
                                    break;
                                } else {
                                    fillMarkerView(bigMarkerView, false, false, false, false, trackPoint);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Same chain as modes 3, 7 and 11, with fr_share shown.
            case 4:
            case 8:
            case 12: {
                if (!TrackingFragment.sending) {
                    if (trackPoint.rangeIndex == 0) {
                        isOffline = true;
                        isBatteryEmpty = false;
                        isStale = false;
                        fillMarkerView(markerView, true, true, false, false, trackPoint);
                        break;
                    } else {
                        isOffline = false;
                        if (settings.isInRange(trackPoint.command) && moveCount != 0) {
                            isBatteryEmpty = true;
                            isOffline = false;
                            isStale = false;
                            if (trackPoint.mode == 0 && trackPoint.valid == 0) {
                                fillMarkerView(markerView, true, false, true, false, trackPoint);
                                break;
                            } else {
                                fillMarkerView(bigMarkerView, true, false, true, false, trackPoint);
                                break;
                            }
                        } else {
                            isBatteryEmpty = false;
                            if (trackPoint.sequence <= 0) {
                                isStale = true;
                                isOffline = false;
                                fillMarkerView(markerView, true, false, false, true, trackPoint);
                                break;
                            } else {
                                isStale = false;
                                isOffline = false;
                                if (trackPoint.mode == 0 && trackPoint.valid == 0) {
                                    fillMarkerView(markerView, true, false, false, false, trackPoint);
                                    break;
                                } else {
                                    fillMarkerView(bigMarkerView, true, false, false, false, trackPoint);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Modes 5 and 9 repeat the chain of modes 3, 7 and 11 on the tracking layouts;
            // fillMarkerView chooses a different icon set for mode 5.
            case 5:
            case 9: {
                if (!TrackingFragment.sending) {
                    if (trackPoint.rangeIndex == 0) {
                        isOffline = true;
                        isBatteryEmpty = false;
                        isStale = false;
                        fillMarkerView(markerView, false, true, false, false, trackPoint);
                        break;
                    } else {
                        isOffline = false;
                        if (settings.isInRange(trackPoint.command) && moveCount != 0) {
                            isBatteryEmpty = true;
                            isOffline = false;
                            isStale = false;
                            if (trackPoint.mode == 0 && trackPoint.valid == 0) {
                                fillMarkerView(markerView, false, false, true, false, trackPoint);
                                break;
                            } else {
                                fillMarkerView(bigMarkerView, false, false, true, false, trackPoint);
                                break;
                            }
                        } else {
                            isBatteryEmpty = false;
                            if (trackPoint.sequence <= 0) {
                                isStale = true;
                                isOffline = false;
                                fillMarkerView(markerView, false, false, false, true, trackPoint);
                                break;
                            } else {
                                isStale = false;
                                isOffline = false;
                                if (trackPoint.mode == 0 && trackPoint.valid == 0) {
                                    fillMarkerView(markerView, false, false, false, false, trackPoint);
                                    break;
                                } else {
                                    fillMarkerView(bigMarkerView, false, false, false, false, trackPoint);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Modes 6 and 10 repeat the chain of modes 4, 8 and 12 on the tracking layouts.
            case 6:
            case 10: {
                if (!TrackingFragment.sending) {
                    if (trackPoint.rangeIndex == 0) {
                        isOffline = true;
                        isBatteryEmpty = false;
                        isStale = false;
                        fillMarkerView(markerView, true, true, false, false, trackPoint);
                        break;
                    } else {
                        isOffline = false;
                        if (settings.isInRange(trackPoint.command) && moveCount != 0) {
                            isBatteryEmpty = true;
                            isOffline = false;
                            isStale = false;
                            if (trackPoint.mode == 0 && trackPoint.valid == 0) {
                                fillMarkerView(markerView, true, false, true, false, trackPoint);
                                break;
                            } else {
                                fillMarkerView(bigMarkerView, true, false, true, false, trackPoint);
                                break;
                            }
                        } else {
                            isBatteryEmpty = false;
                            if (trackPoint.sequence <= 0) {
                                isStale = true;
                                isOffline = false;
                                fillMarkerView(markerView, true, false, false, true, trackPoint);
                                break;
                            } else {
                                isStale = false;
                                isOffline = false;
                                if (trackPoint.mode == 0 && trackPoint.valid == 0) {
                                    fillMarkerView(markerView, true, false, false, false, trackPoint);
                                    break;
                                } else {
                                    fillMarkerView(bigMarkerView, true, false, false, false, trackPoint);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Fills one marker view: tint, label, distance, share frame, one status image and the
     * behaviour icon, then the selection style. Only one status image shows, in the order stale,
     * RF, battery. findViewById returns null for views a layout lacks, and those views are
     * skipped. markerType must be set.
     */
    public final void fillMarkerView(View markerView, boolean sosEnabled, boolean rfAlert, boolean battEmpty, boolean staleAlert, TrackPoint status) {
        ((ImageView) markerView.findViewById(R.id.iv_marker_bg)).setColorFilter(markerType.color, PorterDuff.Mode.SRC_IN);
        ((TextView) markerView.findViewById(R.id.tv_marker_text)).setText(label);
        ((TextView) markerView.findViewById(R.id.tv_marker_distance)).setText(distanceText);
        if (markerView.findViewById(R.id.fr_share) != null) {
            if (sosEnabled) {
                markerView.findViewById(R.id.fr_share).setVisibility(View.VISIBLE);
            } else {
                markerView.findViewById(R.id.fr_share).setVisibility(View.GONE);
            }
        }
        // The battery warning also needs mode 0 and valid 0; with battEmpty but point mode 1, for
        // example, it stays hidden and the big view keeps its behaviour icon.
        boolean displayBatteryWarning = battEmpty && status.mode == 0 && status.valid == 0;
        if (markerView.findViewById(R.id.iv_marker_dis) != null) {
            ((ImageView) markerView.findViewById(R.id.iv_marker_dis)).setImageDrawable(null);
            if (staleAlert) {
                ((ImageView) markerView.findViewById(R.id.iv_marker_dis)).setImageResource(R.drawable.device_gps_dis1);
                markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.VISIBLE);
            } else if (rfAlert) {
                ((ImageView) markerView.findViewById(R.id.iv_marker_dis)).setImageResource(R.drawable.device_rf_dis);
                markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.VISIBLE);
            } else if (displayBatteryWarning) {
                ((ImageView) markerView.findViewById(R.id.iv_marker_dis)).setImageResource(R.drawable.device_battery_empty);
                markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.VISIBLE);
            } else {
                markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.GONE);
            }
        }
        // The icon is hidden whenever a status image is shown, so the two do not appear together.
        if (markerView.findViewById(R.id.iv_marker_icon) != null) {
            if (staleAlert || rfAlert || displayBatteryWarning) {
                markerView.findViewById(R.id.iv_marker_icon).setVisibility(View.GONE);
            } else {
                markerView.findViewById(R.id.iv_marker_icon).setVisibility(View.VISIBLE);

                // status.mode picks the behaviour 0 to 3 and valid 1 picks the barking variant;
                // other mode values clear the image and leave it empty. Modes 5 and 6 use the t_
                // drawables for the non-barking cases. While isStale is set the image is left as
                // it was.
                int behaviorIndex = status.mode;
                int behaviorActive = status.valid;
                ImageView iconView = (ImageView) markerView.findViewById(R.id.iv_marker_icon);
                try {
                    if (markerMode == 3 || markerMode == 7 || markerMode == 11 || markerMode == 4 || markerMode == 8 || markerMode == 12) {
                        if (!isStale) {
                            iconView.setImageDrawable(null);
                            if (behaviorIndex == 0) {
                                if (behaviorActive == 1) {
                                    iconView.setImageResource(R.drawable.t_bark_1);
                                } else {
                                    iconView.setImageResource(R.drawable.non_resting);
                                }
                            } else if (behaviorIndex == 1) {
                                if (behaviorActive == 1) {
                                    iconView.setImageResource(R.drawable.t_bark_running_1);
                                } else {
                                    iconView.setImageResource(R.drawable.ani_run);
                                }
                            } else if (behaviorIndex == 2) {
                                if (behaviorActive == 1) {
                                    iconView.setImageResource(R.drawable.bark_pointing_1);
                                } else {
                                    iconView.setImageResource(R.drawable.non_pointing);
                                }
                            } else if (behaviorIndex == 3) {
                                if (behaviorActive == 1) {
                                    iconView.setImageResource(R.drawable.bark_treeding_1);
                                } else {
                                    iconView.setImageResource(R.drawable.non_treeding);
                                }
                            }
                        }
                    } else if (markerMode == 5 || markerMode == 6) {
                        if (!isStale) {
                            iconView.setImageDrawable(null);
                            if (behaviorIndex == 0) {
                                if (behaviorActive == 1) {
                                    iconView.setImageResource(R.drawable.t_bark_1);
                                } else {
                                    iconView.setImageResource(R.drawable.t_non_resting);
                                }
                            } else if (behaviorIndex == 1) {
                                if (behaviorActive == 1) {
                                    iconView.setImageResource(R.drawable.t_bark_running_1);
                                } else {
                                    iconView.setImageResource(R.drawable.ani_run_t);
                                }
                            } else if (behaviorIndex == 2) {
                                if (behaviorActive == 1) {
                                    iconView.setImageResource(R.drawable.bark_pointing_1);
                                } else {
                                    iconView.setImageResource(R.drawable.t_non_pointing);
                                }
                            } else if (behaviorIndex == 3) {
                                if (behaviorActive == 1) {
                                    iconView.setImageResource(R.drawable.bark_treeding_1);
                                } else {
                                    iconView.setImageResource(R.drawable.t_non_treeding);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        applySelectionStyle(markerView);
    }

    public void setDeviceIndex(int i) {
        deviceIndex = i;
    }

    /**
     * Number of samples in the period set by settings.timeLimit: 60, 120, 300 or 600 seconds for
     * limits 0 to 3, divided by interval as whole numbers; other limits give 0. For limits 0 and 1
     * an interval of 120 keeps the default 2. Example: limit 2 with interval 6 gives 50, limit 0
     * with interval 30 gives 2. interval must not be 0.
     */
    public int computeSamplesPerPeriod(int interval) {
        int samples = 2;
        int dataLimit = settings.timeLimit;
        if (dataLimit != 0) {
            if (dataLimit != 1) {
                if (dataLimit != 2) {
                    if (dataLimit == 3) {
                        samples = 600 / interval;
                    } else {
                        samples = 0;
                    }
                } else {
                    samples = 300 / interval;
                }
            } else if (interval != 120) {
                samples = 120 / interval;
            }
        } else if (interval != 120) {
            samples = 60 / interval;
        }
        return samples;
    }

    /**
     * Maps a rate code to the sample interval: 1 gives 2, 2 gives 6, 3 gives 10, 4 gives 30, 5
     * gives 120; unknown codes fall back to 2.
     */
    public void setSampleRate(int rateCode) {
        switch (rateCode) {
            case 1:
                sampleRate = 2;
                return;
            case 2:
                sampleRate = 6;
                return;
            case 3:
                sampleRate = 10;
                return;
            case 4:
                sampleRate = 30;
                return;
            case 5:
                sampleRate = 120;
                return;
            default:
                sampleRate = 2;
                return;
        }
    }

    /**
     * Pausing hides both trails and markers at once. Resuming only clears
     * the flag; later calls to updateInfoMarker, updateMarkerIcon or refreshTrail check isPaused
     * again. Each object has its own try, so one failure does not stop the rest.
     */
    public void setPaused(boolean paused) {
        isPaused = paused;
        if (isPaused) {
            try {
                if (trail != null) {
                    trail.setVisible(false);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            try {
                if (secondTrail != null) {
                    secondTrail.setVisible(false);
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            try {
                if (mainMarker != null) {
                    mainMarker.setVisible(false);
                }
            } catch (Exception e4) {
                e4.printStackTrace();
            }
            try {
                if (secondaryMarker != null) {
                    secondaryMarker.setVisible(false);
                }
            } catch (Exception e5) {
                e5.printStackTrace();
            }
        }
    }

    /**
     * Records a fix in pathPoints and trailPoints and makes it current. A position of exactly (-1,
     * -1) is dropped. The first point after lastLatLng is cleared goes in without a distance
     * check. Nothing is trimmed or drawn here; refreshTrail does the trimming and drawing.
     */
    public void addPoint(GoogleMap map, TrackPoint trackPoint, int referenceMode) {
        LatLng point = trackPoint.position;
        if (point.latitude == -1.0 && point.longitude == -1.0) {
            return;
        }
        if (lastLatLng == null) {
            currentLocation = trackPoint;
            pathPoints.add(point);
            trailPoints.offer(point);
            lastLatLng = currentLocation.position;
            return;
        }
        if (AppUtils.distanceBetween(point, currentLocation.position) >= 0.0) {
            currentLocation = trackPoint;
            pathPoints.add(currentLocation.position);
            trailPoints.offer(currentLocation.position);
            lastLatLng = currentLocation.position;
        }
    }

    /**
     * Resets markerView to its plain look for a mode: no status image, tinted background, icon
     * shown, distance hidden, label set, with the share frame shown for modes 4, 6, 8, 10 and 12.
     * Mode 1 shows name_gap and hides the icon frame, which updateMarker reverses. markerView is
     * inflated if null, but bigMarkerView is not. A failure on any view is printed and ends the
     * method, leaving later views unchanged.
     */
    public void applyMarkerStyle(int deviceId) {
        switch (deviceId) {
            case 3:
            case 7:
            case 11: {
                try {
                    if (markerView == null) {
                        markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_dog, null);
                    }
                    markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.GONE);
                    ((ImageView) markerView.findViewById(R.id.iv_marker_bg)).setColorFilter(markerType.color, PorterDuff.Mode.SRC_IN);
                    markerView.findViewById(R.id.iv_marker_icon).setVisibility(View.VISIBLE);
                    markerView.findViewById(R.id.tv_marker_distance).setVisibility(View.GONE);
                    markerView.findViewById(R.id.tv_marker_text).setVisibility(View.VISIBLE);
                    ((TextView) markerView.findViewById(R.id.tv_marker_text)).setText(label);
                    markerView.findViewById(R.id.fr_share).setVisibility(View.GONE);
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }
            }
            case 4:
            case 8:
            case 12: {
                try {
                    if (markerView == null) {
                        markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_dog, null);
                    }
                    markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.GONE);
                    ((ImageView) markerView.findViewById(R.id.iv_marker_bg)).setColorFilter(markerType.color, PorterDuff.Mode.SRC_IN);
                    markerView.findViewById(R.id.iv_marker_icon).setVisibility(View.VISIBLE);
                    markerView.findViewById(R.id.tv_marker_distance).setVisibility(View.GONE);
                    markerView.findViewById(R.id.tv_marker_text).setVisibility(View.VISIBLE);
                    ((TextView) markerView.findViewById(R.id.tv_marker_text)).setText(label);
                    markerView.findViewById(R.id.fr_share).setVisibility(View.VISIBLE);
                    return;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    return;
                }
            }
            case 5:
            case 9: {
                try {
                    if (markerView == null) {
                        markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_tracking, null);
                    }
                    markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.GONE);
                    ((ImageView) markerView.findViewById(R.id.iv_marker_bg)).setColorFilter(markerType.color, PorterDuff.Mode.SRC_IN);
                    markerView.findViewById(R.id.iv_marker_icon).setVisibility(View.VISIBLE);
                    markerView.findViewById(R.id.tv_marker_distance).setVisibility(View.GONE);
                    markerView.findViewById(R.id.tv_marker_text).setVisibility(View.VISIBLE);
                    ((TextView) markerView.findViewById(R.id.tv_marker_text)).setText(label);
                    markerView.findViewById(R.id.fr_share).setVisibility(View.GONE);
                    return;
                } catch (Exception e4) {
                    e4.printStackTrace();
                    return;
                }
            }
            case 6:
            case 10: {
                try {
                    if (markerView == null) {
                        markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_tracking, null);
                    }
                    markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.GONE);
                    ((ImageView) markerView.findViewById(R.id.iv_marker_bg)).setColorFilter(markerType.color, PorterDuff.Mode.SRC_IN);
                    markerView.findViewById(R.id.iv_marker_icon).setVisibility(View.VISIBLE);
                    markerView.findViewById(R.id.tv_marker_distance).setVisibility(View.GONE);
                    markerView.findViewById(R.id.tv_marker_text).setVisibility(View.VISIBLE);
                    ((TextView) markerView.findViewById(R.id.tv_marker_text)).setText(label);
                    markerView.findViewById(R.id.fr_share).setVisibility(View.VISIBLE);
                    return;
                } catch (Exception e5) {
                    e5.printStackTrace();
                    return;
                }
            }
            case 1: {
                try {
                    if (markerView == null) {
                        markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_master_me, null);
                    }
                    markerView.findViewById(R.id.name_gap).setVisibility(View.VISIBLE);
                    markerView.findViewById(R.id.fr_marker_icon).setVisibility(View.GONE);
                    markerView.findViewById(R.id.tv_marker_text).setVisibility(View.VISIBLE);
                    ((TextView) markerView.findViewById(R.id.tv_marker_text)).setText(label);
                    return;
                } catch (Exception e6) {
                    e6.printStackTrace();
                    return;
                }
            }
            case 2: {
                try {
                    if (markerView == null) {
                        markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_slave_hunter, null);
                    }
                    markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.GONE);
                    ((ImageView) markerView.findViewById(R.id.iv_marker_bg)).setColorFilter(markerType.color, PorterDuff.Mode.SRC_IN);
                    markerView.findViewById(R.id.tv_marker_text).setVisibility(View.VISIBLE);
                    ((TextView) markerView.findViewById(R.id.tv_marker_text)).setText(label);
                    markerView.findViewById(R.id.tv_marker_distance).setVisibility(View.GONE);
                    return;
                } catch (Exception e7) {
                    e7.printStackTrace();
                    return;
                }
            }
            default:
                break;
        }
    }

    /**
     * A null trail ends in the catch and is printed.
     */
    public void setTrailWidth(int widthDp) {
        try {
            Polyline polyline = trail;
            polyline.setWidth(widthDp);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    // Trims the trail to the configured history and redraws it on the map(s)
    public void refreshTrail(GoogleMap map) {
        int maxPoints = 2;
        // Same table as onLocationUpdate and the constructors; a timeLimit of 4 or above 5 gives
        // 0, which turns trimming off.
        switch (settings.timeLimit) {
            case 0:
                this.periodSeconds = 60;
                break;
            case 1:
                this.periodSeconds = 120;
                break;
            case 2:
                this.periodSeconds = 300;
                break;
            case 3:
                this.periodSeconds = 600;
                break;
            case 5:
                this.periodSeconds = 3600;
                break;
            default:
                this.periodSeconds = 0;
                break;
        }
        int period = this.periodSeconds;
        if (period != 0) {
            // Points kept equal period divided by sampleRate, with at least 2. Example: 300 with
            // sampleRate 6 keeps the newest 50; 60 with sampleRate 120 gives 0 and so keeps 2.
            int points = period / sampleRate;
            if (points >= 2) {
                maxPoints = points;
            }
            int size = trailPoints.size();
            if (size > maxPoints) {
                ArrayList<LatLng> kept = new ArrayList<>();
                // The subList view is copied out before clear, because clearing the backing list
                // would make the view unusable. The cast relies on trailPoints being a List.
                kept.addAll(((List<LatLng>) trailPoints).subList(size - maxPoints, size));
                trailPoints.clear();
                trailPoints.addAll(kept);
            }
        }
        // Drawing waits until the activity is resumed and the tracker is not paused, while the
        // trimming above runs either way. The trail is created on first use and afterwards only
        // gets new points.
        if (KeyguardBaseActivity.resumed && !isPaused) {
            if (trail == null) {
                PolylineOptions opts = new PolylineOptions();
                opts.width(5.0F);
                opts.color(markerType.color);
                opts.geodesic(true);
                opts.addAll(trailPoints);
                trail = map.addPolyline(opts);
            } else {
                trail.setPoints((List<LatLng>) trailPoints);
            }
            trail.setVisible(true);
            // The second polyline is only kept in step while AddressFormatter.geofenceOpened is on
            // and the geofence map exists.
            if (AddressFormatter.geofenceOpened && GeofenceActivity.googleMap != null) {
                if (secondTrail == null) {
                    PolylineOptions opts = new PolylineOptions();
                    opts.width(5.0F);
                    opts.color(markerType.color);
                    opts.geodesic(true);
                    opts.addAll(trailPoints);
                    secondTrail = GeofenceActivity.googleMap.addPolyline(opts);
                } else {
                    secondTrail.setPoints((List<LatLng>) trailPoints);
                }
                secondTrail.setVisible(true);
            }
        }
    }

    public boolean isSupported() {
        return false;
    }

    /**
     * Applies one fix in a fixed order: counters and period, leg distance, position copy, speed
     * statistics, marker view and map marker, predicted path, trail, range circle, geofence test,
     * list refresh and record save.
     */
    public void onLocationUpdate(GoogleMap map, TrackPoint newLocation) {
        if (startTime == 0L) {
            startTime = newLocation.timestamp;
        }
        // moveCount and pointCount rise with every fix, while samples rises only in compass mode
        // 0, together with the other record statistics below.
        this.moveCount++;
        this.pointCount++;
        if (MainActivity2.compassModeCode == 0) {
            this.samples++;
        }
        this.settings.onTick();
        this.bearing = 0.0;
        TrackingController tc = this.settings;
        switch (tc.timeLimit) {
            case 0:
                this.periodSeconds = 60;
                break;
            case 1:
                this.periodSeconds = 120;
                break;
            case 2:
                this.periodSeconds = 300;
                break;
            case 3:
                this.periodSeconds = 600;
                break;
            case 5:
                this.periodSeconds = 3600;
                break;
            default:
                this.periodSeconds = 0;
                break;
        }
        // segmentDistance and distanceText are zeroed here; updateLocation or initLocation
        // measures them again against a reference point.
        this.segmentDistance = 0.0;
        this.distanceText = AppUtils.formatDistance(0.0, tc.lengthUnit == 1);
        // The leg is measured before lastLatLng is overwritten below; measured after it, the
        // distance would be 0.
        this.legDistance = distanceFrom(this.lastLatLng, newLocation);
        this.totalLegDistance += this.legDistance;
        this.totalDistanceText = AppUtils.formatDistance(this.totalLegDistance, this.settings.lengthUnit == 1);
        if (MainActivity2.compassModeCode == 0) {
            this.totalDistance += this.legDistance;
        }
        if (newLocation.position != null) {
            // A fix without a position leaves lastLatLng unchanged, and because
            // currentLocation.position then becomes null, updateInfoMarker falls back to
            // lastLatLng.
            this.lastLatLng = new LatLng(newLocation.position.latitude, newLocation.position.longitude);
        }
        // Fields are copied into the existing currentLocation rather than replacing it, so
        // rangeIndex, sequence, command, mode and valid keep their earlier values.
        this.currentLocation.position = newLocation.position;
        this.currentLocation.altitude = newLocation.altitude;
        this.currentLocation.speed = newLocation.speed;
        this.currentLocation.bearing = newLocation.bearing;
        this.currentLocation.timestamp = newLocation.timestamp;
        this.updateCount++;
        this.totalSpeed += newLocation.speed;
        if (this.maxSpeed < newLocation.speed) {
            this.maxSpeed = newLocation.speed;
        }
        if (MainActivity2.compassModeCode == 0) {
            this.sumSpeed += newLocation.speed;
            if (this.maxSpeedAlt < newLocation.speed) {
                this.maxSpeedAlt = newLocation.speed;
            }
        }
        // The status flags come from newLocation, but updateInfoMarker draws the bitmap from
        // markerView, so bigMarkerView is not used on this path.
        updateMarkerView(this.settings, newLocation, this.markerMode);
        updateInfoMarker(map, this.currentLocation.position, this.lastLatLng, this.markerView, newLocation);
        // predictedPath is kept as a two-point line from this device to the selected marker, only
        // when both exist.
        if (this.settings.selectedMarker != null && this.predictedPath != null) {
            ArrayList<LatLng> twoPoints = new ArrayList<>();
            twoPoints.add(this.currentLocation.position);
            twoPoints.add(this.settings.selectedMarker.getPosition());
            this.predictedPath.setPoints(twoPoints);
        }
        appendPoint(map, this.currentLocation.position, this.lastLatLng, this.periodSeconds);
        updateFenceCircle(map);
        checkGeofence(newLocation.position, this.lastLatLng);
        // The list refresh is skipped while the dog list is in edit mode.
        if (!this.settings.doglistAdapter.editMode) {
            broadcastDogUpdate(this.dogId);
        }
        if (MainActivity2.compassModeCode == 0) {
            // The record write runs off the main thread. It receives this tracker itself, so it
            // saves the values present when doInBackground runs.
            new SaveRecordTask().execute(new DogMarkerTracker[]{this});
        }
    }

    /**
     * Saves this tracker's latest fix and record statistics to DogDatabase off the main thread,
     * one task per fix.
     */
    public class SaveRecordTask extends AsyncTask {
        @Override
        public Object doInBackground(Object... params) {
            // Writes one record row per fix and refreshes the summary statistics of the active
            // record. A DogDatabase.currentHuntId of -1 means there is no active record, and nothing is
            // written.
            DogMarkerTracker[] deviceStatuses = (DogMarkerTracker[]) params;
            synchronized (this) {
                try {
                    DogDatabase db = DogDatabase.getInstance(DogMarkerTracker.this.context);
                    int recordId = DogDatabase.currentHuntId;
                    if (recordId != -1) {
                        // Current time in seconds with a millisecond fraction; the same value goes
                        // to finishHunt for the record and to the new point row.
                        double timestamp = System.currentTimeMillis() / 1000.0;
                        db.finishHunt(recordId, timestamp);
                        int dogId = deviceStatuses[0].dogId;
                        double latitude = deviceStatuses[0].currentLocation.position.latitude;
                        double longitude = deviceStatuses[0].currentLocation.position.longitude;
                        double altitude = deviceStatuses[0].currentLocation.altitude;
                        int mode = deviceStatuses[0].currentLocation.mode;
                        int samples = deviceStatuses[0].samples;
                        AppUtils.getBatteryLevel(DogMarkerTracker.this.context);
                        db.insertTrackPoint(recordId, dogId, latitude, longitude, altitude, timestamp, mode, samples);
                        // The average speed is sumSpeed divided by samples; for example a sumSpeed
                        // of 12 over 4 samples saves 3.
                        db.updateStats(recordId, deviceStatuses[0].dogId, deviceStatuses[0].totalDistance, deviceStatuses[0].sumSpeed / deviceStatuses[0].samples, deviceStatuses[0].samples, deviceStatuses[0].maxSpeedAlt);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * In mode 1, selecting never shows the info window. For other modes it is only shown in viewMode 1, and
     * infoShown takes isInfoWindowShown() right after. Deselecting hides it in every mode.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
        if (mainMarker == null) {
            return;
        }
        if (isSelected) {
            if (markerMode != 1) {
                try {
                    if (MainActivity2.viewMode == 1) {
                        mainMarker.showInfoWindow();
                        infoShown = mainMarker.isInfoWindowShown();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                mainMarker.hideInfoWindow();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Removes the old trail and, unless paused, builds a fresh hidden polyline from trailPoints.
     */
    public void redrawTrail(GoogleMap map) {
        Polyline polyline = trail;
        if (polyline != null) {
            polyline.remove();
        }
        if (!isPaused) {
            PolylineOptions opts = new PolylineOptions();
            opts.width(5.0F);
            opts.color(markerType.color);
            opts.geodesic(true);
            opts.addAll(trailPoints);
            trail = map.addPolyline(opts);
            // The new trail is created hidden; refreshTrail shows it once the activity is resumed
            // and the tracker is not paused.
            trail.setVisible(false);
        }
    }

    /**
     * Rebuilds the status view from currentLocation and pushes the bitmap of the view selectView
     * picks to both markers; updateMarkerIcon does nothing unless the activity is resumed.
     */
    public void refreshMarkerView() {
        updateMarkerView(this.settings, this.currentLocation, this.markerMode);
        updateMarkerIcon(selectView(this.markerMode));
    }

    /**
     * Same steps as refreshMarkerView.
     */
    public void redrawMarker() {
        updateMarkerView(this.settings, this.currentLocation, this.markerMode);
        updateMarkerIcon(selectView(this.markerMode));
    }

    /**
     * Replaces trail with a visible polyline along path and stores the path length in
     * segmentDistance, which the next updateLocation carries into previousDistance. The length
     * sums haversine central angles between consecutive points and multiplies by 6371009, the mean
     * Earth radius in meters. The first pass compares point 0 with itself and adds 0. Two points
     * one degree of latitude apart give about 111,195; fewer than two points give 0.
     */
    public void drawPath(GoogleMap map, List<LatLng> path) {
        double pathLength = 0.0d;
        if (path.size() >= 2) {
            LatLng cur = path.get(0);
            double previousLatitude = Math.toRadians(cur.latitude);
            double previousLongitude = Math.toRadians(cur.longitude);
            for (LatLng point : path) {
                double currentLatitude = Math.toRadians(point.latitude);
                double currentLongitude = Math.toRadians(point.longitude);
                double sinLat = Math.sin((previousLatitude - currentLatitude) * 0.5);
                double sinLng = Math.sin((previousLongitude - currentLongitude) * 0.5);
                double term = Math.cos(previousLatitude) * (sinLng * sinLng);
                pathLength += Math.asin(Math.sqrt(Math.cos(currentLatitude) * term + sinLat * sinLat)) * 2.0;
                previousLatitude = currentLatitude;
                previousLongitude = currentLongitude;
            }
            pathLength *= 6.371009E06;
        }
        // segmentDistance here holds a path length, so a checkCircleFence after the next
        // updateLocation compares that length with the alert range.
        segmentDistance = pathLength;
        if (trail != null) {
            trail.remove();
        }
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(5.0F);
        polylineOptions.color(markerType.color);
        polylineOptions.geodesic(true);
        polylineOptions.addAll(path);
        trail = map.addPolyline(polylineOptions);
    }

    /**
     * Only the main trail and main marker change; secondTrail, secondaryMarker and the range
     * circle keep their state.
     */
    public void setVisible(boolean visible) {
        if (trail != null) {
            trail.setVisible(visible);
        }
        if (mainMarker != null) {
            mainMarker.setVisible(visible);
        }
    }

    /**
     * With a customView, markerView is set to the unselected look (stroke 7, no select mark) with
     * the plain behaviour icon for modes 3 to 12, or the icon frame is shown for mode 1; then
     * customView becomes a bitmap that moves or creates the main marker. Without a view only the
     * position changes. A null or zero-sized bitmap leaves the marker as it was.
     */
    public void updateMarker(GoogleMap map, LatLng point, int behaviorIndex, int deviceId, View customView) {
        if (customView != null) {
            try {
                if (deviceId == 3 || deviceId == 5 || deviceId == 7 || deviceId == 9 ||
                        deviceId == 4 || deviceId == 6 || deviceId == 8 || deviceId == 10 ||
                        deviceId == 11 || deviceId == 12) {
                    try {
                        ((StrokeTextView) markerView.findViewById(R.id.tv_marker_distance)).setmStrokeWidth(7.0f);
                        markerView.findViewById(R.id.tv_marker_distance).invalidate();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    try {
                        ((StrokeTextView) markerView.findViewById(R.id.tv_marker_text)).setmStrokeWidth(7.0f);
                        markerView.findViewById(R.id.tv_marker_text).invalidate();
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    try {
                        markerView.findViewById(R.id.iv_marker_select).setVisibility(View.GONE);
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                    ImageView markerIcon = (ImageView) markerView.findViewById(R.id.iv_marker_icon);
                    markerIcon.setImageDrawable(null);
                    // behaviorIndex chooses the icon: modes 5 and 6 use the t_ set, other modes
                    // the plain set; values outside 0 to 3 leave the icon empty after the clear
                    // above.
                    if (deviceId == 5 || deviceId == 6) {
                        if (behaviorIndex == 0) {
                            markerIcon.setImageResource(R.drawable.t_non_resting);
                        } else if (behaviorIndex == 1) {
                            markerIcon.setImageResource(R.drawable.ani_run_t);
                        } else if (behaviorIndex == 2) {
                            markerIcon.setImageResource(R.drawable.t_non_pointing);
                        } else if (behaviorIndex == 3) {
                            markerIcon.setImageResource(R.drawable.t_non_treeding);
                        }
                    } else if (behaviorIndex == 0) {
                        markerIcon.setImageResource(R.drawable.non_resting);
                    } else if (behaviorIndex == 1) {
                        markerIcon.setImageResource(R.drawable.ani_run);
                    } else if (behaviorIndex == 2) {
                        markerIcon.setImageResource(R.drawable.non_pointing);
                    } else if (behaviorIndex == 3) {
                        markerIcon.setImageResource(R.drawable.non_treeding);
                    }
                } else if (deviceId == 1) {
                    markerView.findViewById(R.id.name_gap).setVisibility(View.GONE);
                    markerView.findViewById(R.id.fr_marker_icon).setVisibility(View.VISIBLE);
                    markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.GONE);
                    ((ImageView) markerView.findViewById(R.id.iv_marker_bg)).setColorFilter(markerType.color, PorterDuff.Mode.SRC_IN);
                    ((TextView) markerView.findViewById(R.id.tv_marker_text)).setText(label);
                }
                Bitmap markerBitmap = AppUtils.viewToBitmap(context, customView);
                if (markerBitmap != null) {
                    if (markerBitmap.getWidth() != 0 && markerBitmap.getHeight() != 0) {
                        BitmapDescriptor markerDescriptor = BitmapDescriptorFactory.fromBitmap(markerBitmap);
                        // The snippet is built from bearing and sequence by
                        // AppUtils.formatTimeOfDay.
                        String lastSeenSnippet = AppUtils.formatTimeOfDay(bearing, sequence);
                        // An existing marker is updated in place; otherwise markerOptions builds
                        // one anchored at its bottom centre.
                        if (mainMarker != null) {
                            mainMarker.setIcon(markerDescriptor);
                            mainMarker.setPosition(point);
                            mainMarker.setTitle(label);
                            mainMarker.setSnippet(lastSeenSnippet);
                        } else {
                            if (deviceId == 1) {
                                markerOptions.anchor(0.5f, 1.0f);
                            } else {
                                markerOptions.anchor(0.5f, 1.0f);
                            }
                            markerOptions.icon(null);
                            markerOptions.position(point);
                            markerOptions.icon(markerDescriptor);
                            markerOptions.title(label);
                            markerOptions.snippet(lastSeenSnippet);
                            mainMarker = map.addMarker(markerOptions);
                        }
                        // A paused tracker other than mode 1 is hidden.
                        if (isPaused && 1 != deviceId) {
                            mainMarker.setVisible(false);
                        } else {
                            mainMarker.setVisible(true);
                        }
                    }
                }
            } catch (Exception e5) {
                e5.printStackTrace();
            }
        } else {
            try {
                mainMarker.setPosition(point);
            } catch (Exception e6) {
                e6.printStackTrace();
            }
        }
    }

    /**
     * Draws the selected look, stroke 15 with the select mark, when selected in viewMode 1 or when
     * wasSelected in viewMode 3; otherwise stroke 7 without the mark. Mode 1 leaves
     * tv_marker_distance alone. Each step has its own try, so a missing view, or one that is not a
     * StrokeTextView, skips only that step.
     */
    public final void applySelectionStyle(View markerView) {
        if (isSelected && MainActivity2.viewMode == 1) {
            if (markerMode != 1) {
                try {
                    ((StrokeTextView) markerView.findViewById(R.id.tv_marker_distance)).setmStrokeWidth(15.0f);
                    markerView.findViewById(R.id.tv_marker_distance).invalidate();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            try {
                ((StrokeTextView) markerView.findViewById(R.id.tv_marker_text)).setmStrokeWidth(15.0f);
                markerView.findViewById(R.id.tv_marker_text).invalidate();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            try {
                markerView.findViewById(R.id.iv_marker_select).setVisibility(View.VISIBLE);
            } catch (Exception e4) {
                e4.printStackTrace();
            }
        } else if (wasSelected && MainActivity2.viewMode == 3) {
            if (markerMode != 1) {
                try {
                    ((StrokeTextView) markerView.findViewById(R.id.tv_marker_distance)).setmStrokeWidth(15.0f);
                    markerView.findViewById(R.id.tv_marker_distance).invalidate();
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
            }
            try {
                ((StrokeTextView) markerView.findViewById(R.id.tv_marker_text)).setmStrokeWidth(15.0f);
                markerView.findViewById(R.id.tv_marker_text).invalidate();
            } catch (Exception e6) {
                e6.printStackTrace();
            }
            try {
                markerView.findViewById(R.id.iv_marker_select).setVisibility(View.VISIBLE);
            } catch (Exception e7) {
                e7.printStackTrace();
            }
        } else {
            try {
                if (markerMode != 1) {
                    ((StrokeTextView) markerView.findViewById(R.id.tv_marker_distance)).setmStrokeWidth(7.0f);
                    markerView.findViewById(R.id.tv_marker_distance).invalidate();
                }
                try {
                    ((StrokeTextView) markerView.findViewById(R.id.tv_marker_text)).setmStrokeWidth(7.0f);
                    markerView.findViewById(R.id.tv_marker_text).invalidate();
                } catch (Exception e8) {
                    e8.printStackTrace();
                }
                try {
                    markerView.findViewById(R.id.iv_marker_select).setVisibility(View.GONE);
                } catch (Exception e9) {
                    e9.printStackTrace();
                }
            } catch (Exception e10) {
                e10.printStackTrace();
            }
        }
    }

    public void appendPoint(GoogleMap map, LatLng newPoint, LatLng previousPoint, int trailCapacity) {
        // A repeat of the previous position is dropped unless this tracker is
        // settings.selectedDevice, which must then be non-null; the selected device keeps the
        // repeated point.
        if (previousPoint != null && newPoint.latitude == previousPoint.latitude && newPoint.longitude == previousPoint.longitude) {
            if (this.dogId != this.settings.selectedDevice.dogId) {
                return;
            }
            newPoint = previousPoint;
        }
        int maxPoints = 2;
        // With a capacity of 0 the limit comes from TrackingController.refreshInterval divided by
        // defaultUnit, or 2 when no devices are registered, in which case periodSeconds is also
        // set to 3600. Example: refreshInterval 60 with defaultUnit 1 allows 60 points.
        if (trailCapacity == 0) {
            LinkedHashMap<Integer, DogMarkerTracker> trackerMap = this.settings.devices;
            int points;
            if (trackerMap != null && trackerMap.size() != 0) {
                points = TrackingController.refreshInterval / TrackingController.defaultUnit;
            } else {
                this.periodSeconds = 3600;
                points = 2;
            }
            if (points >= 2) {
                maxPoints = points;
            }
            // While there is room, mode 1 points are filtered by distance from anchorPoint and
            // other modes take every point.
            if (trailPoints.size() < maxPoints) {
                if (markerMode == 1) {
                    // The anchor is seeded with the point itself, so the first mode 1 point
                    // compares against itself, gives 0 and is not added.
                    if (anchorPoint == null) {
                        anchorPoint = newPoint;
                    }
                    LatLng centerPoint = anchorPoint;
                    double centerLat = centerPoint.latitude;
                    double centerLng = centerPoint.longitude;
                    double pointLat = newPoint.latitude;
                    double deltaLng = centerLng - newPoint.longitude;
                    // These sines and cosines give the central angle between anchorPoint and
                    // newPoint by the spherical law of cosines, in radians.
                    double sinCenter = Math.sin(toRadians(centerLat));
                    double sinProduct = Math.sin(toRadians(pointLat)) * sinCenter;
                    double cosCenter = Math.cos(toRadians(centerLat));
                    double cosProduct = Math.cos(toRadians(pointLat)) * cosCenter;
                    // Only record the point once it is more than one unit away from the anchor
                    if ((int) (Math.acos(Math.cos(toRadians(deltaLng)) * cosProduct + sinProduct) * 180.0 / 3.141592653589793 * 60.0 * 1.1515
                            * ("meter" == "kilometer" ? 1.609344 : 1609.344)) > 1) {
                        // The anchor moves only when a point is taken, so slow drift adds up until
                        // it passes the threshold, and that point becomes the new anchor.
                        anchorPoint = newPoint;
                        trailPoints.offer(newPoint);
                    }
                } else {
                    trailPoints.offer(newPoint);
                }
            } else {
                try {
                    // A full queue drops its oldest points until a slot is free, then takes the
                    // new one: with a limit of 50 and 50 held, one is dropped and the size stays
                    // 50. If the limit has shrunk, several are dropped at once.
                    while (trailPoints.size() >= maxPoints) {
                        trailPoints.poll();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                trailPoints.offer(newPoint);
            }
        } else {
            // With a capacity the limit is capacity divided by sampleRate, at least 2; for example
            // 300 and 6 give 50. The mode 1 distance filter does not apply on this path.
            int points = trailCapacity / sampleRate;
            if (points >= 2) {
                maxPoints = points;
            }
            if (trailPoints.size() < maxPoints) {
                trailPoints.offer(newPoint);
            } else {
                try {
                    while (trailPoints.size() >= maxPoints) {
                        trailPoints.poll();
                    }
                } catch (Exception e22) {
                    e22.printStackTrace();
                }
                trailPoints.offer(newPoint);
            }
        }
        // Drawing is posted to the main thread, as a PolylineSyncTask while the activity is
        // resumed and a PolylineShowTask otherwise. mainHandler must exist, which only the two
        // long constructors provide.
        if (KeyguardBaseActivity.resumed) {
            mainHandler.post(new PolylineSyncTask(this, map));
        } else {
            mainHandler.post(new PolylineShowTask(this, map));
        }
    }

    public void updateInfoMarker(GoogleMap map, LatLng point, LatLng fallbackPoint, View customView, TrackPoint trackPoint) {
        // A null point falls back to the previous fix position.
        if (fallbackPoint != null && point == null) {
            point = fallbackPoint;
        }
        if (customView != null) {
            // With a view, the bitmap, snippet and position are rebuilt; a null view only moves
            // the markers, in the last branch below.
            this.markerOptions.anchor(0.5f, 1.0f);
            Bitmap markerBitmap = AppUtils.viewToBitmap(this.context, customView);
            // A null or zero-sized bitmap ends the call before any marker is touched.
            if (markerBitmap == null || markerBitmap.getWidth() == 0 || markerBitmap.getHeight() == 0) {
                return;
            }
            BitmapDescriptor markerDescriptor = BitmapDescriptorFactory.fromBitmap(markerBitmap);
            this.markerOptions.icon(null);
            // Battery text is the command as a percentage, for example 85 gives "85%"; 102 shows
            // the overvoltage string, 101 the charging string, and 103 or -1 a dash.
            String batteryText = trackPoint.command + "%";
            int batteryValue = trackPoint.command;
            if (batteryValue == 102) {
                batteryText = this.context.getResources().getString(R.string.overvoltage);
            } else if (batteryValue == 103 || batteryValue == -1) {
                batteryText = "-";
            } else if (batteryValue == 101) {
                batteryText = this.context.getResources().getString(R.string.charging);
            }
            // The snippet_update template receives, in order, total distance, speed, altitude,
            // battery text and time of day, so its format specifiers must keep that order.
            String snippetTemplate = this.context.getResources().getString(R.string.snippet_update);
            Object[] snippetArgs = new Object[5];
            snippetArgs[0] = this.totalDistanceText;
            snippetArgs[1] = AppUtils.formatSpeed(trackPoint.speed, this.settings.speedUnit == 0, this.settings.lengthUnit == 0);
            snippetArgs[2] = AppUtils.formatDistance(trackPoint.altitude, this.settings.lengthUnit == 1);
            snippetArgs[3] = String.valueOf(batteryText);
            // Long division cuts the millisecond timestamp to whole seconds before the time is
            // formatted.
            double seconds = trackPoint.timestamp / 1000L;
            int rawOffset = TimeZone.getDefault().getRawOffset() / 1000;
            snippetArgs[4] = new SimpleDateFormat("HH:mm:ss").format(new Timestamp((long) (seconds * 1000.0) - rawOffset));
            String snippetText = String.format(snippetTemplate, snippetArgs);
            // Modes 2, 4, 6, 8, 10 and 12 add the share line to the snippet; mode 1 shows only its
            // label.
            if (markerMode == 2 || markerMode == 4 || markerMode == 8 || markerMode == 12 || markerMode == 6 || markerMode == 10) {
                snippetText = snippetText + "\n" + this.context.getString(R.string.info_share);
            } else if (markerMode == 1) {
                snippetText = label;
            }
            // Without a position, markerOptions keeps its earlier position, icon, snippet and
            // title.
            if (point != null) {
                this.markerOptions.position(point);
                this.markerOptions.icon(markerDescriptor);
                this.markerOptions.snippet(snippetText);
                this.markerOptions.title(label);
            }
            try {
                // While resumed, existing markers are hidden, then updated or created, and shown
                // again further down. While not resumed, markers are only created when missing and
                // existing ones are not updated.
                if (KeyguardBaseActivity.resumed) {
                    if (mainMarker != null) {
                        // infoShown is taken from isInfoWindowShown() before the marker is changed. Later it
                        // decides whether the info window is shown again for a selected marker.
                        this.infoShown = mainMarker.isInfoWindowShown();
                        mainMarker.setVisible(false);
                    }
                    if (AddressFormatter.geofenceOpened && secondaryMarker != null) {
                        secondaryMarker.setVisible(false);
                    }
                    // A paused tracker leaves its markers untouched unless it is mode 1.
                    if (!isPaused || 1 == markerMode) {
                        if (mainMarker == null) {
                            mainMarker = map.addMarker(markerOptions);
                        } else {
                            mainMarker.setSnippet(snippetText);
                            mainMarker.setTitle(markerOptions.getTitle());
                            mainMarker.setAnchor(markerOptions.getAnchorU(), markerOptions.getAnchorV());
                            mainMarker.setPosition(point);
                            mainMarker.setIcon(markerDescriptor);
                        }
                        if (AddressFormatter.geofenceOpened) {
                            GoogleMap geofenceMap = GeofenceActivity.googleMap;
                            if (geofenceMap != null) {
                                if (secondaryMarker == null) {
                                    secondaryMarker = geofenceMap.addMarker(markerOptions);
                                } else {
                                    secondaryMarker.setSnippet(markerOptions.getSnippet());
                                    secondaryMarker.setTitle(markerOptions.getTitle());
                                    secondaryMarker.setAnchor(markerOptions.getAnchorU(), markerOptions.getAnchorV());
                                    secondaryMarker.setPosition(point);
                                    secondaryMarker.setIcon(markerDescriptor);
                                }
                            }
                        }
                    }
                } else if (!isPaused || 1 == markerMode) {
                    if (mainMarker == null) {
                        mainMarker = map.addMarker(markerOptions);
                    }
                    if (AddressFormatter.geofenceOpened) {
                        GoogleMap geofenceMap = GeofenceActivity.googleMap;
                        if (geofenceMap != null && secondaryMarker == null) {
                            secondaryMarker = geofenceMap.addMarker(markerOptions);
                        }
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // Markers are shown again and the info window follows the selection: reopened only in
            // viewMode 1 when it was open before, closed when not selected.
            if (KeyguardBaseActivity.resumed && (!this.isPaused || 1 == this.markerMode)) {
                if (mainMarker != null) {
                    mainMarker.setVisible(true);
                    if (AddressFormatter.geofenceOpened && secondaryMarker != null) {
                        secondaryMarker.setVisible(true);
                    }
                    if (isSelected) {
                        if (markerMode != 1) {
                            try {
                                if (MainActivity2.viewMode == 1 && infoShown) {
                                    mainMarker.showInfoWindow();
                                }
                            } catch (Exception e3) {
                                e3.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            mainMarker.hideInfoWindow();
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                    }
                }
            }
        } else if (KeyguardBaseActivity.resumed && mainMarker != null) {
            mainMarker.setPosition(point);
            if (this.mainMarker != null) {
                if (isSelected) {
                    if (markerMode != 1) {
                        try {
                            if (MainActivity2.viewMode == 1 && infoShown) {
                                mainMarker.showInfoWindow();
                            }
                        } catch (Exception e5) {
                            e5.printStackTrace();
                        }
                    }
                } else {
                    try {
                        mainMarker.hideInfoWindow();
                    } catch (Exception e6) {
                        e6.printStackTrace();
                    }
                }
            }
            if (AddressFormatter.geofenceOpened && this.secondaryMarker != null) {
                this.secondaryMarker.setPosition(point);
            }
        }
    }

    /**
     * Empties trailPoints, removes the main trail and resets the per-trail distance, counters and
     * speeds. Unlike clearAll it keeps secondTrail, pathPoints, the markers and the record
     * statistics samples, totalDistance, sumSpeed and maxSpeedAlt.
     */
    public void clearTrail() {
        this.trailPoints.clear();
        if (this.trail != null) {
            this.trail.setVisible(false);
            this.trail.getPoints().clear();
            this.trail.remove();
            this.trail = null;
        }
        this.totalLegDistance = 0.0d;
        this.totalDistanceText = AppUtils.formatDistance(0.0, settings.lengthUnit == 1);
        this.currentLocation.speed = 0.0;
        this.legDistance = 0.0;
        this.pointCount = 0;
        this.initialized = false;
        this.totalSpeed = 0.0;
        this.maxSpeed = 0.0;
        this.updateCount = 0;
    }

    /**
     * Initial bearing from start to finish in whole degrees, clockwise from north, from 0 to 360.
     * The first acos gives the central angle, the second the angle from north, and the sign of the
     * longitude difference chooses east as is or west as 360 minus it. From (0,0): to (1,0) gives
     * 0, to (0,1) gives 90, to (0,-1) gives 270. Identical points divide by a zero sine and give
     * NaN, which the int cast turns into 0.
     */
    public short bearingBetween(double startLatitude, double startLongitude, double finishLatitude, double finishLongitude) {
        double startLat = startLatitude * 0.017453292519943295;
        double startLng = startLongitude * 0.017453292519943295;
        double endLat = finishLatitude * 0.017453292519943295;
        double endLng = finishLongitude * 0.017453292519943295;
        double angle = Math.acos(Math.cos(startLng - endLng) * (Math.cos(endLat) * Math.cos(startLat)) + Math.sin(endLat) * Math.sin(startLat));
        double bearing = Math.acos((Math.sin(endLat) - Math.cos(angle) * Math.sin(startLat)) / (Math.sin(angle) * Math.cos(startLat)));
        if (Math.sin(endLng - startLng) < 0.0d) {
            bearing = 360.0d - bearing * 57.29577951308232;
        } else {
            bearing = bearing * 57.29577951308232;
        }
        return (short) ((int) bearing);
    }

    public void updateFenceCircle(GoogleMap map) {
        // The circle exists while any of the three circle flags is on, and is removed once all are
        // off. It follows currentLocation on every call. Its radius is only changed when
        // AddressFormatter.alertRange differs from the current one.
        if (AddressFormatter.rangeAlertIn || AddressFormatter.rangeAlertOut || AddressFormatter.rangeAutoTone) {
            if (fenceCircle != null) {
                double circleRadius;
                circleRadius = fenceCircle.getRadius();
                int radius = AddressFormatter.alertRange;
                if (circleRadius != radius) {
                    fenceCircle.setRadius((double) radius);
                }
                fenceCircle.setCenter(currentLocation.position);
            } else if (map != null) {
                CircleOptions circleOptions = new CircleOptions();
                circleOptions.center(currentLocation.position);
                // Red outline, with a green fill at alpha 51 of 255, about 20 percent.
                circleOptions.strokeColor(Color.argb(255, 255, 0, 0));
                circleOptions.fillColor(Color.argb(51, 21, 181, 0));
                circleOptions.strokeWidth(5.0f);
                circleOptions.radius(AddressFormatter.alertRange);
                fenceCircle = map.addCircle(circleOptions);
            }
        } else if (fenceCircle != null) {
            fenceCircle.remove();
            fenceCircle = null;
        }
    }

    /**
     * Tests the previous and current positions against each polygon in fenceConfig in list order.
     * On the first polygon crossed whose in or out alert is enabled, it sends one alert named by
     * that polygon's title marker tag and returns, so later polygons are not tested; crossings
     * with the alert off are passed over. It does nothing without a previous position, with
     * geofencing off, while paused or in mode 2. Exceptions, such as titleMarkers being shorter
     * than the polygon list, are printed.
     */
    public final void checkGeofence(LatLng currentPosition, LatLng previousPosition) {
        if (previousPosition == null) {
            return;
        }
        if (AddressFormatter.geofenceEnabled && !isPaused && markerMode != 2) {
            try {
                for (int i = 0; i < fenceConfig.polygonOptionsList.size(); i++) {
                    wasInsideFence = isPointInPolygon(previousPosition.latitude, previousPosition.longitude, fenceConfig.polygonOptionsList.get(i).getPoints());
                    isInsideFence = isPointInPolygon(currentPosition.latitude, currentPosition.longitude, fenceConfig.polygonOptionsList.get(i).getPoints());
                    if (wasInsideFence != isInsideFence) {
                        if (!wasInsideFence) {
                            if (AddressFormatter.geofenceAlertIn) {
                                sendGeofenceAlert(context, R.string.fence_in, this.dogId, label, String.valueOf(fenceConfig.titleMarkers.get(i).getTag()), 0, 0);
                                return;
                            }
                        } else if (AddressFormatter.geofenceAlertOut) {
                            sendGeofenceAlert(context, R.string.fence_out, this.dogId, label, String.valueOf(fenceConfig.titleMarkers.get(i).getTag()), 1, 0);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hook run by refreshRunnable; it has no body here.
     */
    public void onRefresh() {
    }

    /**
     * Removes both trails, empties trailPoints and pathPoints and resets all trip and record
     * statistics. For modes other than 1 it also removes the range circle, secondaryMarker and
     * predictedPath, which a mode 1 tracker keeps. mainMarker is not touched, currentLocation
     * stays the same object, and moveCount keeps its value, unlike in resetTracking.
     */
    public void clearAll() {
        if (this.trail != null) {
            this.trail.getPoints().clear();
            this.trail.remove();
            this.trail = null;
        }
        if (this.secondTrail != null) {
            this.secondTrail.getPoints().clear();
            this.secondTrail.remove();
            this.secondTrail = null;
        }
        if (this.trailPoints != null) {
            this.trailPoints.clear();
        }
        if (this.pathPoints != null) {
            this.pathPoints.clear();
        }
        if (this.markerMode != 1) {
            if (this.fenceCircle != null) {
                this.fenceCircle.remove();
                this.fenceCircle = null;
            }
            if (this.secondaryMarker != null) {
                this.secondaryMarker.remove();
                this.secondaryMarker = null;
            }
            if (this.predictedPath != null) {
                this.predictedPath.getPoints().clear();
                this.predictedPath.remove();
                this.predictedPath = null;
            }
        }
        this.totalLegDistance = 0.0d;
        this.totalDistanceText = "";
        this.legDistance = 0.0;
        this.pointCount = 0;
        this.initialized = false;
        this.totalSpeed = 0.0d;
        this.maxSpeed = 0.0d;
        this.updateCount = 0;
        this.elapsedSeconds = 0;
        this.startTime = 0L;
        this.bearing = -1.0;
        this.samples = 0;
        this.totalDistance = 0.0;
        this.sumSpeed = 0.0d;
        this.maxSpeedAlt = 0.0d;
        this.lastLatLng = null;
        TrackPoint current = this.currentLocation;
        LatLng currentPosition = current.position;
        int currentBattery = current.command;
        this.moveCount = this.moveCount;
        current.position = currentPosition;
        current.command = currentBattery;
        current.valid = current.valid;
    }

    /**
     * Same result as Math.toRadians; for example 180 gives pi.
     */
    public static double toRadians(double degrees) {
        return degrees * 3.141592653589793 / 180.0;
    }

    /**
     * An activitySpeed of 1 gives segmentMode 0; any other value gives 2.
     */
    public final void setSegmentMode(int activitySpeed) {
        if (activitySpeed == 1) {
            this.segmentMode = 0;
        } else {
            this.segmentMode = 2;
        }
    }

    public StyleConfig getMarkerType() {
        return this.markerType;
    }

    /**
     * Removes the trails from the map but keeps the references and trailPoints, unlike clearAll.
     */
    public void hideTrail() {
        if (this.trail != null) {
            this.trail.setVisible(false);
            this.trail.remove();
        }
        if (this.secondTrail != null) {
            this.secondTrail.setVisible(false);
            this.secondTrail.remove();
        }
    }

    /**
     * Removes the main marker, range circle and secondaryMarker from their maps but keeps the
     * references, so later calls act on removed objects until they are replaced.
     */
    public void hideMarkers() {
        if (this.mainMarker != null) {
            this.mainMarker.setVisible(false);
            this.mainMarker.remove();
        }
        if (this.fenceCircle != null) {
            this.fenceCircle.setVisible(false);
            this.fenceCircle.remove();
        }
        if (this.secondaryMarker != null) {
            this.secondaryMarker.setVisible(false);
            this.secondaryMarker.remove();
        }
    }

    /**
     * Compares the last two distances with AddressFormatter.alertRange and sends at most one
     * circle alert. Example: range 100, previousDistance 80 and segmentDistance 130 mean leaving,
     * so circle_out goes out with distanceText if rangeAlertOut is on; 130 then 90 sends circle_in
     * if rangeAlertIn is on. A distance equal to the range counts as inside. Paused trackers and
     * modes 1 and 2 are skipped.
     */
    public final void checkCircleFence() {
        if (this.isPaused) {
            return;
        }
        if (this.markerMode == 1 || this.markerMode == 2) {
            return;
        }
        this.wasInCircle = this.previousDistance <= AddressFormatter.alertRange;
        this.isInCircle = this.segmentDistance <= AddressFormatter.alertRange;
        if (this.wasInCircle != this.isInCircle) {
            if (this.wasInCircle) {
                if (AddressFormatter.rangeAlertOut) {
                    sendGeofenceAlert(this.context, R.string.circle_out, this.dogId, this.label, this.distanceText, 1, 1);
                }
            } else if (AddressFormatter.rangeAlertIn) {
                sendGeofenceAlert(this.context, R.string.circle_in, this.dogId, this.label, "", 0, 1);
            }
        }
    }

    /**
     * Broadcasts GEOFENCE_ALERT with the message resource id, device id, label, fence name, type
     * (0 entering, 1 leaving) and fenceType (0 from checkGeofence, 1 from checkCircleFence). A
     * null context sends nothing.
     */
    public final void sendGeofenceAlert(Context context, int str, int id, String label, String fence, int type, int fenceType) {
        if (context != null) {
            Intent intent = new Intent("com.zenvera.btle.action.GEOFENCE_ALERT");
            intent.putExtra("string_id", str);
            intent.putExtra("id", id);
            intent.putExtra("name", label);
            intent.putExtra("fence_name", fence);
            intent.putExtra("type", type);
            intent.putExtra("fenceType", fenceType);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Posts to the main looper, so the adapter work runs after the caller returns. It marks
     * statusAdapter as updating and, unless the list is in edit mode, puts this tracker at the
     * dog's position in doglistAdapter when found, notifies that item when notifyChanges allows,
     * and reloads statusAdapter from settings.devices. The UPDATE_DOG_LIST broadcast with dogId is
     * sent in either case.
     */
    public final void broadcastDogUpdate(final int dogId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!settings.statusAdapter.isUpdating) {
                    settings.statusAdapter.isUpdating = true;
                }
                if (!settings.doglistAdapter.editMode) {
                    int p = settings.doglistAdapter.findPosition(dogId);
                    if (p != -1) {
                        settings.doglistAdapter.items.set(p, DogMarkerTracker.this);
                        if (settings.doglistAdapter.notifyChanges) {
                            settings.doglistAdapter.notifyItemChanged(p);
                        }
                    }
                    settings.statusAdapter.setDogs(settings.devices);
                    settings.statusAdapter.refresh();
                }
                Intent deviceIntent = new Intent("com.zenvera.btle.action.UPDATE_DOG_LIST");
                deviceIntent.putExtra("dogId", dogId);
                context.sendBroadcast(deviceIntent);
            }
        });
    }

    public String getDistanceText() {
        return this.distanceText;
    }

    public TrackPoint getCurrentLocation() {
        return this.currentLocation;
    }

    public int getDogId() {
        return this.dogId;
    }

    public String getLabel() {
        return this.label;
    }

    public int getMarkerMode() {
        return this.markerMode;
    }

    public View getMasterView() {
        return this.markerView;
    }

    /**
     * Chooses the view to turn into the marker bitmap, matching the choice in updateMarkerView.
     * Modes 1 and 2 use markerView; other modes use markerView when offline, stale, or when
     * currentLocation has mode 0 and valid 0, and bigMarkerView otherwise. Example: mode 3 with
     * point mode 1, neither offline nor stale, gives bigMarkerView.
     */
    public final View selectView(int deviceId) {
        if (deviceId == 1 || deviceId == 2) {
            return this.markerView;
        }
        if (this.isOffline || (this.isBatteryEmpty && this.currentLocation.mode == 0 && this.currentLocation.valid == 0)) {
            return this.markerView;
        }
        if (this.isStale || (this.currentLocation.mode == 0 && this.currentLocation.valid == 0)) {
            return this.markerView;
        }
        return this.bigMarkerView;
    }

    public Integer getLastStatus() {
        return this.lastStatus;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getMoveCount() {
        return this.moveCount;
    }

    /**
     * Minimal tracker holding only index and label; the drawing methods need context, settings and
     * views that it leaves unset.
     */
    public DogMarkerTracker(int deviceIndex, String label) {
        this.deviceIndex = deviceIndex;
        this.label = label;
    }

    /**
     * Nothing happens unless the activity is resumed. Both markers get the new icon even when
     * paused, but a paused tracker other than mode 1 returns before setVisible(true). In viewMode 3, only
     * modes 1, 3, 7 and 11 reach setVisible(true).
     */
    public void updateMarkerIcon(View view) {
        if (KeyguardBaseActivity.resumed && view != null) {
            try {
                Bitmap markerBitmap = AppUtils.viewToBitmap(this.context, view);
                if (markerBitmap != null) {
                    if (markerBitmap.getWidth() != 0 && markerBitmap.getHeight() != 0) {
                        BitmapDescriptor markerDescriptor = BitmapDescriptorFactory.fromBitmap(markerBitmap);
                        if (mainMarker != null) {
                            mainMarker.setIcon(markerDescriptor);
                        }
                        if (secondaryMarker != null) {
                            secondaryMarker.setIcon(markerDescriptor);
                        }
                        if (isPaused && 1 != markerMode) {
                            return;
                        }
                        if (MainActivity2.viewMode == 3) {
                            if (markerMode == 1 || markerMode == 3 || markerMode == 7 || markerMode == 11) {
                                if (mainMarker != null) {
                                    mainMarker.setVisible(true);
                                }
                                if (AddressFormatter.geofenceOpened && secondaryMarker != null) {
                                    secondaryMarker.setVisible(true);
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        if (mainMarker != null) {
                            mainMarker.setVisible(true);
                        }
                        if (AddressFormatter.geofenceOpened && secondaryMarker != null) {
                            secondaryMarker.setVisible(true);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a complete tracker: handlers, device style, sample interval, marker mode, both marker
     * layouts and the status countdown, which starts at once for modes other than 1.
     */
    public DogMarkerTracker(Context context, final TrackingController settings, final int defaultMode, int dogId, String label, int typeCode, int rate, int markerId, int sampleRateCode, boolean findFlag, int sequence, int historyLimit) {
        this.context = context;
        // Four main-looper handlers, so periodicTask and the posted drawing tasks run on the UI
        // thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.delayHandler = new Handler(Looper.getMainLooper());
        this.retryHandler = new Handler(Looper.getMainLooper());
        this.updateHandler = new Handler(Looper.getMainLooper());
        this.samples = 0;
        this.moveCount = 0;
        this.settings = settings;
        this.fenceConfig = AddressFormatter.getInstance(context);
        this.dogId = dogId;
        this.label = label;
        this.currentLocation = new TrackPoint();
        // Starting the timestamp now makes elapsedSeconds count from construction until
        // onLocationUpdate copies in a fix's timestamp.
        this.currentLocation.timestamp = System.currentTimeMillis();
        this.currentLocation.id = dogId;
        this.trackingType = markerId;
        this.currentLocation.offset = markerId;
        this.currentLocation.level = rate;
        this.stats = new PairKey(rate, markerId);
        // typeCode indexes TrackingController.deviceColors and must be a valid index; the entry
        // supplies both deviceIndex and markerType.
        ArrayList<StyleConfig> colors = TrackingController.deviceColors;
        this.deviceIndex = colors.get(typeCode).index;
        this.typeIndex = rate;
        this.markerType = colors.get(typeCode);
        // sampleRate is set here so that computeSamplesPerPeriod and the getRetryDelay call below
        // use the chosen interval; priority keeps the raw code beside it.
        setSampleRate(sampleRateCode);
        this.currentLocation.priority = sampleRateCode;
        computeSamplesPerPeriod(this.sampleRate);
        // isMasterFlag has to be settled before the mode is chosen, because AppUtils.getTileCode
        // takes it.
        if (this.currentLocation.command == 106 && !this.isMasterFlag) {
            this.isMasterFlag = true;
        }
        // With findFlag set the mode comes from AppUtils.getTileCode; otherwise defaultMode is
        // used.
        if (findFlag) {
            this.markerMode = AppUtils.getTileCode(isMasterFlag, dogId, findFlag);
        } else {
            this.markerMode = defaultMode;
        }
        switch (settings.timeLimit) {
            case 0:
                this.periodSeconds = 60;
                break;
            case 1:
                this.periodSeconds = 120;
                break;
            case 2:
                this.periodSeconds = 300;
                break;
            case 3:
                this.periodSeconds = 600;
                break;
            case 5:
                this.periodSeconds = 3600;
                break;
            default:
                this.periodSeconds = 0;
                break;
        }

        // Layouts per mode: modes 1 and 2 inflate the same layout twice, modes 3, 4, 7, 8, 11 and
        // 12 use marker_dog and marker_dog_big, modes 5, 6, 9 and 10 use marker_tracking and
        // marker_tracking_big, and unknown modes fall back to the dog layouts.
        switch (this.markerMode) {
            case 1: {
                if (this.markerView == null) {
                    this.markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_master_me, null);
                    this.bigMarkerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_master_me, null);
                }
                this.infoLayoutRes = R.layout.info_my_layout;
                break;
            }
            case 2: {
                if (this.markerView == null) {
                    this.markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_slave_hunter, null);
                    this.bigMarkerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_slave_hunter, null);
                }
                this.infoLayoutRes = R.layout.info_hunter_layout;
                break;
            }
            case 3:
            case 7:
            case 11: {
                if (this.markerView == null) {
                    this.markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_dog, null);
                    this.bigMarkerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_dog_big, null);
                }
                this.infoLayoutRes = R.layout.info_dog_layout;
                break;
            }
            case 4:
            case 8:
            case 12: {
                if (this.markerView == null) {
                    this.markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_dog, null);
                    this.bigMarkerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_dog_big, null);
                }
                this.infoLayoutRes = R.layout.info_dog_layout;
                break;
            }
            case 5:
            case 9: {
                if (this.markerView == null) {
                    this.markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_tracking, null);
                    this.bigMarkerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_tracking_big, null);
                }
                this.infoLayoutRes = R.layout.info_dog_layout;
                break;
            }
            case 6:
            case 10: {
                if (this.markerView == null) {
                    this.markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_tracking, null);
                    this.bigMarkerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_tracking_big, null);
                }
                this.infoLayoutRes = R.layout.info_dog_layout;
                break;
            }
            default:
                if (this.markerView == null) {
                    this.markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_dog, null);
                    this.bigMarkerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_dog_big, null);
                }
                this.infoLayoutRes = R.layout.info_dog_layout;
                break;
        }
        // The first status pass and every periodicTask run use defaultMode, which can differ from
        // markerMode when findFlag chose the mode.
        updateMarkerView(this.settings, this.currentLocation, defaultMode);
        this.delayHandler.removeCallbacksAndMessages(null);
        this.periodicTask = new Runnable() {
            @Override
            public void run() {
                // While TrackingFragment.sending is set, a run does nothing, including not
                // re-posting. This tracker's countdown then stays stopped until periodicTask is
                // posted again.
                if (!TrackingFragment.sending) {
                    // Example at sampleRate 10 from rangeIndex 20: this run moves it to 25 and
                    // reposts after 3 seconds, the next moves it to 30 and reposts after 11, and
                    // the one after reaches 0, shows the RF image and stops.
                    DogMarkerTracker.adjustStatusLevel(DogMarkerTracker.this, DogMarkerTracker.this.sampleRate);
                    DogMarkerTracker.this.elapsedSeconds = (int) ((System.currentTimeMillis() - DogMarkerTracker.this.currentLocation.timestamp) / 1000L);
                    DogMarkerTracker.this.updateMarkerView(settings, DogMarkerTracker.this.currentLocation, defaultMode);
                    int i = DogMarkerTracker.this.currentLocation.rangeIndex;
                    // At 0 the device is marked offline with the RF image and no repost is made,
                    // which ends the countdown.
                    if (i == 0) {
                        try {
                            DogMarkerTracker.this.isOffline = true;
                            DogMarkerTracker.this.markerView.findViewById(R.id.iv_marker_icon).setVisibility(View.GONE);
                            DogMarkerTracker.this.markerView.findViewById(R.id.iv_marker_dis).setVisibility(View.VISIBLE);
                            ((ImageView) DogMarkerTracker.this.markerView.findViewById(R.id.iv_marker_dis)).setImageDrawable(null);
                            ((ImageView) DogMarkerTracker.this.markerView.findViewById(R.id.iv_marker_dis)).setImageResource(R.drawable.device_rf_dis);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    } else {
                        DogMarkerTracker.this.delayHandler.postDelayed(DogMarkerTracker.this.periodicTask, DogMarkerTracker.this.getRetryDelay(i, DogMarkerTracker.this.sampleRate) * 1000);
                    }
                    try {
                        // Each run refreshes the dog list, whether or not it reposts.
                        DogMarkerTracker.this.broadcastDogUpdate(DogMarkerTracker.this.dogId);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
            }
        };
        // Mode 1 trackers get no countdown.
        if (this.markerMode != 1) {
            this.delayHandler.postDelayed(this.periodicTask, getRetryDelay(this.currentLocation.rangeIndex, this.sampleRate) * 1000);
        }
        // trailPoints and markerOptions are replaced with fresh objects at the end, after
        // updateMarkerView has run.
        this.sequence = sequence;
        this.historyLimit = historyLimit;
        this.markerOptions = new MarkerOptions();
        this.trailPoints = new LinkedList<>();
    }

    /**
     * Builds a tracker for a given mode, optionally taking state from the tracker already
     * registered under dogId, and starts a DeviceStatusTask countdown for modes other than 1.
     */
    public DogMarkerTracker(Context context, TrackingController settings, TrackPoint trackPoint, int markerMode, int dogId, String label, int typeCode, int rate, int markerId, int sequence, int historyLimit) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.delayHandler = new Handler(Looper.getMainLooper());
        this.retryHandler = new Handler(Looper.getMainLooper());
        this.updateHandler = new Handler(Looper.getMainLooper());
        this.samples = 0;
        this.currentLocation = new TrackPoint();
        this.settings = settings;
        LinkedHashMap<Integer, DogMarkerTracker> devices = settings.devices;
        // When a tracker with this dogId exists and trackPoint has a position, its moveCount and
        // trackPoint's command and valid carry over, and distance is measured from
        // MainActivity2.lastLocation2, which must then be set.
        if (devices != null && devices.get(dogId) != null && trackPoint != null && trackPoint.position != null) {
            this.moveCount = settings.devices.get(dogId).moveCount;
            this.currentLocation.command = trackPoint.command;
            this.currentLocation.valid = trackPoint.valid;
            this.segmentDistance = AppUtils.distanceBetween(trackPoint.position, MainActivity2.lastLocation2.position);
            this.distanceText = AppUtils.formatDistance(this.segmentDistance, settings.lengthUnit == 1);
        }
        this.markerMode = markerMode;
        this.fenceConfig = AddressFormatter.getInstance(context);
        this.dogId = dogId;
        this.label = label;
        this.trackingType = markerId;
        this.currentLocation.id = dogId;
        this.currentLocation.offset = markerId;
        this.currentLocation.level = rate;
        this.stats = new PairKey(rate, markerId);
        ArrayList<StyleConfig> colors = TrackingController.deviceColors;
        this.deviceIndex = colors.get(typeCode).index;
        this.typeIndex = rate;
        this.markerType = colors.get(typeCode);
        // sampleRate is not set in this constructor and keeps its initial 2, so getRetryDelay
        // below uses its last table: 8 seconds for rangeIndex 1 to 29, otherwise 36.
        computeSamplesPerPeriod(this.sampleRate);
        switch (settings.timeLimit) {
            case 0:
                this.periodSeconds = 60;
                break;
            case 1:
                this.periodSeconds = 120;
                break;
            case 2:
                this.periodSeconds = 300;
                break;
            case 3:
                this.periodSeconds = 600;
                break;
            case 5:
                this.periodSeconds = 3600;
                break;
            default:
                this.periodSeconds = 0;
                break;
        }

        switch (this.markerMode) {
            case 1: {
                if (markerView == null) {
                    this.markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_master_me, null);
                    this.bigMarkerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_master_me, null);
                }
                this.infoLayoutRes = R.layout.info_my_layout;
                break;
            }
            case 2: {
                if (this.markerView == null) {
                    this.markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_slave_hunter, null);
                    this.bigMarkerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_slave_hunter, null);
                }
                this.infoLayoutRes = R.layout.info_hunter_layout;
                break;
            }
            case 3:
            case 7:
            case 11: {
                if (this.markerView == null) {
                    this.markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_dog, null);
                    this.bigMarkerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_dog_big, null);
                }
                this.infoLayoutRes = R.layout.info_dog_layout;
                break;
            }
            case 4:
            case 8:
            case 12: {
                if (this.markerView == null) {
                    this.markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_dog, null);
                    this.bigMarkerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_dog_big, null);
                }
                this.infoLayoutRes = R.layout.info_dog_layout;
                break;
            }
            case 5:
            case 9: {
                if (this.markerView == null) {
                    this.markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_tracking, null);
                    this.bigMarkerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_tracking_big, null);
                }
                this.infoLayoutRes = R.layout.info_dog_layout;
                break;
            }
            case 6:
            case 10: {
                if (this.markerView == null) {
                    this.markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_tracking, null);
                    this.bigMarkerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_tracking_big, null);
                }
                this.infoLayoutRes = R.layout.info_dog_layout;
                break;
            }
            default:
                if (this.markerView == null) {
                    this.markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_dog, null);
                    this.bigMarkerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_dog_big, null);
                }
                this.infoLayoutRes = R.layout.info_dog_layout;
                break;
        }
        updateMarkerView(this.settings, this.currentLocation, markerMode);
        this.delayHandler.removeCallbacksAndMessages(null);
        // The countdown here is a DeviceStatusTask built with markerMode, rather than the inline
        // runnable of the other long constructor.
        this.periodicTask = new DeviceStatusTask(this, settings, markerMode);
        if (this.markerMode != 1) {
            this.delayHandler.postDelayed(this.periodicTask, getRetryDelay(this.currentLocation.rangeIndex, this.sampleRate) * 1000);
        }
        this.sequence = sequence;
        this.historyLimit = historyLimit;
        this.markerOptions = new MarkerOptions();
        this.trailPoints = new LinkedList<>();
    }

    // Seconds until the next status check, by sample rate and signal level
    public final int getRetryDelay(int status, int interval) {
        if (interval == 10) {
            if (status > 0 && status <= 17) {
                return 11;
            }
            if (status >= 18 && status <= 24) {
                return 3;
            }
            if (status < 25 || status > 29) {
                return 11;
            }
            return 3;
        } else if (interval == 6) {
            if (status > 0 && status <= 17) {
                return 7;
            }
            if (status >= 18 && status <= 24) {
                return 7;
            }
            if (status < 25 || status > 29) {
                return 12;
            }
            return 7;
        } else if (interval == 30) {
            if (status <= 0 || status > 29) {
                return 11;
            }
            return 31;
        } else if (interval != 120) {
            if (status > 0 && status <= 17) {
                return 8;
            }
            if (status < 18 || status > 24) {
                return (status < 25 || status > 29) ? 36 : 8;
            } else {
                return 8;
            }
        } else if (status <= 0 || status > 29) {
            return 2;
        } else {
            return 121;
        }
    }
}
