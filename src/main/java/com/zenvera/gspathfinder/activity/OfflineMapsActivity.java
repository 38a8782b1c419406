/*
 * Shows two swipeable tabs, one listing downloaded offline maps and one listing custom maps, and
 * sends their callbacks on to other screens. onCreate first checks read access to storage, or to
 * media on SDK 33 and up. It builds the tabs only when that access is already held, or later from
 * onRequestPermissionsResult once it is granted. An Edit toggle in the toolbar menu and the
 * fragments' setSelectionEnabled callback both write the shared `editing` flag. Turning it on
 * locks swiping and tab taps and puts the visible fragment into selection mode. Opening a local
 * tile database reads bounds and zoom levels from its metadata, falls back to the tiles table, and
 * then launches DownloadMapActivity.
 */
package com.zenvera.gspathfinder.activity;

import app.dialog.AppUtils;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import app.adapter.FragmentTabAdapter;
import theme.ThemeColors;
import app.listener.MapActionListener;
import app.map.CustomMapsFragment;
import app.map.OfflineMapFragment;
import app.map2.ProximityController;
import app.map2.TrackingController;
import app.model.DeviceRecord;
import app.model.DownloadedMap;
import app.ui.KeyguardBaseActivity;
import app.ui.OfflineMapsBackClickListener;

import com.zenvera.gspathfinder.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.tabs.TabLayout;

/**
 * Acts as the listener for both list fragments and for map actions, so every choice made in a
 * fragment arrives back here and is turned into an Intent or a change of edit state.
 */
public class OfflineMapsActivity extends KeyguardBaseActivity implements OfflineMapFragment.MapListListener, CustomMapsFragment.CustomMapsListener, MapActionListener {
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public FragmentTabAdapter pagerAdapter;
    public Toolbar toolbar;

    public OfflineMapFragment offlineMapsFragment;
    public CustomMapsFragment customMapFragment;

    public Menu menu;
    public MenuItem editMenuItem;
    /**
     * Static handle set in onCreate and cleared in onDestroy; it holds whichever instance was
     * created most recently.
     */
    public static OfflineMapsActivity currentInstance;
    public ProximityController sensorHelper = null;
    public SharedPreferences preferences;

    /**
     * Shared by onOptionsItemSelected and setSelectionEnabled; both derive swipe and tab
     * enablement as the opposite of this flag.
     */
    public boolean editing = false;
    /**
     * Updated only through selectTab; onCreateOptionsMenu reads it to decide which fragment's list
     * controls whether the Edit item is shown.
     */
    public int currentTab = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;
        TrackingController.label = getClass().getSimpleName();

