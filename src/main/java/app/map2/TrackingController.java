/*
 * Keeps the app-wide tracking state: device trackers in an insertion-ordered map keyed by dog id,
 * units and limits read from shared preferences, and three list adapters all handed that same map.
 * getInstance builds one shared instance on first use and afterwards only swaps its context. The
 * constructor resolves preferences, creates the adapters and an in-memory spreadsheet, then starts
 * a timer whose work is posted to the main thread. Other methods push a battery level into the
 * selected tracker, clear or deselect trackers, draw a line from the own position toward the
 * selected marker, blink a tracker's info window and restore defaults.
 */
package app.map2;

import app.dialog.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import app.ui.PreferenceUtil;

import app.adapter.DeviceListAdapter;
import app.adapter.DogInfoPagerAdapter;
import app.adapter.DogListAdapter;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.MainActivity2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.map.MapFragment;
import app.model.DogMarkerTracker;
import app.model.PollTimerTask;
import app.model.StyleConfig;
import app.model.TrackPoint;

import listener.BtEventListener;
import app.db.DogDatabase;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class TrackingController implements BtEventListener {
    /**
     * Set by getInstance on its first call and returned by every later call.
     */
    public static TrackingController instance;
    /**
     * Built once when the class loads; entry i has id i for ids 0 to 21, the same range fillIds
     * produces.
     */
    public static final ArrayList<StyleConfig> deviceColors = new DeviceColorList();
    /**
     * Threshold for onTick, counted in calls rather than time. getInstance sets it to 20000 on
     * Android 10 (API 29) and later, otherwise 15000, but only when it creates the instance.
     */
    public static int refreshInterval = 15000;
    public static boolean sendPending = false;
    public static boolean enableAlerts = true;
    public static boolean enableLogging = true;
    public static int defaultUnit = 1;
    public static String label = "";
    /**
     * True only while refreshAll is clearing trackers; static, so it can be read without an
     * instance.
     */
    public static boolean isRefreshing = false;
    public View menuView;
    public View compassView;
    public View doglistView;
    public View statusView;
    public View ecollarView;
    public Bitmap runIcon;
    public Bitmap pointIcon;
    public Bitmap treedIcon;
    public Bitmap barkIcon;
    public Bitmap runIconSelected;
    public Bitmap pointIconSelected;
    public Bitmap treedIconSelected;
    public Bitmap barkIconSelected;
    public Bitmap arrowIcon;
    public Bitmap ecollarIcon;
    public Bitmap mapIcon;
    public Bitmap homeIcon;
    public Bitmap dogIcon;
    public Bitmap pinIcon;
    public Bitmap signalIcon;
    public Bitmap compassIcon;
    public DogMarkerTracker selectedDevice;
    /** Dog id of the pending share / ID change; 0 = none. */
    public int sessionCount;
    public Timer refreshTimer;
    public DogMarkerTracker previousDevice;
    public TimerTask refreshTask;
    public String currentName;
    /** Dog id of the device being shared; 0 = none. */
    public int lastIndex = 0;
    public boolean isActive = true;
    /**
     * Calls to onTick since the threshold was last reached; goes back to 0 when it reaches
     * refreshInterval.
     */
    public int heartbeatCount = 0;
    /** Number shown in front of a hunt record's title. */
    public int unitCount = 0;
    public boolean disconnected = false;
    public int selectedIndex = 0;
    public int timeLimit = 4;
    /**
     * Upper bound for isInRange; the constructor replaces this default with the lowBattery
     * preference times ten.
     */
    public int batteryLimit = 10;
    public int sortOrder = 0;
    /** Slot requested by the pending ID change; 0 = none. */
    public int mode = 0;
    public int shareState = 0;
    public int lastSelectedId = -1;
    public boolean batteryUpdated = false;
    public Marker selectedMarker = null;
    public DogMarkerTracker currentDeviceTracker = null;
    public ArrayList<Integer> pendingIds = new ArrayList<>();
    /**
     * Number of devices that already have a label cell in the sheet's header row; 0 means no
     * header row has been written yet.
     */
    public int lastRowCount = 0;
    public int deviceCount = 0;
    /**
     * Next row index the export timer will create; it advances on every timer run that gets past
     * the early returns.
     */
    public int sessionIndex = 0;
    public boolean timerRunning = false;
    public boolean ready = true;
    public Context context;
    /**
     * Holds 0 to 21 in order after fillIds.
     */
    public ArrayList<Integer> deviceIds;
    /**
     * Maps keys 1 to 22 to 0, in that order, after fillDefaults.
     */
    public LinkedHashMap<Integer, Integer> deviceStates;
    public DogDatabase locationService;
    public Handler mainHandler;
    public SharedPreferences prefs;
    public int lengthUnit;
    public String runObject;
    public String pointObject;
    public String treedObject;
    public String barkObject;
    public int speedUnit;
    public ArrayList<Integer> orderedIds;
    /**
     * Looked up by dog id. Its insertion order fixes each device's spreadsheet column, and the
     * three adapters are built with this same map.
     */
    public LinkedHashMap<Integer, DogMarkerTracker> devices;
    public DogListAdapter doglistAdapter;
    public DeviceListAdapter ecollarAdapter;
    public DogInfoPagerAdapter statusAdapter;
    public String exportFileName;
    public HSSFWorkbook excelBuilder;
    /**
     * Despite the name this is a Sheet: the only sheet of excelBuilder, filled row by row by the
     * timer task.
     */
    public Sheet workbook;

    public TrackingController(Context context) {
        this.context = context;
        // A fresh object has both fields null, so here they always get their default contents.
        if (deviceIds == null) {
            deviceIds = new ArrayList<>();
            fillIds(this.deviceIds);
        }
        if (deviceStates == null) {
            deviceStates = new LinkedHashMap<>();
            fillDefaults(deviceStates);
        }
        this.locationService = DogDatabase.getInstance(this.context);

        // Main-looper handler; startTimer posts its work through it, so it has to exist before
        // startTimer runs at the end of the constructor.
        mainHandler = new Handler(Looper.getMainLooper());

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Configuration config = context.getResources().getConfiguration();
        Locale locale = config.locale;
        // "99" marks the length preference as never chosen. The value read here is replaced just
        // below when the stored string is still "99".
        this.lengthUnit = PreferenceUtil.getIntPref(prefs, "length", "99");
        this.runObject = prefs.getString("run_object", "0");
        this.pointObject = prefs.getString("point_object", "0");
        this.treedObject = prefs.getString("treed_object", "0");
        this.barkObject = prefs.getString("bark_object", "0");
        if (prefs.getString("length", "99").equals("99")) {
            SharedPreferences.Editor editor = prefs.edit();
            // Only the language is compared, so en-US and en-GB both get "1" while de-DE gets "0".
            // commit writes synchronously, and the resolved lengthUnit is the value statusAdapter
            // receives below.
            if (locale.getLanguage().equals(Locale.US.getLanguage())) {
                editor.putString("length", "1");
                this.lengthUnit = 1;
            } else {
                editor.putString("length", "0");
                this.lengthUnit = 0;
            }
            editor.commit();
        }
        this.speedUnit = PreferenceUtil.getIntPref(prefs, "speed", "0");


        this.orderedIds = new ArrayList<>();
        this.devices = new LinkedHashMap<>();

        // All three adapters get this.devices. statusAdapter also takes the speed and length
        // units, so both units must be settled above this point.
        this.doglistAdapter = new DogListAdapter(context, this, R.layout.compass_doglist_item, this.devices);
        this.ecollarAdapter = new DeviceListAdapter(context, R.layout.compass_ecollar_list_item, this.devices);
        this.statusAdapter = new DogInfoPagerAdapter(context, this, this.devices, this.speedUnit, this.lengthUnit);

        this.timeLimit = PreferenceUtil.getIntPref(prefs, "gpsDataLimit", "4");
        // The stored string is parsed and scaled: "1" gives 10 and "3" gives 30. A non-numeric
        // string throws NumberFormatException out of the constructor.
        this.batteryLimit = Integer.valueOf(prefs.getString("lowBattery", "1")) * 10;

        // Colons in the date-time string are swapped for underscores, so a time such as 09:15:30
        // becomes 09_15_30 in the file name.
        exportFileName = "BatteryInfo_" + (AppUtils.getCurrentDateTime()).replaceAll(":", "_") + ".xls";
        // An .xls (HSSF) workbook held in memory, with a single sheet for the timer to fill.
        excelBuilder = new HSSFWorkbook();
        workbook = excelBuilder.createSheet();

        // Runs last because the timer task uses mainHandler, devices and workbook, all of which
        // are set above.
        startTimer();
    }

    /**
     * Later calls keep the existing instance and only point it at the new context; refreshInterval
     * is chosen only when the instance is first built.
     */
    public static TrackingController getInstance(Context context) {
        if (instance == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                refreshInterval = 20000;
            } else {
                refreshInterval = 15000;
            }
            instance = new TrackingController(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    public static String getLabel() {
        return label;
    }

    /**
     * Appends the 22 values 0 to 21 without clearing first; reset clears the list before calling
     * this so values are not doubled.
     */
    public static void fillIds(ArrayList<Integer> selected) {
        selected.add(0);
        selected.add(1);
        selected.add(2);
        selected.add(3);
        selected.add(4);
        selected.add(5);
        selected.add(6);
        selected.add(7);
        selected.add(8);
        selected.add(9);
        selected.add(10);
        selected.add(11);
        selected.add(12);
        selected.add(13);
        selected.add(14);
        selected.add(15);
        selected.add(16);
        selected.add(17);
        selected.add(18);
        selected.add(19);
        selected.add(20);
        selected.add(21);
    }

    // Applies a new battery level to the selected device, the own position and the device list entry.
    public void updateBatteryLevel(int level) {
        DogMarkerTracker device = selectedDevice;
        if (device != null) {
            TrackPoint location = device.currentLocation;
            if (location != null) {
                // Both fields take the level; rawCode is the value the export timer writes into
                // the battery columns.
                location.command = level;
                location.rawCode = level;
                // The alert flag resets at a fixed 10, not at batteryLimit: level 11 clears it,
                // level 10 leaves it set.
                if (level > 10 && device.batteryAlerted) {
                    device.batteryAlerted = false;
                }
                // The own position and the devices entry are updated only while the map exists;
                // with no map, only the selected tracker's own location changes.
                if (MapFragment.map != null) {
                    TrackPoint myLocation = MainActivity2.lastLocation2;
                    if (myLocation != null) {
                        myLocation.command = level;
                        // The own position is tagged with the selected device's dog id and radius,
                        // stamped with the current time, and then drawn through that tracker.
                        myLocation.id = device.dogId;
                        myLocation.radius = location.radius;
                        myLocation.timestamp = System.currentTimeMillis();
                        MapFragment.map.getUiSettings().setMyLocationButtonEnabled(false);
                        // Receives a new TrackPoint built from lastLocation2 rather than that
                        // object itself.
                        selectedDevice.onLocationUpdate(MapFragment.map, new TrackPoint(MainActivity2.lastLocation2));
                    }
                    LinkedHashMap<Integer, DogMarkerTracker> deviceMap = devices;
                    if (deviceMap != null) {
                        // A dog id missing from devices raises a NullPointerException here. It is
                        // caught and printed, and batteryUpdated keeps its old value.
                        try {
                            deviceMap.get(selectedDevice.dogId).currentLocation.command = level;
                            devices.get(selectedDevice.dogId).currentLocation.rawCode = level;
                            if (level > 10 && devices.get(selectedDevice.dogId).batteryAlerted) {
                                devices.get(selectedDevice.dogId).batteryAlerted = false;
                            }
                            batteryUpdated = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public void refreshAll() {
        isRefreshing = true;
        Iterator<Integer> iterator = devices.keySet().iterator();
        while (iterator.hasNext()) {
            // Each tracker is cleared inside its own try, so one failure does not stop the rest
            // from being cleared.
            try {
                int id = iterator.next();
                DogMarkerTracker existingTracker = devices.get(id);
                existingTracker.clearAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // selectedDevice is cleared separately from the loop over devices.
        if (selectedDevice != null) {
            selectedDevice.clearAll();
        }
        isRefreshing = false;
    }

    public void onTick() {
        // With refreshInterval 15000 the broadcast fires on the 15000th call. The counter then
        // restarts at 0 whether or not compassModeCode allowed the broadcast.
        heartbeatCount++;
        if (heartbeatCount >= refreshInterval) {
            isActive = false;
            if (MainActivity2.compassModeCode == 0) {
                Intent intent = new Intent("com.zenvera.btle.action.NEW_HISTORY");
                context.sendBroadcast(intent);
            }
            heartbeatCount = 0;
            isActive = true;
        }
    }

    public boolean isInRange(int level) {
        // The top bound is inclusive and 0 is excluded: with batteryLimit 10, levels 1 to 10
        // return true, while 0, negatives and 11 return false.
        if (level > 0 && level <= batteryLimit) {
            return true;
        }
        return false;
    }

    public void reset() {
        if (deviceStates != null) {
            deviceStates.clear();
            fillDefaults(deviceStates);
        }
        if (deviceIds != null) {
            deviceIds.clear();
            fillIds(deviceIds);
        }
        if (devices != null) {
            // devices is emptied before showFiltered is called, so the e-collar list is rebuilt
            // from an empty map; the dog list's checked positions are dropped along with its
            // items.
            devices.clear();

            doglistAdapter.getCheckedPositions().clear();
            doglistAdapter.items.clear();
            doglistAdapter.notifyDataSetChanged();

            ecollarAdapter.items.clear();
            ecollarAdapter.showFiltered(devices);
            ecollarAdapter.notifyDataSetChanged();

            statusAdapter.dogs.clear();
            statusAdapter.refresh();
        }
        if (orderedIds != null) {
            orderedIds.clear();
        }
        // With selectedDevice null, updateBatteryLevel and the export timer do nothing until a
        // device is selected again.
        if (selectedDevice != null) {
            selectedDevice = null;
        }
    }

    /**
     * put overwrites existing keys, so calling this twice still leaves the same 22 entries; the
     * keys run 1 to 22, one above the 0 to 21 range of fillIds.
     */
    public void fillDefaults(LinkedHashMap<Integer, Integer> selected) {
        selected.put(1, 0);
        selected.put(2, 0);
        selected.put(3, 0);
        selected.put(4, 0);
        selected.put(5, 0);
        selected.put(6, 0);
        selected.put(7, 0);
        selected.put(8, 0);
        selected.put(9, 0);
        selected.put(10, 0);
        selected.put(11, 0);
        selected.put(12, 0);
        selected.put(13, 0);
        selected.put(14, 0);
        selected.put(15, 0);
        selected.put(16, 0);
        selected.put(17, 0);
        selected.put(18, 0);
        selected.put(19, 0);
        selected.put(20, 0);
        selected.put(21, 0);
        selected.put(22, 0);
    }

    public void setLowBatteryLimit(int limit) {
        // Stores the value as given, without the times-ten scaling the constructor applies to the
        // preference.
        this.batteryLimit = limit;
    }

    public void setSelectedMarker(Marker marker) {
        this.selectedMarker = marker;
        // A null marker removes the helper line from the map and drops currentDeviceTracker.
        // Because the field is set back to null, the next selection draws a new line.
        if (marker == null) {
            if (selectedDevice != null && selectedDevice.predictedPath != null) {
                selectedDevice.predictedPath.getPoints().clear();
                selectedDevice.predictedPath.remove();
                selectedDevice.predictedPath = null;
            }
            currentDeviceTracker = null;
        } else {
            if (selectedDevice != null) {
                GoogleMap map = MapFragment.map;
                // The line is drawn only when both a selected device and the own position exist.
                // It runs from the own position to selectedDevice.settings.selectedMarker, not to
                // the marker passed in.
                if (MainActivity2.lastLocation2 != null) {
                    if (selectedDevice.predictedPath == null) {
                        PolylineOptions line = new PolylineOptions();
                        LatLng start = MainActivity2.lastLocation2.position;
                        line.add(start);
                        LatLng end = selectedDevice.settings.selectedMarker.getPosition();
                        line.add(end);
                        // A 5-pixel, fully opaque black line with two points.
                        line.width(5f);
                        line.color(Color.argb(255, 0, 0, 0));
                        selectedDevice.predictedPath = map.addPolyline(line);
                    } else {
                        // An existing line is reused by replacing its two points, so no second
                        // polyline is added.
                        ArrayList<LatLng> points = new ArrayList<>();
                        points.add(MainActivity2.lastLocation2.position);
                        points.add(selectedDevice.settings.selectedMarker.getPosition());
                        selectedDevice.predictedPath.setPoints(points);
                    }
                }
            }
            // Rebuilt on every non-null call at the marker's position, with the marker's title as
            // its name. It uses 23 for its id, style, mode and moveCount, a value outside both the
            // 0 to 21 ids of fillIds and the 1 to 22 keys of fillDefaults.
            currentDeviceTracker = new DogMarkerTracker(23, marker.getTitle());
            currentDeviceTracker.markerType = new StyleConfig(23, R.color.black, "#FF000000");
            currentDeviceTracker.markerMode = 23;
            currentDeviceTracker.initLocation(new TrackPoint(23, marker.getPosition()));
            currentDeviceTracker.moveCount = 23;
        }
    }

    public void stopAll() {
        DogMarkerTracker dog;
        Set<Integer> keys = devices.keySet();
        // Deselects each tracker and redraws its marker; the selectedDevice field itself is left
        // unchanged.
        for (Integer key : keys) {
            dog = devices.get(key);
            dog.setSelected(false);
            dog.refreshMarkerView();
        }
    }

    public void startLocating(int targetId, String message) {
        // Returns quietly when the map is missing, the id is absent, or the tracker has no marker.
        if (devices == null) return;
        if (!devices.containsKey(targetId)) return;
        DogMarkerTracker tracker = devices.get(targetId);
        // Throws NullPointerException outside the try if the id maps to null.
        Objects.requireNonNull(tracker);
        try {
            if (tracker.mainMarker == null) {
                return;
            }
            // A running blink is cancelled and replaced. infoShown is captured only when no blink
            // was running, so repeated calls keep the value saved before the first of them.
            if (tracker.blinkTask != null) {
                tracker.blinkTask.cancel();
                tracker.blinkTask = null;
            } else {
                tracker.infoShown = tracker.mainMarker.isInfoWindowShown();
            }
            tracker.snippet = message;
            tracker.mainMarker.setTitle(tracker.label);
            tracker.mainMarker.setSnippet(message);
            tracker.mainMarker.showInfoWindow();
            tracker.blinkTask = new PollTimerTask(tracker);
            // Fires every 120 ms after an initial 120 ms on the tracker's own timer. A cancelled
            // timer throws IllegalStateException, which the catch prints.
            tracker.timer.schedule(tracker.blinkTask, 120, 120);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Writes device names and battery values to the export workbook once a minute.
    public void startTimer() {
        timerRunning = true;
        // Any earlier timer and task are cancelled first, so repeated calls leave only one export
        // schedule running.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTask.cancel();
        }
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // devices changes on the main thread, so each run is handed to it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs that stop here do not advance sessionIndex, so no empty row is left
                        // while nothing is selected.
                        if (selectedDevice == null) return;
                        if (devices == null || devices.size() <= 0) return;
                        deviceCount = devices.size();
                        // On the first run with devices, a label row is written at the current
                        // sessionIndex. Cell 0 is left free for the time column, and each device's
                        // label(dogId) goes in from column 1 in map order, so two devices fill
                        // columns 1 and 2.
                        if (lastRowCount == 0) {
                            if (devices != null && deviceCount != 0) {
                                Row sheet = workbook.createRow(sessionIndex);
                                int rowIndex = 1;
                                for (Integer id : devices.keySet()) {
                                    Cell row = sheet.createCell(rowIndex);
                                    StringBuilder rowLabel = new StringBuilder();
                                    rowLabel.append(devices.get(id).label);
                                    rowLabel.append("(");
                                    rowLabel.append(devices.get(id).dogId);
                                    rowLabel.append(")");
                                    row.setCellValue(rowLabel.toString());
                                    rowIndex++;
                                }
                            }
                            lastRowCount = deviceCount;
                        } else if (lastRowCount != deviceCount) {
                            Row sheet = workbook.getRow(0);
                            int rowIndex = 0;
                            for (Integer id : devices.keySet()) {
                                if (rowIndex > (lastRowCount - 1)) {
                                    Cell row = sheet.createCell(rowIndex + 1);
                                    StringBuilder rowLabel = new StringBuilder();
                                    rowLabel.append(devices.get(id).label);
                                    rowLabel.append("(");
                                    rowLabel.append(devices.get(id).dogId);
                                    rowLabel.append(")");
                                    row.setCellValue(rowLabel.toString());
                                }
                                rowIndex++;
                            }
                            lastRowCount = deviceCount;
                        } else {
                            // When the count is unchanged, a data row is written: the time goes in
                            // column 0 and each device's rawCode goes in the column under its
                            // label.
                            Row sheet = workbook.createRow(sessionIndex);
                            Cell row = sheet.createCell(0);
                            // The US locale keeps the digits ASCII; the time comes from a
                            // millisecond string parsed to a long.
                            String time = new SimpleDateFormat("HH:mm:ss", Locale.US)
                                    .format(new Timestamp(Long.valueOf(AppUtils.getCurrentTimeMillisString())));
                            row.setCellValue(time);
                            int rowIndex = 1;
                            for (Integer id : devices.keySet()) {
                                // Offline devices still advance rowIndex, which leaves a blank
                                // cell so later values stay under the right labels.
                                if (devices.get(id).isOffline) {
                                    rowIndex++;
                                    continue;
                                }
                                row = sheet.createCell(rowIndex);
                                double value = devices.get(id).currentLocation.rawCode;
                                row.setCellValue(value);
                                rowIndex++;
                            }
                        }
                        // Advances after every branch, including header runs, so each such run
                        // moves the next data row down by one.
                        sessionIndex++;
                    }
                });
            }
        };

        // The Timer's thread fires first after 60 s and then every 60 s.
        refreshTimer.schedule(refreshTask, 60000, 60000);
    }

    /**
     * Index i holds the style with id i; the third argument is an ARGB hex colour string.
     */
    public static class DeviceColorList extends ArrayList<StyleConfig> {
        public DeviceColorList() {
            add(new StyleConfig(0, R.color.device_color_0, "#FFddde21"));
            add(new StyleConfig(1, R.color.device_color_1, "#FFff7901"));
            add(new StyleConfig(2, R.color.device_color_2, "#FF2121de"));
            add(new StyleConfig(3, R.color.device_color_3, "#FF21de21"));
            add(new StyleConfig(4, R.color.device_color_4, "#FFde2121"));
            add(new StyleConfig(5, R.color.device_color_5, "#FF21ddde"));
            add(new StyleConfig(6, R.color.device_color_6, "#FF800000"));
            add(new StyleConfig(7, R.color.device_color_7, "#FF008000"));
            add(new StyleConfig(8, R.color.device_color_8, "#FF000080"));
            add(new StyleConfig(9, R.color.device_color_9, "#FF808000"));
            add(new StyleConfig(10, R.color.device_color_10, "#FF800080"));
            add(new StyleConfig(11, R.color.device_color_11, "#FF008080"));
            add(new StyleConfig(12, R.color.device_color_12, "#FFde21dd"));
            add(new StyleConfig(13, R.color.device_color_13, "#FF808080"));
            add(new StyleConfig(14, R.color.device_color_14, "#FF9999ff"));
            add(new StyleConfig(15, R.color.device_color_15, "#FF993366"));
            add(new StyleConfig(16, R.color.device_color_16, "#FFbcbc7e"));
            add(new StyleConfig(17, R.color.device_color_17, "#FF88e2bb"));
            add(new StyleConfig(18, R.color.device_color_18, "#FF660066"));
            add(new StyleConfig(19, R.color.device_color_19, "#FFff8080"));
            add(new StyleConfig(20, R.color.device_color_20, "#FF0066cc"));
            add(new StyleConfig(21, R.color.device_color_21, "#FFccccff"));
        }
    }
}
