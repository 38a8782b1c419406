/*
 * Runs a simulated handheld against the real app: the bound BTConnectionService carries its
 * advertisements and position reports to MainActivity2, and the tests check the map markers, the
 * compass arrows and a geofence alert. Before each test the statics are cleared, the service is
 * bound through the shadow application, Bluetooth is reported on, and the handheld's address is
 * stored as the "hunter" preference. start() must run before report(): it launches the screen,
 * feeds a phone fix and makes the handheld advertise, settling after each step. dog() looks up the
 * tracker that TrackingController keeps for each dog id.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.DogListActivityTest;
import com.zenvera.gspathfinder.activity.StartChainTest;
import com.zenvera.gspathfinder.activity.GeofenceActivity;
import com.zenvera.gspathfinder.activity.MainActivity2;
import com.zenvera.gspathfinder.activity.MainActivity2Test;
import com.zenvera.gspathfinder.service.BTConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import app.list.CompassView;
import app.map2.AddressFormatter;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import handheld.Handheld;

/**
 * Two dogs on the handheld, reported to the main screen as the launcher starts it: their markers,
 * their compass arrows and a fence one of them leaves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DogsOnMapTest {
    /**
     * The same ids serve as the dogs' ids in position reports and as keys of TrackingController's
     * device map.
     */
    static final int REX = 0x0202, MAX = 0x0303;
    Application app;
    Handheld handheld;
    MainActivity2 activity;
    /**
     * Goes into the status word of each report and grows by one per report, so no two reports
     * carry the same value.
     */
    int sequence = 1;

    static void settle() throws InterruptedException {
        DogListActivityTest.settle();
    }

    @Before
    public void handheldInRange() {
        new MainActivity2Test().freshStatics();
        // The map is a static field; clearing it makes the new fragment set up its own.
        MapFragment.map = null;
        AddressFormatter.instance = null;
        app = RuntimeEnvironment.getApplication();
        handheld = new Handheld("00:11:22:33:44:55", 0x0101, 0, 1, 0, 1, 80);
        // The first argument, 2 for REX and 3 for MAX, is repeated for the same dog in every
        // report() call.
        handheld.putDog(2, REX, 0, false, 1);
        handheld.putDog(3, MAX, 0, false, 1);
        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        // Any bindService to this component now receives the binder of the service created just
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTConnectionService.class), service.onBind(new Intent()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The stored address is the handheld's own, which ties the started app to this handheld.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hunter", handheld.address).commit();
    }

    void start() throws InterruptedException {
        // Each step is settled before the next, so the fix is processed before the handheld
        // advertises.
        activity = MainActivity2Test.start();
        StartChainTest.feedFix(37.49, 127.24);
        settle();
        handheld.advertise(false, 1);
        settle();
    }

    void report(int dogId, double lat, double lng) throws InterruptedException {
        // Sequence is read and then incremented for this report; the settle lets the report's
        // broadcasts reach the map.
        handheld.sendPosition(dogId, lat, lng, 30.0, 1.5, 0, dogId == REX ? 2 : 3, 80, Handheld.status(false, 1, 1, 3, sequence++));
        settle();
    }

    DogMarkerTracker dog(int dogId) {
        return TrackingController.getInstance(app).devices.get(dogId);
    }

    /**
     * Reads the bitmap out of the marker's private icon field and that descriptor's private bitmap
     * field by reflection. If either field is absent it throws NoSuchFieldException and the test
     * fails.
     */
    static Bitmap icon(Marker marker) throws Exception {
        Field icon = Marker.class.getDeclaredField("icon");
        icon.setAccessible(true);
        Object descriptor = icon.get(marker);
        Field bitmap = descriptor.getClass().getDeclaredField("bitmap");
        bitmap.setAccessible(true);
        return (Bitmap) bitmap.get(descriptor);
    }

    @Test
    public void markersShowTheirIconsAtTheirPositions() throws Exception {
        start();
        report(REX, 37.495, 127.245);
        report(MAX, 37.485, 127.235);
        for (int dogId : new int[] {REX, MAX}) {
            Marker marker = dog(dogId).mainMarker;
            // 1e-4 degrees is about 11 m of latitude, close enough to confirm that each marker
            // sits at its own dog's reported point.
            assertEquals(dogId == REX ? 37.495 : 37.485, marker.getPosition().latitude, 1e-4);
            assertEquals(dogId == REX ? 127.245 : 127.235, marker.getPosition().longitude, 1e-4);
            // The icon stands on its point: bottom centre, where the marker is anchored.
            Bitmap bitmap = icon(marker);
            assertTrue(Color.alpha(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 4)) > 0);
        }
    }

    @Test
    public void compassDrawsAnArrowPerDog() throws Exception {
        start();
        report(REX, 37.495, 127.245);
        report(MAX, 37.485, 127.235);
        report(REX, 37.496, 127.246);
        report(MAX, 37.484, 127.236);
        // The compass tab is opened only after four reports, two per dog, have settled.
        activity.compassTabButton.performClick();
        settle();
        CompassFragment compass = activity.compassFragment;
        // Once the switch is on and settled, both dogs' arrows appear in one drawing, which the
        // loop below checks.
        compass.viewAllSwitch.setChecked(true);
        settle();
        CompassView view = compass.compassView;
        // The class runs in native graphics mode, so drawing into this bitmap yields real pixels
        // to inspect.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        for (int dogId : new int[] {REX, MAX}) {
            // Only exact matches with the dog's marker colour count, and more than 50 are needed,
            // so a few stray pixels cannot pass.
            int colour = dog(dogId).markerType.color, found = 0;
            for (int x = 0; x < shot.getWidth(); x++)
                for (int y = 0; y < shot.getHeight(); y++)
                    if (shot.getPixel(x, y) == colour) found++;
            assertTrue("an arrow in the colour of dog " + dogId, found > 50);
        }
    }

    @Test
    public void dogLeavingANamedFenceRaisesAnAlertWithItsName() throws Exception {
        // A fence saved on the geofence screen in an earlier run, as that screen stores it.
        SharedPreferences.Editor fence = PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("fence_cnt", 1).putString("fence_titles", "Pond").putInt("fence_Pond_size", 4);
        // A square from 37.49 to 37.50 latitude and 127.24 to 127.25 longitude: the first report
        // at 37.4999 is inside, the second at 37.5001 is just north of it.
        double[][] corners = {{37.49, 127.24}, {37.49, 127.25}, {37.50, 127.25}, {37.50, 127.24}};
        for (int i = 0; i < 4; i++) {
            // SharedPreferences has no double type, so each corner is stored as the raw bits of
            // its double in a long.
            fence.putLong("fence_Pond_lat_" + i, Double.doubleToRawLongBits(corners[i][0]));
            fence.putLong("fence_Pond_lon_" + i, Double.doubleToRawLongBits(corners[i][1]));
        }
        fence.commit();
        start();
        report(REX, 37.4999, 127.245);
        // The user looks at the fences on the geofence screen; meanwhile Rex runs out of Pond.
        Robolectric.buildActivity(GeofenceActivity.class).setup();
        settle();
        report(REX, 37.5001, 127.245);
        // The toast is fence_out formatted with the dog's label and the fence title, in that
        // order.
        assertEquals(activity.getString(R.string.fence_out, dog(REX).label, "Pond"), ShadowToast.getTextOfLatestToast());
    }
}
