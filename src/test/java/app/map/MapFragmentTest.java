package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.BaseApplication;
import com.zenvera.gspathfinder.activity.MainActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import app.db.DogDatabase;

/**
 * The map screen as the app starts it: MainActivity2 with location and overlay permission adds
 * MapFragment, whose map comes from the Play services host.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    MapFragment fragment;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void startApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        idle();
        fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("Map");
        assertNotNull(fragment);
        assertTrue(fragment.mapReady);
    }

    MarkerOptions truck() {
        MarkerOptions options = new MarkerOptions();
        options.title(fragment.getString(R.string.sticker_truck));
        options.snippet("sticker-truck");
        options.icon(BitmapDescriptorFactory.fromBitmap(fragment.stickerManager.runIcon));
        return options;
    }

    @Test
    public void stickersStopAtTwentyOfOneType() {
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
        fragment.saveSticker(1, fragment.stickers.get(0).options, fragment.stickers.get(0));
        assertTrue(fragment.stickers.get(0).id > 0);

        fragment.getActivity().sendBroadcast(new Intent("com.zenvera.btle.action.CLEAR_SCREEN"));
        idle();
        assertEquals(1, fragment.stickers.size());
        assertEquals(1, fragment.truckStickerCount);
    }

    @Test
    public void clearScreenRedrawsStickersFromDatabase() {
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

    @Test
    public void rulerMeasuresAtMostTenPoints() {
        fragment.onMapLongClick(new LatLng(37.5, 127.0));
        View rulerButton = new View(fragment.getActivity());
        rulerButton.setId(R.id.ib_rular);
        fragment.onClick(rulerButton);
        for (int i = 1; i <= 12; i++) {
            fragment.onMapLongClick(new LatLng(37.5 + i * 0.001, 127.0));
        }
        assertEquals(10, fragment.rulerMarkers.size());
        assertEquals(9, fragment.rulerLines.size());
        // Nine legs of 0.001 degrees of latitude: about 1 km in all.
        assertEquals(1000.0, fragment.totalDistance, 20.0);
        assertEquals("distance_last", fragment.rulerMarkers.get(9).getTitle());

        fragment.clearRuler();
        assertEquals(0, fragment.rulerMarkers.size());
    }

    @Test
    public void geofenceAlertInBackgroundBecomesNotification() {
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
        assertEquals("Out", fragment.pendingFenceTitles.get(5));
    }

    @Test
    public void batteryLowShowsPopup() {
        Intent low = new Intent("com.zenvera.btle.action.POPUP_BATTERY_LOW");
        low.putExtra("dogName", "Rex");
        fragment.getActivity().sendBroadcast(low);
        idle();
        assertTrue(fragment.alertDialog.isShowing());
        assertEquals("Rex has a low battery.", fragment.alertBuilder.messageView.getText().toString());
    }
}
