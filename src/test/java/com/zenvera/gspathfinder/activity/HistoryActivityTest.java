/*
 * Runs whole record-and-replay flows against the app under Robolectric, with a simulated Handheld
 * reporting two dogs. The @Before resets the app's statics, sends AsyncTask work to a
 * single-thread executor and fakes permissions, network, storage, battery and Bluetooth. It then
 * launches the launcher activity, feeds it a phone fix and a first report, and requires connection
 * state 2. The helpers record a hunt from the quick menu, open history from the drawer and open
 * the first hunt's replay, waiting for it to load. The tests check database rows, the list's start
 * text, marker positions, seeking, renaming and deleting, and KML/GPX export. Every wait goes
 * through settle, which drains the main looper, the background executor and other threads, then
 * moves the clock on.
 */
package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.TimeZone;

import app.db.DogDatabase;
import app.dialog.AppUtils;
import app.map.HistoryFragment;
import app.map.HistoryMapFragment;
import app.map2.TrackingController;
import handheld.Handheld;

/**
 * Recorded hunts, from the launcher: quick menu -> Record hunt, reports from the handheld, Stop
 * recording, drawer -> history -> the hunt's replay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "com.zenvera.gspathfinder."})
public class HistoryActivityTest {
    // Dog ids passed to putDog and sendPosition; the same ids key the HUNTING_GPS dogId column,
    // the replay's dogPolylines and the tracking devices.
    static final int DOG_A = 0x0202, DOG_B = 0x0303;
    Application app;
    Handheld handheld;
    MainActivity2 main;

    /** The app's background tasks, one after the other as AsyncTask runs them. */
    static ExecutorService background;

    /**
     * Lets the app's background tasks and other threads finish and post to the main looper, then
     * runs the phone's clock on.
     */
    static void settle(Duration time) throws Exception {
        // Three rounds because a background task can post to the main looper, which may start
        // another task. Each round idles the looper, then waits on an empty task, which on a
        // single thread runs only after every task submitted before it. The 50 ms sleep gives
        // threads outside the executor time to post.
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            background.submit(() -> { }).get();
            Thread.sleep(50);
        }
        // Advances the looper's clock by time, running the delayed messages that fall due in it.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Before
    public void startFromLauncher() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The phone's clock: today, and it runs as the looper is run.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() / 1000 * 1000);
        background = Executors.newSingleThreadExecutor();
        // Paused-looper AsyncTasks run on this executor, one at a time, which is what lets settle
        // wait for them.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Statics outlive a single test in the same JVM, so each one is set back before the
        // launch.
        MainActivity2.compassModeCode = 2;
        DogDatabase.instance = null;
        DogDatabase.currentHuntId = -1;
        TrackingController.instance = null;
        BTConnectionService.connectionState = 0;
        BTConnectionService.connectedGatt = null;
        BTConnectionService.writeInProgress = false;
        MainActivity2.lastLocation2 = null;
        MainActivity2.viewMode = 1;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO);
        ShadowSettings.setCanDrawOverlays(true);
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi and mobile are both reported as disconnected.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(net).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The phone's battery state, a sticky broadcast on a phone.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        handheld = new Handheld("00:11:22:33:44:55", 0x0101, 0, 1, 0, 1, 80);
        handheld.putDog(2, DOG_A, 0, false, 1);
        handheld.putDog(3, DOG_B, 0, false, 1);
        // commit writes synchronously, so the saved handheld address is in place before the main
        // screen starts and looks for it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hunter", handheld.address).commit();
        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTConnectionService.class), service.onBind(new Intent()));

        // Resolves the manifest's launcher activity for this package and starts it as a real
        // launch would; the cast fails if that activity is not a MainActivity2.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, launcher.activityInfo.name);
        main = MainActivity2Test.alone((MainActivity2) Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get());
        settle(Duration.ofSeconds(1));
        // A 5 m accurate GPS fix near where the dogs report, stamped with the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.49);
        fix.setLongitude(127.24);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle(Duration.ofSeconds(3));
        handheld.advertise(false, 1);
        settle(Duration.ofSeconds(1));
        // Fix 0 arrives before any recording starts, so it is not among the stored hunt fixes.
        report(0, 0);
        assertEquals(2, BTConnectionService.connectionState);
    }

    /** Both dogs report: fix n of dog A at 37.500 + n/1000, of dog B at 37.520 + n/1000. */
    void report(int n, int seconds) throws Exception {
        // With n = 3, dog A reports 37.503 and dog B 37.523, the last-fix values later tests look
        // for.
        handheld.sendPosition(DOG_A, 37.500 + n * 0.001, 127.240, 30.0, 1.5, 0, 2, 80, Handheld.status(false, 1, 1, 3, n));
        handheld.sendPosition(DOG_B, 37.520 + n * 0.001, 127.250, 30.0, 1.5, 0, 3, 80, Handheld.status(false, 1, 1, 3, n));
        settle(Duration.ofSeconds(seconds));
    }

    void quickMenu(int item) {
        // The quick-menu button opens a PopupMenu; its item listener is called directly with the
        // chosen item.
        main.actionButton2.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Quick menu -> Record hunt; both dogs report three fixes ten seconds apart (with a minute's
     * pause after the second when asked); quick menu -> Stop recording. Returns the start (s).
     */
    long recordHunt(boolean pause) throws Exception {
        // Start in seconds on the shadow clock. Without a pause, fix n is sent about 10n s after
        // it, and about 41 s pass before recording stops, so the hunt's end is at least start +
        // 40.
        long start = ShadowSystem.currentTimeMillis() / 1000;
        quickMenu(R.id.history_rec);
        settle(Duration.ofSeconds(10));
        for (int n = 1; n <= 3; n++) {
            report(n, 10);
            if (pause && n == 2) {
                main.mapFragment.bottomInfoView.pauseButton.performClick();
                settle(Duration.ofSeconds(60));
                main.mapFragment.bottomInfoView.resumeButton.performClick();
                settle(Duration.ofSeconds(10));
            }
        }
        quickMenu(R.id.historyr_rec_stop);
        settle(Duration.ofSeconds(1));
        return start;
    }

    /** Drawer -> history. */
    HistoryActivity openHistory() throws Exception {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_history));
        // Built from the intent the drawer started, then settled so the list's loading finishes.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle(Duration.ZERO);
        return history;
    }

    static HistoryFragment list(HistoryActivity history) {
        return (HistoryFragment) history.getSupportFragmentManager().findFragmentByTag("HistoryList");
    }

    /** Taps the first hunt of the list and waits until its fixes are loaded and shown. */
    static HistoryMapFragment openReplay(HistoryActivity history) throws Exception {
        RecyclerView rows = list(history).recyclerView;
        // The RecyclerView gets no layout pass here, so it is measured and laid out by hand at 480
        // by 800, which creates the row views to click.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).findViewById(R.id.fr_container).performClick();
        settle(Duration.ZERO);
        HistoryMapFragment replay = (HistoryMapFragment) history.getSupportFragmentManager().findFragmentByTag("HistoryMap");
        // Fires global-layout listeners on the map view. The loop then polls at most 50 times
        // until loadDogTask exists and has FINISHED.
        replay.mapFragment.getView().getViewTreeObserver().dispatchOnGlobalLayout();
        for (int i = 0; i < 50 && (replay.loadDogTask == null || replay.loadDogTask.getStatus() != AsyncTask.Status.FINISHED); i++) {
            settle(Duration.ZERO);
        }
        shown(replay);
        return replay;
    }

    /** Waits until the replay has shown the time it was moved to (its loading cover is gone). */
    static void shown(HistoryMapFragment replay) throws Exception {
        // Polls at most 50 settles while the loading cover is still visible.
        for (int i = 0; i < 50 && replay.pbLoading.isShown(); i++) settle(Duration.ZERO);
    }

    /** Taps the toolbar's action of that title, as shown (not in the overflow). */
    static void toolbarAction(HistoryActivity history, int title) {
        // Searches only the toolbar's visible views, so an action sitting in the overflow is not
        // found and the assertion names the missing title.
        View action = find(history.toolbar, history.getString(title));
        assertNotNull("no toolbar action " + history.getString(title), action);
        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        // Depth-first; returns the first shown TextView whose text equals the given string.
        // contentEquals compares any CharSequence, spans included.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static LatLng marker(HistoryMapFragment replay, int dogId) {
        // Each dog's replay line is looked up by dog id, and its main marker gives the dog's
        // current replay position.
        return replay.dogPolylines.get(dogId).mainMarker.getPosition();
    }

    static void assertAt(double lat, double lng, LatLng at) {
        // A tolerance of 1e-5 is well below the 0.001 step between fixes, so a neighbouring fix
        // would fail.
        assertEquals(lat, at.latitude, 1e-5);
        assertEquals(lng, at.longitude, 1e-5);
    }

    @Test
    public void recordStoresTheSentFixesAndTheListShowsTheStart() throws Exception {
        long start = recordHunt(false);
        DogDatabase db = DogDatabase.getInstance(app);
        for (int dog : new int[] {DOG_A, DOG_B}) {
            // Rows are ordered by idx, and only fixes 1 to 3 are expected, at 37.500 + n/1000 for
            // dog A and 37.520 + n/1000 for dog B.
            Cursor fixes = db.database.rawQuery("SELECT latitude FROM HUNTING_GPS WHERE dogId = ? ORDER BY idx", new String[] {String.valueOf(dog)});
            assertEquals(3, fixes.getCount());
            for (int n = 1; fixes.moveToNext(); n++)
                assertEquals((dog == DOG_A ? 37.500 : 37.520) + n * 0.001, fixes.getDouble(0), 1e-5);
            fixes.close();
        }

        HistoryActivity history = openHistory();
        HistoryFragment list = list(history);
        assertEquals(start, (long) list.historyItems.get(0).timestamp);
        assertTrue(list.historyItems.get(0).endTime >= start + 40);
        RecyclerView rows = list.recyclerView;
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // The offset is passed in seconds; a zone at UTC+9, for example, gives 32400000 / 1000 =
        // 32400.
        assertEquals(AppUtils.formatDateTime(history, start, TimeZone.getDefault().getRawOffset() / 1000),
                ((TextView) rows.getChildAt(0).findViewById(R.id.tv_his_reg)).getText().toString());
    }

    @Test
    public void replayPlaysThroughThePauseToEachDogsLastFix() throws Exception {
        recordHunt(true);
        HistoryMapFragment replay = openReplay(openHistory());
        replay.btPlay.performClick();
        // Waits at most 40 rounds of 250 ms of clock time for playback to stop by itself.
        for (int i = 0; i < 40 && replay.playing; i++) settle(Duration.ofMillis(250));
        assertFalse(replay.playing);
        // Playback ends with each marker on its dog's third fix.
        assertAt(37.503, 127.240, marker(replay, DOG_A));
        assertAt(37.523, 127.250, marker(replay, DOG_B));
    }

    @Test
    public void nextPutsEachMarkerOnTheFixOfThatTime() throws Exception {
        recordHunt(false);
        HistoryMapFragment replay = openReplay(openHistory());
        // Next twice: 4 steps of ten seconds, the time of the third fix.
        for (int i = 0; i < 2; i++) {
            // Each press is sent as a raw down and up touch pair at time 0, then shown waits for
            // the replay to redraw.
            replay.btNext.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            replay.btNext.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            shown(replay);
        }
        assertEquals(4, replay.seekBarHistory.getProgress());
        assertAt(37.503, 127.240, marker(replay, DOG_A));
        assertAt(37.523, 127.250, marker(replay, DOG_B));
    }

    @Test
    public void prevRewindsTheReplayAndLeavesTheMainScreensTrails() throws Exception {
        recordHunt(false);
        HistoryMapFragment replay = openReplay(openHistory());
        // Moves to step 4 first, so Prev has somewhere to rewind from; it must return to 0.
        replay.seekBarHistory.setProgress(4);
        replay.btPrev.performClick();
        shown(replay);
        assertEquals(0, replay.seekBarHistory.getProgress());
        // The map host keeps what setVisible gave each line.
        for (int dog : new int[] {DOG_A, DOG_B})
            assertTrue(ReflectionHelpers.<Boolean>getField(TrackingController.getInstance(main).devices.get(dog).trail, "visible"));
    }

    @Test
    public void seekIntoThePauseJumpsToTheResume() throws Exception {
        recordHunt(true);
        HistoryMapFragment replay = openReplay(openHistory());
        // Paused from 25 s to 85 s: drop the thumb at 40 s.
        replay.seekBarHistory.setProgress(4);
        // setProgress alone never calls onStopTrackingTouch, so the listener is called directly to
        // act as if the thumb was released.
        shadowOf(replay.seekBarHistory).getOnSeekBarChangeListener().onStopTrackingTouch(replay.seekBarHistory);
        shown(replay);
        // Step 4 falls inside the pause and must move to step 9 or later. Each step is 10 s, so
        // currentPlaybackTime must equal progress times 10.
        assertTrue(replay.seekBarHistory.getProgress() >= 9);
        assertEquals(replay.seekBarHistory.getProgress() * 10, replay.currentPlaybackTime);
    }

    @Test
    public void renameAndDelete() throws Exception {
        recordHunt(false);
        HistoryActivity history = openHistory();
        HistoryMapFragment replay = openReplay(history);
        toolbarAction(history, R.string.appbar_menu_edit);
        replay.rootView.findViewById(R.id.fr_title).performClick();
        replay.etEditName.setText("Creek");
        toolbarAction(history, R.string.save);
        assertEquals("Creek", replay.tvTitle.getText().toString());
        // The only recorded hunt is looked up as id 1; column 1 of its row holds the new name.
        Cursor hunt = DogDatabase.getInstance(app).getHunt(1);
        assertEquals("Creek", hunt.getString(1));
        hunt.close();

        // The first dialog confirms the delete. The loop then settles, at most 30 times, until the
        // latest dialog's positive button is no longer shown, and taps that dialog's negative
        // button.
        replay.rootView.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog done = null;
        for (int i = 0; i < 30 && (done = ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isShown(); i++)
            settle(Duration.ZERO);
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(Duration.ZERO);
        // Deleting must clear the hunt, its dogs and its fixes from all three tables.
        for (String table : new String[] {"HUNTING", "HUNTING_DOG", "HUNTING_GPS"}) {
            Cursor rows = DogDatabase.getInstance(app).database.rawQuery("SELECT count(*) FROM " + table, null);
            rows.moveToFirst();
            assertEquals(table, 0, rows.getInt(0));
            rows.close();
        }
        // historyItems may hold null entries, so only non-null ones are counted.
        assertEquals(0, list(history).historyItems.stream().filter(item -> item != null).count());
    }

    /** Edit -> the share button: a KML and a GPX go out through the FileProvider, with each dog's fixes. */
    @Test
    public void exportSharesTheKmlAndGpx() throws Exception {
        recordHunt(false);
        HistoryActivity history = openHistory();
        HistoryMapFragment replay = openReplay(history);
        toolbarAction(history, R.string.appbar_menu_edit);
        replay.rootView.findViewById(R.id.fr_email).performClick();
        Intent share = null;
        // The export runs in the background; polls at most 30 settles for the share intent.
        for (int i = 0; i < 30 && share == null; i++) {
            settle(Duration.ZERO);
            share = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        for (Uri file : files) {
            // Files are shared through the FileProvider whose authority is the app's package name.
            assertEquals("com.zenvera.gspathfinder", file.getAuthority());
            String text = read(app.getContentResolver().openInputStream(file));
            assertTrue(file + " has dog A's last fix", text.contains("37.503"));
            assertTrue(file + " has dog B's last fix", text.contains("37.523"));
            if (file.getPath().endsWith(".kml")) {
                assertFalse("every element is in the KML namespace", text.contains("xmlns=\"\""));
                assertTrue("placemarks point at their style by #id", text.contains("<styleUrl>#"));
            }
        }
    }

    /** Edit -> Save: the KML and then the GPX are written to the documents the user picks. */
    @Test
    public void saveWritesBothFilesToThePickedDocuments() throws Exception {
        recordHunt(false);
        HistoryActivity history = openHistory();
        HistoryMapFragment replay = openReplay(history);
        toolbarAction(history, R.string.appbar_menu_edit);
        replay.rootView.findViewById(R.id.fr_file_create).performClick();
        // For each type, KML first and then GPX, waits for the create-document request and makes
        // an empty file under the title it suggests. It returns that file's Uri as the picked
        // result, then reads back what was written.
        File folder = new File("target/picked");
        folder.mkdirs();
        for (String type : new String[] {"text/kml", "text/gpx"}) {
            ShadowActivity.IntentForResult pick = null;
            for (int i = 0; i < 30 && pick == null; i++) {
                settle(Duration.ZERO);
                pick = shadowOf(history).getNextStartedActivityForResult();
            }
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
            assertEquals(type, pick.intent.getType());
            File picked = new File(folder, pick.intent.getStringExtra(Intent.EXTRA_TITLE));
            picked.delete();
            picked.createNewFile();
            shadowOf(history).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            settle(Duration.ZERO);
            String text = read(new FileInputStream(picked));
            assertTrue(picked + " has dog A's last fix", text.contains("37.503"));
        }
    }

    /** Edit -> Save, with a KML document that can't be opened: no crash, the GPX is still asked for. */
    @Test
    public void saveGoesOnToTheGpxWhenTheKmlDocumentCannotBeOpened() throws Exception {
        recordHunt(false);
        HistoryActivity history = openHistory();
        HistoryMapFragment replay = openReplay(history);
        toolbarAction(history, R.string.appbar_menu_edit);
        replay.rootView.findViewById(R.id.fr_file_create).performClick();
        ShadowActivity.IntentForResult pick = null;
        for (int i = 0; i < 30 && pick == null; i++) {
            settle(Duration.ZERO);
            pick = shadowOf(history).getNextStartedActivityForResult();
        }
        assertEquals("text/kml", pick.intent.getType());
        // The folder does not exist, so the KML document cannot be opened; the next request must
        // still be for the GPX.
        File unreachable = new File("target/no-such-folder/hunt.kml");
        shadowOf(history).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(unreachable)));
        settle(Duration.ZERO);
        assertEquals("text/gpx", shadowOf(history).getNextStartedActivityForResult().intent.getType());
    }

    static String read(InputStream in) throws Exception {
        // The stream is closed even when reading fails, and its bytes are decoded as UTF-8.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
