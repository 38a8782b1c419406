/*
 * Screen for adding a custom map: it starts with the fragment tagged "acm" in content_frame and
 * stacks the storage, dropbox or help fragment over it when select is called. Back presses pop
 * that stack and refresh the toolbar title, and with an empty stack return to OfflineMapsActivity.
 * openOfflineMap reads a tile database's metadata and zoom levels through SQLite and starts
 * DownloadMapActivity with them as extras. A preference decides whether the proximity controller
 * runs between onResume and onPause.
 */
package com.zenvera.gspathfinder.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvera.gspathfinder.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.listener.MapActionListener;
import app.map.AddCustomFragment;
import app.map.AddCustomFragment.SourceSelectedListener;
import app.map.DropboxFragment;
import app.map.HelpFragment;
import app.map.StorageFragment;
import app.map2.ProximityController;
import app.map2.TrackingController;
import app.model.DeviceRecord;
import app.ui.AddCustomMapClickListener;
import app.ui.KeyguardBaseActivity;

public class AddCustomMapActivity extends KeyguardBaseActivity implements SourceSelectedListener,
        MapActionListener {

    public FragmentManager fragmentManager;

    /**
     * These fragment instances are created once in onCreate and reused on every select.
     */
    public AddCustomFragment addCustomFragment;

    public StorageFragment storageFragment;

    public DropboxFragment dropboxFragment;

    public HelpFragment helpFragment;

    /**
     * Null-checked before each use in onResume and onPause.
     */
    public ProximityController proximityController = null;

    public SharedPreferences preferences;

    public Toolbar toolbar;

    public TextView titleView;

    /**
     * Holds the map file opened by openOfflineMap, which closes it at the end.
     */
    public SQLiteDatabase database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        // Static field, so it holds the simple class name of whichever screen set it last.
        TrackingController.label = this.getClass().getSimpleName();

        setContentView(R.layout.ac_add_custom);

        addCustomFragment = new AddCustomFragment();
        storageFragment = new StorageFragment();
        dropboxFragment = new DropboxFragment();
        helpFragment = new HelpFragment();
        fragmentManager = getSupportFragmentManager();
        // The start fragment gets no back-stack entry, so while it is alone the stack count is 0
        // and back leaves the activity.
        fragmentManager.beginTransaction()
                .add(R.id.content_frame, addCustomFragment, (String) "acm")
                .commit();

        proximityController = ProximityController.create(this, getWindow());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = findViewById(R.id.toolbar1);
        String title = getResources().getString(R.string.add_custom_map_title);
        titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(title);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because titleView inside the toolbar shows it.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.back_btn);
        toolbar.setNavigationOnClickListener(new AddCustomMapClickListener(this));
    }

    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {

        // The "proximitySensor" preference, false when missing, is read on every resume, so a
        // change takes effect the next time this screen resumes.
        boolean state = preferences.getBoolean("proximitySensor", false);
        if (state) {
            if (proximityController != null) proximityController.start(0);
        } else {
            if (proximityController != null) proximityController.sensorManager.unregisterListener(proximityController);
        }

        super.onResume();
    }

    @Override
    public void onPause() {

        // Unregisters whatever the preference says, whenever a controller exists.
        if (proximityController != null) proximityController.sensorManager.unregisterListener(proximityController);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. With "Cat_Phone" true the screen finishes with the
        // reverse slide and calls the base back handling, skipping this class's fragment popping;
        // otherwise onBackPressed pops a fragment first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (preferences.getBoolean("Cat_Phone", false)) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                super.onBackPressed();
            } else {
                onBackPressed();
            }
            return true;
        } else if (preferences.getBoolean("Cat_Phone", false) && preferences.getBoolean("ptt", true)
                && (keyCode == 288 || (keyCode == 294))) {
            // Reached only with "Cat_Phone" true, "ptt" true or missing, and key code 288 or 294;
            // the screen then broadcasts the event with action=true and finishes.
            Log.i("XXX", "Long press PTT DOWN");
            Intent in = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
            in.putExtra("action", true);
            sendBroadcast(in);
            finish();
        }
        // Every key other than back is still passed to the superclass.
        return super.onKeyDown(keyCode, event);
    }

    public void updateTitle() {
        String tag = null;
        // Takes the tag of the first visible fragment in the manager's list; no visible fragment,
        // or a tag not listed below, leaves the title unchanged.
        for (Fragment f : fragmentManager.getFragments()) {
            if (f.isVisible()) {
                tag = f.getTag();
                break;
            }
        }
        if (tag != null) switch (tag) {
            case "acm":
                titleView.setText(R.string.add_custom_map_title);
                break;
            case "acms":
                titleView.setText(R.string.add_from_storage);
                break;
            case "acmd":
                titleView.setText(R.string.add_from_dropbox);
                break;
            case "htacm":
                titleView.setText(R.string.help_custom_map);
                break;
            case "acmg":
                titleView.setText(R.string.add_from_goodrive);
                break;
        }
    }

    @Override
    public void select(String fragment) {
        // Each known name adds its fragment over content_frame with a back-stack entry, so back
        // removes it again; an unknown name does nothing, and the title is set directly instead of
        // through updateTitle.
        switch (fragment) {
            case "acms":
                fragmentManager.beginTransaction()
                        .add(R.id.content_frame, storageFragment, (String) "acms")
                        .addToBackStack("acms")
                        .commit();
                titleView.setText(R.string.add_from_storage);
                break;
            case "acmd":
                fragmentManager.beginTransaction()
                        .add(R.id.content_frame, dropboxFragment, (String) "acmd")
                        .addToBackStack("acmd")
                        .commit();
                titleView.setText(R.string.add_from_dropbox);
                break;
            case "htacm":
                titleView.setText(R.string.help_custom_map);
                fragmentManager.beginTransaction()
                        .add(R.id.content_frame, helpFragment, (String) "htacm")
                        .addToBackStack("acmg")
                        .commit();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("Dev ", "Add Custom Map onBackPressed() ! ");
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            updateTitle();
        } else {
            // CLEAR_TOP with SINGLE_TOP reuses an OfflineMapsActivity already in the task, closing
            // screens above it and handing it this intent, instead of creating a second copy.
            final Intent intent = new Intent(this, OfflineMapsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("activity", 1);
            intent.putExtra("intent_activity", this.getClass().getName());
            startActivity(intent);
            // The base handling then finishes this screen.
            super.onBackPressed();
        }
    }

    @Override
    public void openOfflineMap(DeviceRecord custom) {
        // Opened read-only with NO_LOCALIZED_COLLATORS; nothing is started unless the database
        // reports itself open.
        database = SQLiteDatabase.openDatabase(custom.address, null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        Intent intent = new Intent(this, DownloadMapActivity.class);
        intent.putExtra("view", 1);
        if (database != null && database.isOpen()) {
            Cursor cursor;
            String[] column = new String[] { "value" };
            String condition = "bounds";
            String name = "name = ?";
            String[] selectionArgs = new String[] { condition };
            String selection = name;
            // Metadata rows are looked up by name; the same selection is reused below with only
            // its argument changed.
            cursor = database.query("metadata", column, selection, selectionArgs, null, null, null);
            cursor.moveToFirst();
            // Reads only the first row. No row leaves the four extras unset; fewer than four
            // values or a non-number also leaves them unset.
            while (!cursor.isAfterLast()) {
                try {
                    // Example: "-10.5, 40.0, 5.25, 52.0" splits on commas plus any spaces, giving
                    // start latitude 40.0, longitude -10.5 and end latitude 52.0, longitude 5.25
                    // for the four extras.
                    String[] values = cursor.getString(0).split(",\\s*");
                    double[] ddata = new double[4];
                    for (int n = 0; n < 4; n++) ddata[n] = Double.parseDouble(values[n]);
                    LatLng start = new LatLng(ddata[1], ddata[0]);
                    LatLng end = new LatLng(ddata[3], ddata[2]);
                    intent.putExtra("sLat", start.latitude);
                    intent.putExtra("sLon", start.longitude);
                    intent.putExtra("eLat", end.latitude);
                    intent.putExtra("eLon", end.longitude);
                    new LatLngBounds(start, end);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    Log.w("AddCustomMapActivity", "Invalid bounds metadata", e);
                }
                break;
            }
            cursor.close();

            selectionArgs = new String[] { "minzoom" };
            cursor = database.query("metadata", column, selection, selectionArgs, null,
                    null, null);
            cursor.moveToFirst();
            // MIN_VALUE marks that no minzoom row was found; only the first row is read.
            int minZoom = Integer.MIN_VALUE;
            while (!cursor.isAfterLast()) {
                minZoom = cursor.getInt(0);
                break;
            }
            cursor.close();

            selectionArgs = new String[] { "maxzoom" };
            cursor = database.query("metadata", column, selection, selectionArgs, null,
                    null, null);
            cursor.moveToFirst();
            int maxZoom = Integer.MAX_VALUE;
            while (!cursor.isAfterLast()) {
                maxZoom = cursor.getInt(0);
                break;
            }
            cursor.close();

            // Without a maxzoom row, the highest zoom_level in tiles is used; the aggregate query
            // returns a single row.
            if (maxZoom == Integer.MAX_VALUE) {
                /* No maxzoom was set explicitly, query db (read map) */
                cursor = database.rawQuery("select MAX(zoom_level) from tiles", null);
                cursor.moveToFirst();
                int zoom = 0;
                while (!cursor.isAfterLast()) {
                    zoom = cursor.getInt(0);
                    break;
                }
                maxZoom = zoom;
                cursor.close();
            }
            // Likewise, a missing minzoom falls back to the lowest zoom_level in tiles.
            if (minZoom == Integer.MIN_VALUE) {
                /* No minzoom was set explicitly, query db (read map) */
                cursor = database.rawQuery("select MIN(zoom_level) from tiles", null);
                cursor.moveToFirst();
                int zoom = Integer.MIN_VALUE;
                while (!cursor.isAfterLast()) {
                    zoom = cursor.getInt(0);
                    break;
                }
                minZoom = zoom;
                cursor.close();
            }

            // The zoom extra is minZoom; the file path goes into both title and path, and endTime,
            // which the file list formats as a size, goes in as size.
            intent.putExtra("zoom", minZoom);
            intent.putExtra("title", custom.address);
            intent.putExtra("path", custom.address);
            intent.putExtra("size", custom.endTime);
            startActivity(intent);
            // Closed after the launch; the next screen receives only the values copied into
            // extras.
            database.close();
        }
    }

}
