/*
 * Runs GeofenceActivity as the main screen's drawer starts it, under Robolectric, and checks how
 * tapped points become a saved fence. The @Before grants location access, starts MainActivity2
 * through MainActivity2Test.start, picks the fence item and builds GeofenceActivity from the
 * intent main started. Each test draws by calling onMapLongClick directly, saves through
 * showSaveDialog and the dialog's positive button, and then reads the default SharedPreferences.
 * The prefs and activity fields are filled again before every test.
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
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.zenvera.gspathfinder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import app.ui.GeofenceDeleteListener;

/**
 * Geofences as the drawer opens them over the running main screen: long presses draw a fence, a
 * valid one is saved under its title in the preferences, and deleting it removes those keys.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceActivityTest {
    /**
     * Default preferences of the test application, the same store the activity writes its fence
     * keys to.
     */
    SharedPreferences prefs;
    GeofenceActivity activity;

    /**
     * Runs every message queued on the main looper, so work a click posts has happened before the
     * test reads its results.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void openFromMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        MainActivity2 main = MainActivity2Test.start();
        // Drawer -> geofences.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_fence));
        // Building from the started intent gives GeofenceActivity whatever extras the drawer put
        // in; setup drives it through create, start and resume.
        activity = Robolectric.buildActivity(GeofenceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        // googleMap is a static field; checking it after idle makes every test stop here if the
        // map never got set.
        assertTrue(GeofenceActivity.googleMap != null);
    }

    @Test
    public void drawnFenceIsSavedAndDeleted() {
        // Four corners of a square 0.01 degree on each side, tapped in order around its edge; four
        // points are enough to enable Save.
        activity.onMapLongClick(new LatLng(37.50, 127.00));
        activity.onMapLongClick(new LatLng(37.50, 127.01));
        activity.onMapLongClick(new LatLng(37.51, 127.01));
        activity.onMapLongClick(new LatLng(37.51, 127.00));
        assertTrue(activity.btnSave.isEnabled());

        activity.showSaveDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_txt)).setText("Pond");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Each point is stored as fence_<title>_lat_i and fence_<title>_lon_i, the double's bits
        // in a long, so lon_2 is the third tap (37.51, 127.01) and comes back exactly, hence a
        // tolerance of 0.0.
        assertEquals(1, prefs.getInt("fence_cnt", 0));
        assertEquals("Pond", prefs.getString("fence_titles", ""));
        assertEquals(4, prefs.getInt("fence_Pond_size", 0));
        assertEquals(127.01, Double.longBitsToDouble(prefs.getLong("fence_Pond_lon_2", 0)), 0.0);

        // A point inside a saved fence starts no new fence.
        activity.onMapLongClick(new LatLng(37.505, 127.005));
        // (37.505, 127.005) is the square's centre; the current fence's marker list stays empty,
        // so the tap added no point.
        assertEquals(0, activity.fenceModel.fenceMarkers.get(activity.index).size());

        // The delete listener is called directly, with the old save dialog as its DialogInterface;
        // a default of -1 shows that fence_cnt is still stored and was set to 0, not removed.
        new GeofenceDeleteListener(activity, "Pond").onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, prefs.getInt("fence_cnt", -1));
        assertFalse(prefs.contains("fence_Pond_size"));
        assertFalse(prefs.contains("fence_Pond_lat_0"));
    }

    @Test
    public void fenceAcrossLongitudeZeroKeepsItsInsideAndItsTitle() {
        // The square straddles longitude 0, west edge -0.01 and east edge 0.01, so the inside test
        // has to handle negative and positive longitudes in one fence.
        activity.onMapLongClick(new LatLng(51.50, -0.01));
        activity.onMapLongClick(new LatLng(51.50, 0.01));
        activity.onMapLongClick(new LatLng(51.51, 0.01));
        activity.onMapLongClick(new LatLng(51.51, -0.01));
        activity.showSaveDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // "/" joins the stored titles.
        ((EditText) dialog.findViewById(R.id.edit_txt)).setText("Park/East");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The '/' in the typed title is stored as '-', and the per-fence keys use that changed
        // title too.
        assertEquals("Park-East", prefs.getString("fence_titles", ""));
        assertEquals(4, prefs.getInt("fence_Park-East_size", 0));

        activity.onMapLongClick(new LatLng(51.505, 0.005));
        assertEquals(0, activity.fenceModel.fenceMarkers.get(activity.index).size());
    }

    @Test
    public void fenceStopsAtFifteenPoints() {
        // Sixteen taps evenly spaced on a circle of radius 0.01 degree around (37.5, 127.0); i = 0
        // gives (37.5, 127.01) and i = 4 gives (37.51, 127.0).
        for (int i = 0; i < 16; i++) {
            double angle = 2 * Math.PI * i / 16;
            activity.onMapLongClick(new LatLng(37.5 + 0.01 * Math.sin(angle), 127.0 + 0.01 * Math.cos(angle)));
        }
        // Only 15 points are kept; the sixteenth tap adds no marker and instead leaves a dialog
        // showing.
        assertEquals(15, activity.fenceModel.fenceMarkers.get(activity.index).size());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
