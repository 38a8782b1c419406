/*
 * Starts the main screen under Robolectric and checks its start-up gate, drawer, tabs, collar
 * commands, volume-key zoom and deferred list refresh. Static state on MainActivity2,
 * TrackingController and BTConnectionService survives from test to test, so freshStatics resets it
 * and removes network info before any activity is built. The start helper grants location and
 * overlay, builds the activity, cancels the location timers of screens started earlier and idles
 * the looper; OfflineMapsTest reuses it. One test connects a simulated handheld through a real
 * BTConnectionService to show a nick command reaches it.
 */
package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.map.MapFragment;
import handheld.Handheld;
import app.map2.TrackingController;
import app.map.TrackingFragment;

/**
 * The main screen as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {

    @Before
    public void freshStatics() {
        // These statics outlive a single test in the same JVM, so each test begins from the same
        // view mode, compass mode and disconnected link.
        MainActivity2.lastLocation2 = null;
        MainActivity2.viewMode = 1;
        MainActivity2.catMode = 0;
        MainActivity2.compassModeCode = 2;
        TrackingController.instance = null;
        BTConnectionService.connectionState = 0;
        BTConnectionService.connectedGatt = null;
        // No network in tests: the start-up version check takes its no-internet path.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Static, so it keeps the screens built by earlier tests until the next alone call cancels
     * their timers.
     */
    static final List<MainActivity2> started = new ArrayList<>();

    /**
     * Each test's app stands for a fresh process: the main screens that earlier tests started
     * stop their 2 s location sends, which would otherwise write to this test's link.
     */
    public static MainActivity2 alone(MainActivity2 activity) {
        // Cancels every earlier screen before clearing the list; afterwards the new activity is
        // its only entry.
        for (MainActivity2 earlier : started) MainActivity2.cancelPollTimer(earlier);
        started.clear();
        started.add(activity);
        return activity;
    }

    /** Starts the launcher screen with location and overlay granted, as a user would have. */
    public static MainActivity2 start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        // setup() creates, starts and resumes the screen; alone() then stops earlier screens'
        // timers, so none of their sends run during the idle that follows.
        MainActivity2 activity = alone(Robolectric.buildActivity(MainActivity2.class).setup().get());
        idle();
        return activity;
    }

    @Test
    public void firstStartWithoutPermissionOpensIntroForResult() {
        // Nothing is granted here, so the screen is expected to open the intro for result with
        // request code 99 and not yet create its map fragment.
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ShadowActivity.IntentForResult intro = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntroActivity2.class.getName(), intro.intent.getComponent().getClassName());
        assertEquals(99, intro.requestCode);
        assertEquals(null, activity.mapFragment);

        // The intro screen hands back 99 once everything is granted: set-up runs.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        // Returning 99 once the permissions are granted runs the deferred set-up, which is
        // expected to add the fragment tagged "Map".
        shadowOf(activity).receiveResult(intro.intent, 99, null);
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Map"));
    }

    @Test
    public void drawerItemOpensItsScreen() {
        MainActivity2 activity = start();
        // Selecting the list item is expected both to start DogListActivity and to toast the
        // internet-connection message, since freshStatics left no network.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_list));
        assertEquals(DogListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.internet_connection)));
        // Items 8 and 9 of drawer_menu stay hidden.
        assertEquals(false, activity.navigationView.getMenu().getItem(8).isVisible());
        assertEquals(false, activity.navigationView.getMenu().getItem(9).isVisible());
    }

    @Test
    public void compassAndRecallTabsAddTheirFragments() {
        MainActivity2 activity = start();
        // The compass tab sets viewMode 2 and adds "Compass". With autoCenter set, the action
        // button then sets viewMode 3 and adds a TrackingFragment tagged "Recall".
        activity.compassTabButton.performClick();
        idle();
        assertEquals(2, MainActivity2.viewMode);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Compass"));

        activity.autoCenter = true;
        activity.actionButton.performClick();
        idle();
        assertEquals(3, MainActivity2.viewMode);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Recall") instanceof TrackingFragment);
    }

    @Test
    public void recallWithNothingSelectedIsRefused() {
        MainActivity2 activity = start();
        // With no target selected, the recall is refused with a toast and nothing is sent.
        activity.sendRecallCommand(true, false);
        assertEquals(activity.getString(R.string.p_key_none_select_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void collarCommandWhileDisconnectedShowsAlert() {
        MainActivity2 activity = start();
        // A nick broadcast for target 3 at level "50". With connectionState 0 from freshStatics,
        // the screen is expected to show an alert instead of sending.
        Intent nick = new Intent("com.zenvera.btle.action.SEND_RECALL_N");
        nick.putExtra("targetIdx", 3);
        nick.putExtra("level", "50");
        activity.sendBroadcast(nick);
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void nickCommandReachesTheHandheld() throws Exception {
        MainActivity2 activity = start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A simulated handheld at this address with one dog registered at 0x0202; the broadcast
        // below targets that same value.
        Handheld handheld = new Handheld("00:11:22:33:44:55", 0x0101, 0, 1, 0, 1, 80);
        handheld.putDog(2, 0x0202, 0, false, 1);
        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        service.setContext(activity);
        assertTrue(service.start());
        // Connects, lets the handheld advertise and settles until connectionState reaches 2. The
        // service is then handed to the activity so the broadcast is sent through it.
        service.connect(handheld.address);
        handheld.advertise(false, 1);
        DogListActivityTest.settle();
        assertEquals(2, BTConnectionService.connectionState);
        activity.btService = service;

        // Only growth of the handheld's received list is checked, so frames sent while connecting
        // don't affect the result.
        int sent = handheld.received.size();
        Intent nick = new Intent("com.zenvera.btle.action.SEND_RECALL_N");
        nick.putExtra("targetIdx", 0x0202);
        nick.putExtra("level", "50");
        activity.sendBroadcast(nick);
        idle();
        assertTrue(handheld.received.size() > sent);
    }

    @Test
    public void volumeKeyZoomsWhenSetToZoom() {
        MainActivity2 activity = start();
        // Written after start, so the key handling reads this "0" setting when the key is pressed.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("volumeButton", "0").commit();
        MapFragment map = activity.mapFragment;
        int zoom = map.defaultZoom;
        // One down/up pair is one zoom step: both defaultZoom and the camera zoom rise by exactly
        // 1.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(zoom + 1, map.defaultZoom);
        assertEquals(zoom + 1, MapFragment.map.getCameraPosition().zoom, 1e-6);

        // Zoom in stops at 21.
        for (int i = 0; i < 30; i++) {
            activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        }
        // After 30 more steps, the zoom is expected to sit at the 21 cap rather than keep rising.
        assertEquals(21, map.defaultZoom);
    }

    @Test
    public void listUpdateWhileRecallHiddenWaitsForThePanel() {
        MainActivity2 activity = start();
        // Opens recall and then returns to the map tab, so the TrackingFragment exists but is
        // hidden when the list update arrives.
        activity.actionButton.performClick();
        idle();
        activity.autoCenter = true;
        activity.mapTabButton.performClick();
        idle();
        TrackingFragment recall = activity.trackingFragment;

        activity.sendBroadcast(new Intent("com.zenvera.btle.action.UPDATE_DOG_LIST"));
        idle();
        // While hidden, the fragment only flags the update; flushPending applies it and clears the
        // flag.
        assertTrue(recall.pendingFlag);
        recall.flushPending();
        assertEquals(false, recall.pendingFlag);
    }
}
