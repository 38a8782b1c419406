/*
 * Covers the offline map features under Robolectric: stored map-type tiles on the main map,
 * reading .mbtiles files, adding and deleting custom maps, deleting downloaded areas, the daily
 * download quota, ZIP-code search and downloading an area. Tests build their own data: a small
 * .mbtiles SQLite file, tile files under the app files directory at paths from the standard
 * slippy-map tile formulas, and MAPDOWN_LIST rows in the app database. Local GeocodingServer and
 * TileServer instances answer the network requests; their address is written to preferences, and
 * they are stopped in finally blocks. Background work is drained through
 * DogListActivityTest.settle().
 */
package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import app.map.MapFragment;
import com.zenvera.gspathfinder.service.BTConnectionService;
import app.map.OfflineMapFragment;
import java.nio.file.Files;
import org.robolectric.shadows.ShadowAlertDialog;
import android.preference.PreferenceManager;
import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.zenvera.gspathfinder.R;

import java.io.File;

import app.db.DogDatabase;
import app.dialog.CustomTileProvider;
import app.map2.TrackingController;
import app.map.CustomMapsFragment;
import app.model.DeviceRecord;
import geocoding.GeocodingServer;
import tiles.TileServer;
import app.map2.VolleyRequestQueue;
import app.model.TrackPoint;
import android.content.DialogInterface;
import android.os.Environment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {
    /**
     * Three-byte payload written as tile data; served tiles are compared against it byte for byte.
     */
    static final byte[] TILE = {1, 2, 3};

    Context context;

    /**
     * Shares DogListActivityTest's way of draining background work, so both classes wait the same
     * way.
     */
    static void settle() throws InterruptedException {
        DogListActivityTest.settle();
    }

    @Before
    public void reset() {
        context = RuntimeEnvironment.getApplication();
        // Cleared so the next getInstance calls don't return objects built against an earlier
        // test's application.
        TrackingController.instance = null;
        DogDatabase.instance = null;
    }

    /** An .mbtiles file with bounds "west,south,east,north", a minzoom and one tile at zoom 1. */
    File makeMbtiles(String name) {
        File file = new File(context.getCacheDir(), name);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // Bounds are west 5.0, south 45.0, east 6.0, north 46.0. The add-map test expects exactly
        // these back as sLon, sLat, eLon and eLat, and minzoom 3 as the preview zoom.
        db.execSQL("INSERT INTO metadata VALUES ('bounds', '5.0, 45.0, 6.0, 46.0')");
        db.execSQL("INSERT INTO metadata VALUES ('minzoom', '3')");
        ContentValues tile = new ContentValues();
        tile.put("zoom_level", 1);
        tile.put("tile_column", 0);
        tile.put("tile_row", 0);
        tile.put("tile_data", TILE);
        db.insert("tiles", null, tile);
        db.close();
        return file;
    }

    static int tileX(double lon, int zoom) {
        // Maps longitude linearly onto 2^zoom columns. For example, lon 5.0 at zoom 18 gives
        // floor(185/360 × 262144) = floor(134712.9) = 134712.
        return (int) Math.floor((lon + 180) / 360 * (1 << zoom));
    }

    static int tileY(double lat, int zoom) {
        double r = Math.toRadians(lat);
        // Mercator row, counted from the north, so the north edge gives the smaller row; loops
        // therefore run from tileY(n) to tileY(s). For example, lat 0 at zoom 1 gives (1 − ln 1 /
        // π) / 2 × 2 = 1.
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << zoom));
    }

    /** A row as the crop screen stores it: s = the south-west corner, e = the north-east one. */
    long insertArea(String title, double s, double w, double n, double e) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        // mapType 3 is the type the later getDownloadedMaps(3) queries read back; the other fixed
        // fields only need plausible values.
        values.put("mapType", 3);
        values.put("regdate", 1.0);
        values.put("volume", 100);
        values.put("startZoomLevel", 18);
        values.put("gmtOffset", 0);
        values.put("sLatitude", s);
        values.put("sLongitude", w);
        values.put("eLatitude", n);
        values.put("eLongitude", e);
        // Returns the new row id, which the deletion test later compares with the "idx" column.
        return DogDatabase.getInstance(context).database.insert("MAPDOWN_LIST", null, values);
    }

    @Test
    public void aStoredMapTypeDrawsItsSavedTilesAfterARestart() throws Exception {
        // The user picks offline satellite on the map-type screen and saved its tiles before.
        Robolectric.buildActivity(MapSelectActivity.class).setup().get().findViewById(R.id.lin_off_sate).performClick();
        int x = tileX(45.5, 17), y = tileY(45.5, 17);
        // The tile sits at zoom/x/y.png under the type's folder, the layout the main map's tile
        // provider is expected to read.
        File tile = new File(context.getFilesDir(), "map/gs_salellite/17/" + x + "/" + y + ".png");
        tile.getParentFile().mkdirs();
        Files.write(tile.toPath(), TILE);

        // The next start, then the first GPS fix.
        MainActivity2.lastLocation2 = null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        // Makes the main screen's bind to BTConnectionService return this service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, BTConnectionService.class), service.onBind(new Intent()));
        MainActivity2 main = MainActivity2Test.start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(5.5);
        fix.setAccuracy(5);
        // Delivers the fix to the shadow LocationManager's listeners; settle then lets the screen
        // handle it and install the tile overlay.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();

        MapFragment fragment = main.mapFragment;
        assertNotNull(fragment.customTileOverlay);
        // The default provider, asked for the saved coordinates at zoom 17, must return the file's
        // bytes.
        assertArrayEquals(TILE, fragment.defaultTileOptions.getTileProvider().getTile(x, y, 17).data);
        // lastLocation2 is static, so it is cleared again for the tests that follow.
        MainActivity2.lastLocation2 = null;
    }

    @Test
    public void customTileProviderServesTheMbtilesRowsUpsideDown() {
        CustomTileProvider provider = new CustomTileProvider(makeMbtiles("tiles.mbtiles"));
        // Row 0 of an .mbtiles file is the bottom row: at zoom 1 that is map tile y = 1.
        Tile tile = provider.getTile(0, 1, 1);
        assertArrayEquals(TILE, tile.data);
        // Map row y = 0 flips to mbtiles row 2 − 1 − 0 = 1, which holds no data, so NO_TILE is
        // returned.
        assertSame(TileProvider.NO_TILE, provider.getTile(0, 0, 1));
    }

    @Test
    public void addedCustomMapOpensItsPreviewWithPathBoundsAndZoom() {
        File file = makeMbtiles("alps.mbtiles");
        AddCustomMapActivity activity = Robolectric.buildActivity(AddCustomMapActivity.class).setup().get();
        // openOfflineMap is expected to read the file's metadata and start DownloadMapActivity in
        // preview mode ("view" 1) with its path and size.
        activity.openOfflineMap(new DeviceRecord(1, file.getName(), file.getPath(), file.lastModified(), file.length(), false));

        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadMapActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("view", 0));
        assertEquals(file.getPath(), preview.getStringExtra("path"));
        assertEquals(45.0, preview.getDoubleExtra("sLat", 0), 1e-9);
        assertEquals(5.0, preview.getDoubleExtra("sLon", 0), 1e-9);
        assertEquals(46.0, preview.getDoubleExtra("eLat", 0), 1e-9);
        assertEquals(6.0, preview.getDoubleExtra("eLon", 0), 1e-9);
        assertEquals(3, preview.getIntExtra("zoom", 0));
        assertEquals(file.length(), preview.getLongExtra("size", 0));
    }

    @Test
    public void deletingOneOfTwoOverlappingAreasRemovesOnlyItsOwnTiles() throws Exception {
        // Two areas three tile rows high at zoom 18; the kept one overlaps the deleted one's last column.
        double s = 45.0, n = 45.002;
        // At zoom 18 this gives first 134712, shared 134715 and last 134717. The deleted area
        // covers columns 134712–134715 and the kept one 134715–134717, so column 134715 belongs to
        // both.
        int first = tileX(5.0, 18), shared = tileX(5.003, 18), last = tileX(5.006, 18);
        insertArea("deleted", s, 5.0, n, 5.003);
        long kept = insertArea("kept", s, 5.003, n, 5.006);
        for (int x = first; x <= last; x++)
            for (int y = tileY(n, 18); y <= tileY(s, 18); y++) {
                File tile = new File(context.getFilesDir(), "map/outdoors/18/" + x + "/" + y + ".png");
                tile.getParentFile().mkdirs();
                // Empty files are enough, since afterwards only their existence is checked.
                assertTrue(tile.createNewFile());
            }

        // The list's edit mode: tick "deleted", delete, confirm.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        ActivityController<OfflineMapsActivity> controller = Robolectric.buildActivity(OfflineMapsActivity.class).setup();
        OfflineMapsActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        OfflineMapFragment list = activity.offlineMapsFragment;
        // Row order of the two areas isn't fixed, so the index of "deleted" is looked up and the
        // other row is taken as 1 − row.
        int row = list.mapList.get(0).title.equals("deleted") ? 0 : 1;
        // Idles so the list's rows exist in edit mode before getChildAt clicks them.
        shadowOf(Looper.getMainLooper()).idle();
        // A tick on "kept" made before edit mode was left is not deleted with the next choice.
        list.listView.performItemClick(list.listView.getChildAt(1 - row), 1 - row, 1 - row);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // Leaving and re-entering edit mode must drop the earlier tick on "kept".
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        list.listView.performItemClick(list.listView.getChildAt(row), row, row);
        list.deleteButton.performClick();
        // The positive button confirms the delete; settle waits for the removal to finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        for (int x = first; x <= last; x++)
            for (int y = tileY(n, 18); y <= tileY(s, 18); y++) {
                boolean exists = new File(context.getFilesDir(), "map/outdoors/18/" + x + "/" + y + ".png").exists();
                // Columns before 134715 must be gone and 134715 onward must remain, because the
                // kept area still covers the shared column. For example, 134714/y is absent and
                // 134715/y is present.
                assertEquals("tile " + x + "/" + y, x >= shared, exists);
            }
        // Only the kept row remains among type-3 downloads, with the id its insert returned.
        Cursor rows = DogDatabase.getInstance(context).getDownloadedMaps(3);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(kept, rows.getLong(rows.getColumnIndex("idx")));
        rows.close();
    }

    @Test
    public void aSecondAreaOnTheSameDayHitsTheDailyQuota() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Today's quota already shows two areas downloaded ("map_download_zip" 2). The crop screen
        // is expected to show the offline policy text and leave the application initialized.
        prefs.edit().putLong("map_download_date", System.currentTimeMillis())
                .putInt("map_download_zip", 2).putInt("map_download_data", 0).commit();
        CropMapActivity activity = Robolectric.buildActivity(CropMapActivity.class).setup().get();
        assertTrue(BaseApplication.instance.initialized);
        assertEquals(context.getString(R.string.offline_policy_pop), activity.labelText.getText().toString());
    }

    @Test
    public void aNewDayResetsTheDailyQuota() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Date 0 lies on an earlier day, so opening the crop screen resets the zip count to 0 and
        // leaves initialized false.
        prefs.edit().putLong("map_download_date", 0L).putInt("map_download_zip", 2).commit();
        Robolectric.buildActivity(CropMapActivity.class).setup().get();
        assertFalse(BaseApplication.instance.initialized);
        assertEquals(0, prefs.getInt("map_download_zip", -1));
    }

    @Test
    public void zipSearchListsTheServersAreasAndReturnsTheChosenOne() throws Exception {
        // Two places share ZIP 80331 in different countries; a search with country "DE" must list
        // only the German one.
        GeocodingServer server = new GeocodingServer();
        server.putPlace("DE", "80331", "80331 Munich, Germany", 48.14, 11.58, 48.13, 11.56);
        server.putPlace("FR", "80331", "80331 Somewhere, France", 50.0, 2.0, 49.9, 1.9);
        // start() returns the server's address, which the search screen reads from
        // "geocoding_server".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("geocoding_server", server.start()).commit();
        try {
            Intent intent = new Intent(context, SearchZipCodeActivity.class).putExtra("country", "DE");
            SearchZipCodeActivity activity = Robolectric.buildActivity(SearchZipCodeActivity.class, intent).setup().get();
            ((EditText) activity.findViewById(R.id.et_input)).setText("80331");
            // Settles up to 20 times and stops once results arrive, since the reply comes back
            // asynchronously.
            for (int i = 0; i < 20 && activity.addressAdapter.getCount() == 0; i++) settle();

            assertEquals(1, activity.addressAdapter.getCount());
            // Builds the first row's view and clicks it, as a tap on the result would.
            View row = activity.addressAdapter.getView(0, null, activity.resultList);
            row.performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals("80331 Munich, Germany", result.getStringExtra("address"));
            // CropMapActivity reads "east"/"north" back as the north-east corner, "west"/"south"
            // as the south-west one.
            assertEquals(48.14, result.getDoubleExtra("east", 0), 1e-9);
            // The first coordinate pair given to putPlace comes back as "east"/"north", the second
            // as "west"/"south".
            assertEquals(11.58, result.getDoubleExtra("north", 0), 1e-9);
            assertEquals(48.13, result.getDoubleExtra("west", 0), 1e-9);
            assertEquals(11.56, result.getDoubleExtra("south", 0), 1e-9);
            assertTrue(activity.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void customMapTapMakesItActiveAndDeletingItClearsTheSetting() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        File first = makeMbtiles("a.mbtiles");
        File second = makeMbtiles("b.mbtiles");
        // With "activity" 1 the screen opens its custom map list, expected to hold a.mbtiles and
        // then b.mbtiles from the cache directory.
        Intent intent = new Intent(context, OfflineMapsActivity.class).putExtra("activity", 1);
        OfflineMapsActivity activity = Robolectric.buildActivity(OfflineMapsActivity.class, intent).setup().get();
        settle();
        CustomMapsFragment maps = activity.customMapFragment;
        assertEquals(2, maps.mapAdapter.items.size());
        DeviceRecord b = maps.mapAdapter.items.get(1);
        assertEquals(second.getPath(), b.address);

        // Tapping b stores its path under "Custom_map_pref" and makes it the only active item.
        maps.mapAdapter.listener.onItemClick(1, b, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals(second.getPath(), prefs.getString("Custom_map_pref", null));
        assertTrue(b.active);
        assertFalse(maps.mapAdapter.items.get(0).active);

        // A map ticked before selection mode was left is not deleted with the next choice.
        maps.setSelectionMode(true);
        maps.mapAdapter.listener.onItemClick(0, maps.mapAdapter.items.get(0), null);
        // Turning selection mode off and on must forget the tick on a, so only b is in
        // selectedMaps when LoadMapsTask runs.
        maps.setSelectionMode(false);
        maps.setSelectionMode(true);
        maps.mapAdapter.listener.onItemClick(1, b, null);
        // Runs the delete directly on the selection. Removing b, the active map, is expected to
        // clear "Custom_map_pref" and leave one item.
        maps.new LoadMapsTask().execute(maps.selectedMaps);
        settle();

        assertFalse(second.exists());
        assertTrue(first.exists());
        assertFalse(prefs.contains("Custom_map_pref"));
        assertEquals(1, maps.mapAdapter.items.size());
    }

    @Test
    public void downloadingTheShownAreaSavesItsTilesAndRow() throws Exception {
        // Local tile server whose address goes into "tile_server"; it records each requested path
        // as zoom/x/y.
        TileServer server = new TileServer();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("tile_server", server.start()).commit();
        // Cleared so this test gets a fresh request queue, which is stopped in the finally block.
        VolleyRequestQueue.instance = null;
        // 400 MB free on the phone; the camera opens on the last fix at zoom 17.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        MainActivity2.lastLocation2 = new TrackPoint(45.5, 5.5, 0.0, 5.0);
        try {
            ActivityController<CropMapActivity> controller = Robolectric.buildActivity(CropMapActivity.class).setup();
            settle();
            // The focus change, and the settle after it, come before the download button is
            // checked as enabled.
            controller.windowFocusChanged(true);
            settle();
            CropMapActivity activity = controller.get();
            assertTrue(activity.downloadButton.isEnabled());

            activity.downloadButton.performClick();
            activity.editDialogBuilder.titleInputField.setText("Home hill");
            activity.nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Read after the name is confirmed, since the download is planned at that point.
            int total = activity.totalTiles;
            // Polls up to 60 rounds, each advancing 1 s of looper time and sleeping 100 ms of real
            // time, until the static completedTileCount reaches the total.
            for (int i = 0; i < 60 && CropMapActivity.completedTileCount < total; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(100);
            }
            settle();

            // The request count must equal the planned total, each request must be saved where
            // TileServer.shows expects, and the requests must span 18 distinct zoom levels.
            assertEquals(total, server.requests.size());
            Set<String> zooms = new HashSet<>();
            for (String tile : server.requests) {
                zooms.add(tile.split("/")[0]);
                assertTrue(tile, TileServer.shows(tile, new File(context.getFilesDir(), "map/outdoors/" + tile + ".png")));
            }
            assertEquals(18, zooms.size());
            Cursor rows = DogDatabase.getInstance(context).getDownloadedMaps(3);
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("Home hill", rows.getString(rows.getColumnIndex("title")));
            // The row keeps the downloaded byte count as volume and the camera's zoom 17 as
            // startZoomLevel.
            assertEquals(activity.downloadedBytes, rows.getLong(rows.getColumnIndex("volume")));
            assertEquals(17, rows.getInt(rows.getColumnIndex("startZoomLevel")));
            rows.close();
            // The day's quota is charged with the downloaded megabytes.
            assertEquals(1, prefs.getInt("map_download_data", 0));
        } finally {
            server.stop();
            // Stops the request queue's threads so they don't keep running after the test.
            VolleyRequestQueue.instance.requestQueue.stop();
            MainActivity2.lastLocation2 = null;
        }
    }

    @Test
    public void cropMapSelectorSlidesIntoTheMapOnShow() throws Exception {
        ActivityController<CropMapActivity> controller = Robolectric.buildActivity(CropMapActivity.class).setup();
        settle();
        controller.windowFocusChanged(true);
        CropMapActivity activity = controller.get();
        // Showing the selector slides it in; one second of looper time lets that finish before its
        // position is read.
        activity.findViewById(R.id.btn_show_map_selector).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View selector = activity.mapSelector;
        assertTrue(selector.isShown());
        // The selector must lie fully inside its parent: top at or below 0 and bottom no lower
        // than the parent's height.
        assertTrue("selector at y " + selector.getY(), selector.getY() >= 0
                && selector.getY() + selector.getHeight() <= ((View) selector.getParent()).getHeight());
    }
}
