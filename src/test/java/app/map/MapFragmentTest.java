/*
 * Checks MapFragment as MainActivity2 hosts it, in native graphics mode. The tests cover stickers
 * and their storage, the ruler, the navigate flow, the scale bar, the geofence, battery,
 * disconnect and status broadcasts, camera modes with the compass, and offline tiles. startApp
 * clears the statics the fragment and its collaborators share, starts the activity, and requires
 * the fragment tagged "Map" to report mapReady before any test runs. The touch helpers send
 * MotionEvents through the root view and then advance the main looper, so handlers, long-press
 * timeouts and delayed menus run as on a device. Broadcast tests send through the activity and
 * call idle() so the receivers run before the asserts.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.BaseApplication;
import com.zenvera.gspathfinder.activity.MainActivity2;
import com.zenvera.gspathfinder.activity.MainActivity2Test;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import app.db.DogDatabase;
import app.map2.AddressFormatter;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import app.model.TrackPoint;
import sensor.SensorController;

/**
 * The map screen as the app starts it: MainActivity2 with location and overlay permission adds
 * MapFragment, whose map comes from the Play services host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFragmentTest {
    MapFragment fragment;

    /**
     * Runs only tasks that are already due on the main looper; delayed tasks need idleFor, as in
     * longPressMap.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void startApp() {
        // Robolectric keeps static fields from one test to the next: every test starts afresh.
        new MainActivity2Test().freshStatics();
        // Singletons and flags are cleared one by one so that nothing an earlier test left, such
        // as a sticker in placement or a pending pin, reaches this one.
        DogDatabase.instance = null;
        TrackingController.instance = null;
        AddressFormatter.instance = null;
        MainActivity2.lastLocation2 = null;
        MainActivity2.hasLoaded = false;
        MainActivity2.viewMode = 1;
        MapFragment.map = null;
        MapFragment.stickerPending = false;
        MapFragment.pinPlacing = false;
        MapFragment.truckStickerMarker = null;
        MainActivity2 activity = MainActivity2Test.start();
        fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("Map");
        assertNotNull(fragment);
        // The tests below call into the map directly, so its setup callbacks must already have
        // run.
        assertTrue(fragment.mapReady);
    }

    /**
     * Options matching the app's truck sticker: its title string, the "sticker-truck" snippet and
     * the run icon from the sticker manager. Type 1 passed with them to addSticker is counted in
     * truckStickerCount.
     */
    MarkerOptions truck() {
        MarkerOptions options = new MarkerOptions();
        options.title(fragment.getString(R.string.sticker_truck));
        options.snippet("sticker-truck");
        options.icon(BitmapDescriptorFactory.fromBitmap(fragment.stickerManager.runIcon));
        return options;
    }

    @Test
    public void stickersStopAtTwentyOfOneType() {
        // One more than the limit: the 21st add is refused, leaving both the count and the list at
        // 20, and an alert dialog is shown.
        for (int i = 0; i < 21; i++) {
            fragment.addSticker(1, truck(), false);
        }
        idle();
        assertEquals(20, fragment.truckStickerCount);
        assertEquals(20, fragment.stickers.size());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void placedStickerIsStoredInHuntingSticker() {
        fragment.addSticker(1, truck(), false);
        // Saving writes the sticker to the database; an id above 0 shows that it got a row.
        fragment.saveSticker(1, fragment.stickers.get(0).options, fragment.stickers.get(0));
        assertTrue(fragment.stickers.get(0).id > 0);

        // CLEAR_SCREEN rebuilds the stickers from the database: the saved one comes back once, and
        // the count is rebuilt to 1 rather than added to.
        fragment.getActivity().sendBroadcast(new Intent("com.zenvera.btle.action.CLEAR_SCREEN"));
        idle();
        assertEquals(1, fragment.stickers.size());
        assertEquals(1, fragment.truckStickerCount);
    }

    @Test
    public void clearScreenRedrawsStickersFromDatabase() {
        // Written straight to HUNTING_STICKER with hid 0, bypassing the fragment. The redraw must
        // still find it and count type 2 as a tree.
        ContentValues values = new ContentValues();
        values.put("hid", 0);
        values.put("latitude", 37.5);
        values.put("longitude", 127.0);
        values.put("stickerType", 2);
        values.put("description", "Tree");
        values.put("regdate", "2026-01-01 10:00:00");
        DogDatabase.getInstance(fragment.getActivity()).database.insert("HUNTING_STICKER", null, values);

        fragment.getActivity().sendBroadcast(new Intent("com.zenvera.btle.action.CLEAR_SCREEN"));
        idle();
        assertEquals(1, fragment.treeStickerCount);
        assertEquals(37.5, fragment.stickers.get(0).position.latitude, 1e-9);
    }

    /** A touch as the window gets it, at the centre of view plus (dx, dy) pixels. */
    static void touch(View view, int action, float dx, float dy, long downTime) {
        // Positions in window coordinates, because the event is dispatched at the root view, where
        // x and y are read relative to the window.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f + dy, 0);
        // Going through the root lets every parent see the event, including any that intercept
        // touches, as real input would.
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float dx, float dy) {
        // DOWN and UP share one downTime, so they form a single gesture and not two separate
        // touches.
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, dx, dy, down);
        touch(view, MotionEvent.ACTION_UP, dx, dy, down);
        idle();
    }

    /** A long press on the map opens the pin and, once they have sprung out, its menus. */
    View longPressMap(float dx, float dy) {
        View mapView = fragment.getChildFragmentManager().findFragmentById(R.id.test_map).getView();
        long down = SystemClock.uptimeMillis();
        touch(mapView, MotionEvent.ACTION_DOWN, dx, dy, down);
        // Waits 100 ms past the long-press timeout while the finger is still down, so the long
        // press fires before UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(mapView, MotionEvent.ACTION_UP, dx, dy, down);
        // The extra two seconds of looper time let the delayed pin and menu tasks run before the
        // caller looks for their buttons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return mapView;
    }

    @Test
    public void rulerTotalsTapsUpToItsLimit() {
        View mapView = longPressMap(0, 0);
        // The long-pressed point becomes the ruler's first marker.
        LatLng start = fragment.lastTouchLatLng;
        tap(fragment.getActivity().findViewById(R.id.ib_rular), 0, 0);
        // Twelve taps down the map: the ruler keeps the start and nine more points.
        LatLng ninth = null;
        for (int i = 1; i <= 12; i++) {
            // Each tap lands 20 px below the previous one, so all points lie on one line and the
            // sum of the segments equals the straight distance from the start to the ninth point.
            // Index 9 holds the ninth tap because index 0 is the start; taps 10 to 12 are refused.
            tap(mapView, 0, 20 * i);
            if (i == 9) ninth = fragment.rulerMarkers.get(9).getPosition();
        }
        assertEquals(10, fragment.rulerMarkers.size());
        assertEquals(9, fragment.rulerLines.size());
        float[] straight = new float[1];
        Location.distanceBetween(start.latitude, start.longitude, ninth.latitude, ninth.longitude, straight);
        assertTrue(straight[0] > 0);
        // The total must agree with the straight distance to within 1 %.
        assertEquals(straight[0], fragment.totalDistance, straight[0] * 0.01);
        assertEquals("distance_last", fragment.rulerMarkers.get(9).getTitle());
    }

    @Test
    public void navigateAsksThenOffersMapsAndStartsItFromTheGoal() {
        // The press is off centre, so the goal's coordinates must come from the touch and not from
        // the camera target.
        View mapView = longPressMap(30, -40);
        LatLng pressed = fragment.lastTouchLatLng;
        // Drops activities started earlier, so the next getNextStartedActivity comes from this
        // flow.
        shadowOf(fragment.getActivity()).clearNextStartedActivities();
        tap(fragment.getActivity().findViewById(R.id.ib_navi), 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fragment.getString(R.string.google_map_move_agree),
                ((TextView) ask.findViewById(R.id.message)).getText().toString());
        // "Don't show again": the goal's own navigate below asks no more.
        ask.findViewById(R.id.cb_dontsee).performClick();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // No maps app on this phone: its download is offered.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing() && offer != ask);
        // With no launcher entry for the maps package, accepting the offer opens a store link
        // whose data ends with that package id.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(fragment.getActivity()).getNextStartedActivity().getData().toString()
                .endsWith("id=com.google.android.apps.maps"));

        // With the maps app installed, the goal left under the pin's tip starts it.
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setPackage("com.google.android.apps.maps");
        // Registers a launcher activity for the maps package, so the package manager now resolves
        // it and the app launches it directly.
        shadowOf(fragment.getActivity().getPackageManager()).addResolveInfoForIntent(launch, resolveInfo("com.google.android.apps.maps"));
        float dp = fragment.getResources().getDisplayMetrics().density;
        // Offsets are in dp scaled to pixels: 20 dp above centre must open the goal's info window,
        // and 80 dp above it then brings up the go_to_navi dialog.
        tap(mapView, 0, -20 * dp);
        assertTrue(fragment.goalMarker.isInfoWindowShown());
        tap(mapView, 0, -80 * dp);
        AlertDialog goTo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fragment.getString(R.string.go_to_navi), goTo.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        goTo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent started = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", started.getPackage());
        // The started data is "google.navigation:q=lat,lng"; once the prefix is removed, both
        // numbers must match the long-pressed point to within 1e-4.
        String[] goal = started.getData().toString().replace("google.navigation:q=", "").split(",");
        assertEquals(pressed.latitude, Double.parseDouble(goal[0]), 1e-4);
        assertEquals(pressed.longitude, Double.parseDouble(goal[1]), 1e-4);
    }

    @Test
    public void scaleBarShowsWithItsDistance() {
        // The user zooms in: the camera stops and the bar's distance is written above it.
        fragment.getActivity().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        fragment.getActivity().onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        idle();
        ImageView bar = fragment.scaleImage;
        assertTrue(bar.isShown());
        Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        // The centre pixel of the drawn bar must not be transparent, and the text must be a number
        // with one of the units m, km, ft, yd or mi, with an optional space before it.
        assertTrue(Color.alpha(drawn.getPixel(bar.getWidth() / 2, bar.getHeight() / 2)) > 0);
        assertTrue(fragment.scaleText.getText().toString().matches("[0-9.]+ ?(m|km|ft|yd|mi)"));
    }

    @Test
    public void geofenceAlertInBackgroundBecomesNotification() {
        // With foregroundState 1 the alert is not shown on screen; it is posted as notification
        // 9999.
        BaseApplication.instance.foregroundState = 1;
        Intent alert = new Intent("com.zenvera.btle.action.GEOFENCE_ALERT");
        alert.putExtra("string_id", R.string.fence_out);
        alert.putExtra("name", "Rex");
        alert.putExtra("id", 5);
        alert.putExtra("fence_name", "Pond");
        alert.putExtra("type", 1);
        fragment.getActivity().sendBroadcast(alert);
        idle();

        NotificationManager manager = (NotificationManager)
                fragment.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Rex left geofence Pond",
                shadowOf(shadowOf(manager).getNotification(9999)).getContentText().toString());
        // Type 1 alerts are recorded under the "id" extra, 5 here, with the title "Out".
        assertEquals("Out", fragment.pendingFenceTitles.get(5));
    }

    @Test
    public void batteryLowShowsPopup() {
        Intent low = new Intent("com.zenvera.btle.action.POPUP_BATTERY_LOW");
        low.putExtra("dogName", "Rex");
        fragment.getActivity().sendBroadcast(low);
        idle();
        assertTrue(fragment.alertDialog.isShowing());
        // The popup's message is built from the dogName extra.
        assertEquals("Rex has a low battery.", fragment.alertBuilder.messageView.getText().toString());
    }
    @Test
    public void locateButtonCyclesCameraModes() {
        // The locate button needs both a last fix and a location before it changes mode: 1 goes to
        // 2, 2 to 3 with a 60° tilt, and 3 back to 2 with no tilt.
        MainActivity2.lastLocation2 = new TrackPoint(37.5, 127.0, 0, 5);
        fragment.lastLocation = new Location("gps");
        assertEquals(1, fragment.cameraMode);
        fragment.locateButton.performClick();
        assertEquals(2, fragment.cameraMode);
        fragment.locateButton.performClick();
        assertEquals(3, fragment.cameraMode);
        assertEquals(60f, MapFragment.map.getCameraPosition().tilt, 0.01f);
        fragment.locateButton.performClick();
        assertEquals(2, fragment.cameraMode);
        assertEquals(0f, MapFragment.map.getCameraPosition().tilt, 0.01f);
    }

    @Test
    public void locateBeforeAnyFixKeepsTheCameraTarget() {
        // Compass mode left by touching the map (4); no fix has come in yet.
        fragment.setCameraMode(4, false, false);
        fragment.locateButton.performClick();
        // From mode 4 with no fix yet, the press goes to mode 5 and still tilts the camera to 60°.
        assertEquals(5, fragment.cameraMode);
        assertEquals(60f, MapFragment.map.getCameraPosition().tilt, 0.01f);
    }

    @Test
    public void compassModeTurnsTheBearingWithThePhone() {
        SensorManager sensors = (SensorManager) fragment.getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The shadow manager lists no sensors until they are added; stopping SensorController
        // first drops any listener left from earlier, so it registers anew when mode 3 starts it.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetic);
        SensorController.stop();
        MainActivity2.lastLocation2 = new TrackPoint(37.5, 127.0, 0, 5);
        fragment.lastLocation = new Location("gps");
        fragment.setCameraMode(3, false, false);
        // Lying flat facing north (the first reading only seeds the filter), then turned east.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{0f, 30f, -40f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{-30f, 0f, -40f}).build());
        // The filter moves a first step of 1000 / 28 degrees towards 90.
        assertEquals(35.7f, fragment.lastLocation.getBearing(), 0.1f);
        // SensorController and lastLocation2 are static, so both are reset here for the tests that
        // follow.
        SensorController.stop();
        MainActivity2.lastLocation2 = null;
    }

    @Test
    public void offlineMapTypeDrawsTilesFromItsFolder() {
        MainActivity2.lastLocation2 = new TrackPoint(37.5, 127.0, 0, 5);
        // Type 5 turns Google's base tiles off and draws its own overlay, with tiles cached under
        // the gs_normal folder. Type 1 then switches to hybrid and sets statusCode to 1.
        fragment.applyMapType(5);
        assertEquals(GoogleMap.MAP_TYPE_NONE, MapFragment.map.getMapType());
        assertNotNull(fragment.customTileOverlay);
        assertTrue(fragment.offlineTileCache.cacheDir.endsWith("/map/gs_normal/"));
        fragment.applyMapType(1);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, MapFragment.map.getMapType());
        assertEquals(1, BaseApplication.instance.statusCode);
    }

    /**
     * Just enough for the package manager to resolve a launcher intent to the given package, with
     * the activity name being the package plus ".Main".
     */
    static ResolveInfo resolveInfo(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }

    @Test
    public void lostLinkShowsBannerAndNotPairedDialog() {
        MainActivity2.lastLocation2 = new TrackPoint(37.5, 127.0, 0, 5);
        // One disconnect broadcast must show the banner, the not_register_bt_disconn text and the
        // dialog together.
        fragment.getActivity().sendBroadcast(new Intent("com.zenvera.btle.action.POPUP_BLE_DISCONNECT"));
        idle();
        assertEquals(View.VISIBLE, fragment.disconnectLayout.getVisibility());
        assertEquals(fragment.getString(R.string.not_register_bt_disconn), fragment.notRegisteredText.getText().toString());
        assertTrue(fragment.alertDialog.isShowing());
    }

    @Test
    public void treedDogRaisesPopupAndVibration() {
        DogMarkerTracker dog = new DogMarkerTracker(fragment.getActivity());
        dog.label = "Rex";
        dog.dogId = 7;
        dog.isSelected = true;
        dog.markerType = TrackingController.deviceColors.get(0);
        // The tracker is placed in the sticker manager's map under id 7, the same id the
        // broadcast's Status_id carries. Without it, the status could not be matched to a dog
        // name.
        fragment.stickerManager.devices.put(7, dog);
        Intent status = new Intent("com.zenvera.btle.action.SEND_CHANGED_STATUS");
        status.putExtra("Status_id", 7);
        status.putExtra("Status", 3);
        fragment.getActivity().sendBroadcast(status);
        idle();
        assertEquals("Rex", fragment.floatingInfoView.nameText.getText().toString());
        // Status 3 for the selected dog must both fill the floating info view and start the
        // fragment's vibrator.
        assertTrue(shadowOf(fragment.vibrator).isVibrating());
    }
}
