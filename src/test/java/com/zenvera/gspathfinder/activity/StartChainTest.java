/*
 * Follows the main screen's start-up after launch, covering the fragments it builds and what the
 * first GPS position starts. That position starts and binds the connection service, which either
 * connects to the saved handheld or shows the not-paired popup when none is saved. A Handheld
 * object with a fixed address and one dog advertises to the app. Positions reach the app through
 * the shadow location manager, and settle waits for the background work between steps. Set-up
 * clears the static map and state and makes the service bindable before every test.
 */
package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.map.MapFragment;
import app.map.TrackingFragment;
import app.map.CompassFragment;
import handheld.Handheld;

/**
 * The start chain's jobs after the launcher: set-up, the first fix, the handheld link and the
 * not-paired popup (dogs on the map are in app.map.DogsOnMapTest). Launcher to IntroActivity2 and back is in MainActivity2Test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
    /**
     * The id given to the single dog put on the handheld in set-up.
     */
    static final int DOG_ID = 0x0202;

    Application app;
    Handheld handheld;
    BTConnectionService service;

    @Before
    public void fresh() {
        new MainActivity2Test().freshStatics();
        // Cleared so the check that set-up creates the map cannot pass on a map left by an earlier
        // test.
        MapFragment.map = null;
        app = RuntimeEnvironment.getApplication();
        handheld = new Handheld("00:11:22:33:44:55", 0x0101, 0, 1, 0, 1, 80);
        handheld.putDog(2, DOG_ID, 0, false, 1);
        // The system creates the service when the app binds it.
        service = Robolectric.setupService(BTConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTConnectionService.class), service.onBind(new Intent()));
    }

    /**
     * Uses DogListActivityTest's wait, so every step here waits the same way.
     */
    static void settle() throws InterruptedException {
        DogListActivityTest.settle();
    }

    /** A GPS fix at this place, now, as the phone's location provider reports it. */
    public static void feedFix(double latitude, double longitude) {
        // An accuracy of 5 and the current time give a recent, precise position. simulateLocation
        // hands it to the listeners registered with the location manager.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The main screen with the saved handheld in range, after the first fix and the handheld's answer. */
    MainActivity2 connectedMain() throws InterruptedException {
        // Bluetooth is on and the handheld's address is saved under "hunter" before start, so the
        // service has a device to look for once it runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hunter", handheld.address).commit();
        MainActivity2 activity = MainActivity2Test.start();
        // Start alone does not bind the service; the first position fed below does.
        assertNull(activity.btService);
        feedFix(37.49, 127.24);
        settle();
        // The handheld advertises only after the service is up, and settle after each step lets
        // the app react before the next one.
        handheld.advertise(false, 1);
        settle();
        return activity;
    }

    @Test
    public void setupBuildsMapCompassAndEcollarFragments() {
        MainActivity2 activity = MainActivity2Test.start();
        assertTrue(activity.compassFragment instanceof CompassFragment);
        assertTrue(activity.trackingFragment instanceof TrackingFragment);
        // The map fragment is registered under the tag "Map", is resumed after setup, and the
        // static map is set by then.
        assertSame(activity.mapFragment, activity.getSupportFragmentManager().findFragmentByTag("Map"));
        assertTrue(activity.mapFragment.isResumed());
        assertNotNull(MapFragment.map);
    }

    @Test
    public void firstFixStartsAndBindsTheServiceWhichConnectsToTheSavedHandheld() throws Exception {
        MainActivity2 activity = connectedMain();
        // The service was both started and bound, not only bound.
        assertEquals(BTConnectionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertSame(service, activity.btService);
        assertTrue(activity.serviceBound);
        assertEquals(37.49, MainActivity2.lastLocation2.position.latitude, 1e-9);
        // The link ends in connection state 2, with the GATT connection made to the saved
        // handheld's address.
        assertEquals(2, BTConnectionService.connectionState);
        assertEquals(handheld.address, BTConnectionService.connectedGatt.getDevice().getAddress());
    }

    @Test
    public void notPairedPopupOpensPairing() throws Exception {
        MainActivity2 activity = MainActivity2Test.start();
        feedFix(37.49, 127.24);
        settle();
        // No saved handheld: the bound service's answer is the not-paired popup.
        assertSame(service, activity.btService);
        AlertDialog popup = activity.mapFragment.alertDialog;
        assertTrue(popup.isShowing());
        assertEquals(activity.getString(R.string.popup_non_paired_title), activity.mapFragment.alertBuilder.titleView.getText().toString());
        // Earlier starts are cleared, so the next started activity read below is the one the
        // button opens.
        shadowOf(activity).clearNextStartedActivities();
        // In this popup the negative button leads to pairing. The pairing intent carries "main"
        // under "activity".
        popup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainActivity2Test.idle();
        Intent pairing = shadowOf(activity).getNextStartedActivity();
        assertEquals(PairingActivity2.class.getName(), pairing.getComponent().getClassName());
        assertEquals("main", pairing.getStringExtra("activity"));
    }
}