        // Holds the caller's class name. Only a return from CropMapActivity or
        // AddCustomMapActivity gets the slide animation; a missing extra or any other caller gets
        // no transition.
        String previousActivityNames = getIntent().getStringExtra("intent_activity");
        if (previousActivityNames == null) {
            overridePendingTransition(0, 0);
        } else if (previousActivityNames.equalsIgnoreCase(CropMapActivity.class.getName()) || previousActivityNames.equalsIgnoreCase(AddCustomMapActivity.class.getName())) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            overridePendingTransition(0, 0);
        }

        setContentView(R.layout.ac_offline);

        openOptionsMenu();

        // Created here but only started or stopped in onResume and onPause, according to the
        // proximity preference.
        sensorHelper = ProximityController.create(this, getWindow());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        toolbar = findViewById(R.id.toolbar1);
        final String title = getResources().getString(R.string.menu_offline);
        final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.back_btn);
        toolbar.setNavigationOnClickListener(new OfflineMapsBackClickListener(this));

        // Becomes true if any one permission of the set for this SDK level is missing; the whole
        // set is then requested together.
        boolean isRequested = false;
        if(Build.VERSION.SDK_INT >= 33){
            if(ThemeColors.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
                    ThemeColors.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                    ThemeColors.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED){
                isRequested = true;
            }
        } else {
            if(ThemeColors.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ThemeColors.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                isRequested = true;
            }
        }

        // While a request is pending, setupTabs is not called, so viewPager, tabLayout and both
        // fragments stay null until onRequestPermissionsResult reports a grant.
        if(isRequested){
            if(Build.VERSION.SDK_INT >= 33) {
                // Request code 7 is the one that onRequestPermissionsResult matches to continue
                // with setupTabs.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_VIDEO
                }, 7);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 7);
            }
        } else {
            setupTabs();
        }
    }

    /**
     * The order of steps matters. The fragments exist before selectTab so that its null check
     * passes and their flags get set. The adapter is attached before selectTab so that
     * setCurrentItem has pages to move to. The TabLayout is wired last so that setupWithViewPager
     * picks up the adapter's titles. Page 0 is offline maps and page 1 is custom maps, which
     * matches the indices in selectTab and setFragmentsEditing.
     */
    public final void setupTabs() {
        offlineMapsFragment = new OfflineMapFragment();
        customMapFragment = new CustomMapsFragment();

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.requestDisallowInterceptTouchEvent(true);

        pagerAdapter = new FragmentTabAdapter(this, getSupportFragmentManager());
        pagerAdapter.fragments.add(offlineMapsFragment);
        pagerAdapter.titles.add(pagerAdapter.context.getString(R.string.menu_offline));
        pagerAdapter.fragments.add(customMapFragment);
        pagerAdapter.titles.add(pagerAdapter.context.getString(R.string.custom_map));

        viewPager.setAdapter(pagerAdapter);
        // The "activity" extra picks the starting page and defaults to 0. For example, a value of
        // 1 opens custom maps with customMapFragment.setHasMaps(true) and
        // offlineMapsFragment.setNotifyEmpty(false).
        selectTab(getIntent().getIntExtra("activity", 0));

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // Routes every tab tap through selectTab, so currentTab and the fragment flags stay in
        // step with the pager.
        TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener(){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectTab(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        };
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }

    /**
     * Treats the TabLayout's first child as the strip that holds the tab views and disables each
     * one, so taps cannot switch tabs. If that child is missing or is not a ViewGroup, nothing
     * changes.
     */
    public final void setTabsEnabled(TabLayout tabLayout, boolean enable) {
        ViewGroup tabStrip = null;
        final View view = tabLayout.getChildAt(0);
        tabStrip = (view != null && view instanceof ViewGroup) ? (ViewGroup) view : null;
        if (tabStrip != null) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                View tabView = tabStrip.getChildAt(i);
                if (tabView != null) {
                    tabView.setEnabled(enable);
                }
            }
        }
    }

    /**
     * A touch listener that returns true consumes every touch, so the pager cannot be swiped.
     * Passing null restores the pager's own touch handling.
     */
    public final void setPagerSwipeEnabled(ViewPager viewPager, boolean enable) {
        if (enable) {
            viewPager.setOnTouchListener(null);
        } else {
            viewPager.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Applies the mode to the fragment on the visible page. When the mode turns on, the other
     * fragment is forced out of selection, so at most one fragment is selecting. Turning the mode
     * off leaves the other fragment as it was. Page indices other than 0 and 1 do nothing.
     */
    public final void setFragmentsEditing(boolean editing) {
        final int index = viewPager.getCurrentItem();
        switch (index) {
            case 0:
                offlineMapsFragment.setSelectionMode(editing);
                if (editing) {
                    customMapFragment.setSelectionMode(!editing);
                }
                break;

            case 1:
                customMapFragment.setSelectionMode(editing);
                if (editing) {
                    offlineMapsFragment.setSelectionMode(!editing);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Dereferences viewPager, so it can only run after setupTabs has assigned it. For example,
     * index 0 makes the offline fragment report when it is empty and sets the custom fragment's
     * hasMaps to false; index 1 reverses both. Other indices only update currentTab and the pager.
     */
    public final void selectTab(int index) {
        currentTab = index;
        viewPager.setCurrentItem(index);
        if(offlineMapsFragment != null && customMapFragment != null) {
            if (index == 0) {
                offlineMapsFragment.setNotifyEmpty(true);
                customMapFragment.setHasMaps(false);
            } else if (index == 1) {
                offlineMapsFragment.setNotifyEmpty(false);
                customMapFragment.setHasMaps(true);
            }
        }
    }

    @Override
    public void onPause() {
        // Unregisters the sensor listener whenever the screen leaves the foreground, whatever the
        // preference says.
        if (sensorHelper != null)
            sensorHelper.sensorManager.unregisterListener(sensorHelper);
        super.onPause();

    }

    @Override
    public void onResume() {
        // Reads "proximitySensor" (default false) on every resume, so a change to that preference
        // takes effect the next time the screen is resumed.
        if (preferences.getBoolean("proximitySensor", false)) {
            if (sensorHelper != null)
                sensorHelper.start(0);
        } else {
            if (sensorHelper != null)
                sensorHelper.sensorManager.unregisterListener(sensorHelper);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        currentInstance = null;
        super.onDestroy();
    }

    /**
     * The Edit item starts hidden. It is shown only when the list on the current tab has entries:
     * tab 0 checks mapList and any other tab checks customMaps. setHasMaps can change its
     * visibility later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history_list, menu);
        this.menu = menu;
        editMenuItem = menu.findItem(R.id.action_edit);
        editMenuItem.setTitle(R.string.appbar_menu_edit);
        editMenuItem.setVisible(false);

        if (currentTab == 0) {
            if (offlineMapsFragment != null && offlineMapsFragment.mapList != null && offlineMapsFragment.mapList.size() > 0) {
                editMenuItem.setVisible(true);
            }
        } else {
            if (customMapFragment != null && customMapFragment.customMaps != null && customMapFragment.customMaps.size() > 0) {
                editMenuItem.setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Flips `editing`; both branches then derive the swipe state, the tab state and the item
        // title from the new value. For example, false becomes true, swiping and tabs are
        // disabled, and the title becomes Cancel. setFragmentsEditing then passes the mode to the
        // fragments.
        if (item.getItemId() == R.id.action_edit) {
            if (!editing) {
                editing = true;
                setPagerSwipeEnabled(viewPager, !editing);
                setTabsEnabled(tabLayout, !editing);
                item.setTitle(R.string.appbar_menu_cancel);
            } else {
                editing = false;
                setPagerSwipeEnabled(viewPager, !editing);
                setTabsEnabled(tabLayout, !editing);
                item.setTitle(R.string.appbar_menu_edit);
            }

            setFragmentsEditing(editing);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setSelectionEnabled(boolean isSelectionEnabled) {
        if (!isSelectionEnabled) {
            editing = false;
            setPagerSwipeEnabled(viewPager, !editing);
            setTabsEnabled(tabLayout, !editing);
            menu.findItem(R.id.action_edit).setTitle(R.string.appbar_menu_edit);
        } else {
            editing = true;
            setPagerSwipeEnabled(viewPager, !editing);
            setTabsEnabled(tabLayout, !editing);
            menu.findItem(R.id.action_edit).setTitle(R.string.appbar_menu_cancel);
        }
        setFragmentsEditing(editing);
    }

    @Override
    public void setHasMaps(boolean hasMaps) {
        if (editMenuItem != null) {
            editMenuItem.setVisible(hasMaps);
        }
    }

    @Override
    public void onDownloadLinkClicked() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        Intent intent = new Intent(this, CropMapActivity.class);
        startActivity(intent);
    }

    @Override
    public void openOfflineMap(DeviceRecord deviceRecord) {

        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(deviceRecord.address, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Intent intent = new Intent(this, DownloadMapActivity.class);
            intent.putExtra("view", 1);
            if (db != null && db.isOpen()) {
                String[] metaEntryColumn = new String[]{"value"};
                String[] metadataBoundsParams = new String[]{"bounds"};
                String[] metadataMinZoomParams = new String[]{"minzoom"};
                String[] metadataMaxZoomParams = new String[]{"maxzoom"};
                LatLng min = null, max = null;

                // These sentinels mean "not found in metadata". The tiles-table fallback below
                // runs only for a zoom level that is still at its sentinel.
                int minZoom = Integer.MIN_VALUE, maxZoom = Integer.MAX_VALUE;
                try {
                    //Bounds
                    Cursor cursorBounds = db.query("metadata", metaEntryColumn, "name = ?", metadataBoundsParams, null, null, null);
                    // A bad bounds row is logged and its cursor is closed in finally, and the zoom
                    // lookups after it still run.
                    try {
                        cursorBounds.moveToFirst();

                        if (!cursorBounds.isAfterLast()) {
                            // Splits on commas with optional spaces into four numbers. For
                            // example, "10, 20, 30, 40" gives sLat 20, sLon 10, eLat 40, eLon 30.
                            String[] boundsValue = cursorBounds.getString(0).split(",\\s*");
                            Double doubleMaxLng = Double.parseDouble(boundsValue[0]);
                            Double doubleMinLat = Double.parseDouble(boundsValue[1]);
                            Double doubleMinLng = Double.parseDouble(boundsValue[2]);
                            Double doubleMaxLat = Double.parseDouble(boundsValue[3]);

                            min = new LatLng(doubleMaxLat, doubleMinLng);
                            max = new LatLng(doubleMinLat, doubleMaxLng);

                            intent.putExtra("sLat", max.latitude);
                            intent.putExtra("sLon", max.longitude);
                            intent.putExtra("eLat", min.latitude);
                            intent.putExtra("eLon", min.longitude);

                            new LatLngBounds(max, min);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        cursorBounds.close();
                    }

                    //Min Zoom
                    Cursor cursorMinZoom = db.query("metadata", metaEntryColumn, "name = ?", metadataMinZoomParams, null, null, null);
                    cursorMinZoom.moveToFirst();

                    if (!cursorMinZoom.isAfterLast()) {
                        minZoom = cursorMinZoom.getInt(0);
                    }
                    cursorMinZoom.close();

                    //MaxZoom
                    Cursor cursorMaxZoom = db.query("metadata", metaEntryColumn, "name = ?", metadataMaxZoomParams, null, null, null);
                    cursorMaxZoom.moveToFirst();

                    if (!cursorMaxZoom.isAfterLast()) {
                        maxZoom = cursorMaxZoom.getInt(0);
                    }
                    cursorMaxZoom.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Takes the zoom range from the stored tiles when the metadata does not
                    // provide it: MAX(zoom_level) for the maximum and MIN(zoom_level) for the
                    // minimum.
                    if (maxZoom == Integer.MAX_VALUE) {
                        Cursor cursorZoom = db.rawQuery("select MAX(zoom_level) from tiles", null);
                        cursorZoom.moveToFirst();
                        if (!cursorZoom.isAfterLast())
                            maxZoom = cursorZoom.getInt(0);

                        cursorZoom.close();
                    }

                    if (minZoom == Integer.MIN_VALUE) {
                        Cursor cursorZoom = db.rawQuery("select MIN(zoom_level) from tiles", null);
                        cursorZoom.moveToFirst();
                        if (!cursorZoom.isAfterLast())
                            minZoom = cursorZoom.getInt(0);
                        cursorZoom.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                db.close();

                // minZoom is the starting zoom. "view" 1 and "path" mark this as a map opened from
                // a file, while onMapSelected sends "view" 0 with a stored index.
                intent.putExtra("zoom", minZoom);
                intent.putExtra("title", deviceRecord.name);
                intent.putExtra("path", deviceRecord.address);
                intent.putExtra("size", deviceRecord.endTime);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAddClicked() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        Intent intent = new Intent(this, AddCustomMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onMapSelected(DownloadedMap map) {
        Intent intent = new Intent(this, DownloadMapActivity.class);
        intent.putExtra("view", 0);
        intent.putExtra("idx", map.idx);
        intent.putExtra("maptype", map.mapType);
        intent.putExtra("sLat", map.sLatitude);
        intent.putExtra("sLon", map.sLongitude);
        intent.putExtra("eLat", map.eLatitude);
        intent.putExtra("eLon", map.eLongitude);
        intent.putExtra("zoom", map.startZoomLevel);
        intent.putExtra("title", map.title);
        intent.putExtra("size", map.volume);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (preferences.getBoolean("Cat_Phone", false) && preferences.getBoolean("ptt", true) && (keyCode == 288 || keyCode == 294)) {
            Log.i("XXX", "Long press PTT DOWN");
            Intent intent1 = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
            intent1.putExtra("action", true);
            this.sendBroadcast(intent1);

            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 7:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupTabs();
                } else {
                    AppUtils.showCancelableNegativeDialog(this, R.string.permission_storage_pop_title, R.string.permission_storage_pop_message, R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OfflineMapsActivity.this.finish();
                        }
                    }, false);
                }
                break;
        }
    }
}
