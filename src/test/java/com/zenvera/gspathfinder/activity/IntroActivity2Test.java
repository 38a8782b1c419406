/*
 * Drives the intro permission screen under Robolectric and checks both ways out of it. The granted
 * path seeds the default shared preferences with old-style fence and alarm keys, then advances the
 * main looper past the intro's delayed work. It expects result 99, a finishing activity and the
 * old keys rewritten under new names. The refused path feeds a denied location result straight
 * into the activity. It expects a dialog whose negative button finishes the screen without any
 * fence being written.
 */
package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/**
 * The start gate: with every permission granted and overlays allowed the intro migrates the old
 * settings and hands result 99 back to the main screen; a refused location permission closes the app.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroActivity2Test {
    /**
     * Granted up front, together with the overlay setting, so the success test exercises the path
     * where nothing is left to ask the user for.
     */
    static final String[] ALL = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS};

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same default preferences the intro migrates, so values written here before start are
        // seen by it and its output can be read back afterwards.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void grantedIntroMigratesOldSettingsAndReturns99() {
        shadowOf(app).grantPermissions(ALL);
        ShadowSettings.setCanDrawOverlays(true);
        // Two old fence points stored as raw double bits under the "fense_" keys. They are
        // expected back under the "NoNamed" fence; for example, point 1's latitude 37.6 is read
        // from "fence_NoNamed_lat_1".
        prefs.edit().putInt("fence_size", 2)
                .putLong("fense_lat_0", Double.doubleToRawLongBits(37.5))
                .putLong("fense_lon_0", Double.doubleToRawLongBits(127.0))
                .putLong("fense_lat_1", Double.doubleToRawLongBits(37.6))
                .putLong("fense_lon_1", Double.doubleToRawLongBits(127.1))
                .putBoolean("geofence_in", true).putBoolean("geofence_out", false)
                .putBoolean("range_in", true).putBoolean("range_out", true).commit();

        IntroActivity2 intro = Robolectric.buildActivity(IntroActivity2.class).setup().get();
        // Advances the main looper clock by 3 s, so work the intro posts with a delay runs before
        // the result is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(99, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
        // One fence named "NoNamed" with size 2 replaces the flat "fence_size". Geofence in=true,
        // out=false is expected as "2" and range in and out both true as "1", with the old
        // booleans removed.
        assertEquals(1, prefs.getInt("fence_cnt", 0));
        assertEquals("NoNamed", prefs.getString("fence_titles", ""));
        assertEquals(2, prefs.getInt("fence_NoNamed_size", 0));
        assertEquals(37.6, Double.longBitsToDouble(prefs.getLong("fence_NoNamed_lat_1", 0)), 0.0);
        assertFalse(prefs.contains("fence_size"));
        assertTrue(prefs.getBoolean("geofence_alert", false));
        assertEquals("2", prefs.getString("geofenceAlarmWhen", ""));
        assertEquals("1", prefs.getString("rangeAlarmWhen", ""));
        assertFalse(prefs.contains("geofence_in"));
        assertFalse(prefs.getBoolean("Cat_Phone", true));
    }

    @Test
    public void refusedLocationClosesTheApp() {
        IntroActivity2 intro = Robolectric.buildActivity(IntroActivity2.class).setup().get();
        // Delivers a denied fine-location result directly, as if the system dialog had been
        // answered; nothing was granted beforehand.
        intro.onRequestPermissionsResult(7, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The click's effects are posted, so the looper is idled before finishing is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intro.isFinishing());
        // No migration ran on this path, so the fence count still reads its default of 0.
        assertEquals(0, prefs.getInt("fence_cnt", 0));
    }
}
