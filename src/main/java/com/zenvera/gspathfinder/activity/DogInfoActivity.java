/*
 * Shows detail pages for tracked dogs in a ViewPager backed by the adapter that the shared
 * TrackingController holds, with prev/next buttons and a page counter. initialize, run from
 * onCreate, reads the starting position, binds the counter, buttons and pager, picks the current
 * dog and registers a receiver for four broadcast actions. The page shown is kept in three places
 * that must agree: currentPage (1-based) and the adapter's currentPosition and pager item (both
 * 0-based). onPause and onResume toggle the adapter's isShown flag and the proximity listener;
 * onDestroy unregisters the compass sensor listeners of cached pages and the receiver.
 */
package com.zenvera.gspathfinder.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.adapter.DogInfoPagerAdapter;
import app.list.CompassView2;
import app.model.DogMarkerTracker;
import app.map2.ProximityController;
import app.map2.TrackingController;
import app.ui.KeyguardBaseActivity;

import com.zenvera.gspathfinder.R;

public class DogInfoActivity
extends KeyguardBaseActivity {
    /**
     * Static, so it outlives this instance; it is set from the selected page in initialize and in
     * onPageSelected.
     */
    public static int currentDogId;
    public TrackingController session;
    public DogMarkerTracker currentDog;
    public TextView currentPageText;
    public TextView pageCountText;
    /**
     * Default shared preferences, read for "Cat_Phone", "ptt" and "proximitySensor".
     */
    public SharedPreferences prefs4;
    public ProximityController proximityController = null;
    public ViewPager viewPager;
    /**
     * The 1-based page number shown in tv_current_page; for example, page 3 means adapter position
     * and pager item 2.
     */
    public int currentPage;
    /**
     * Starts at the device count and grows by one with each UPDATE_NEW_DOG broadcast; it is the
     * upper bound for the next button.
     */
    public int pageCount;
    /**
     * Set just before registration, so onDestroy unregisters only a receiver that was registered;
     * it stays false if initialize throws earlier.
     */
    public boolean receiverRegistered = false;
    /**
     * Handles the four actions registered in initialize and ignores a null intent. Disconnect and
     * edit requests start another activity and finish this one.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("com.zenvera.btle.action.BT_DISCONNECTED".equals(intent.getAction())) {
                    Intent listIntent = new Intent(DogInfoActivity.this, DogListActivity.class);
                    listIntent.setFlags(0x24008000);
                    DogInfoActivity.this.startActivity(listIntent);
                    DogInfoActivity.this.finish();
                }
                // The displayed total changes here and the adapter is notified, so the pager holds
                // the new page as well.
                if ("com.zenvera.btle.action.UPDATE_NEW_DOG".equals(intent.getAction())) {
                    ++DogInfoActivity.this.pageCount;
                    DogInfoActivity.this.session.statusAdapter.notifyDataSetChanged();
                    if (DogInfoActivity.this.pageCountText != null) {
                        DogInfoActivity.this.pageCountText.setText(String.valueOf(DogInfoActivity.this.pageCount));
                    }
                    return;
                }
                if ("com.zenvera.btle.action.MOVE_TO_LIST_ACTIVITY".equals(intent.getAction())) {
                    // Detaching the adapter before going back unbinds the shared adapter from this
                    // pager.
                    DogInfoActivity.this.viewPager.setAdapter(null);
                    DogInfoActivity.this.onBackPressed();
                    return;
                }
                if ("com.zenvera.btle.action.MOVE_TO_EDIT_ACTIVITY".equals(intent.getAction())) {
                    int id = intent.getIntExtra("currentDog", -1);
                    int position = intent.getIntExtra("currentPosition", -1);
                    // If either extra is missing it falls back to -1 and the request is dropped,
                    // as it also is when the session has no devices.
                    if (id == -1 || position == -1) {
                        return;
                    }
                    if (DogInfoActivity.this.session.devices == null || DogInfoActivity.this.session.devices.size() == 0) {
                        return;
                    }
                    Intent editIntent = new Intent(DogInfoActivity.this, DogEditActivity.class);
                    editIntent.putExtra("currentDog", id);
                    editIntent.putExtra("currentPosition", position);
                    editIntent.setFlags(0x24008000);
                    DogInfoActivity.this.startActivity(editIntent);
                    DogInfoActivity.this.finish();
                }
            }
        }
    };

    /**
     * Must run after setContentView because it looks up views; any exception thrown here, such as
     * an out-of-range dog index, is caught in onCreate, which returns to the list. session is
     * assigned first because every later step reads its adapter or devices.
     */
    public final void initialize() {
        this.session = TrackingController.getInstance(this);
        this.proximityController = ProximityController.create(this, this.getWindow());
        this.prefs4 = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = this.getIntent();
        // The intent position is 0-based: a missing extra gives 0 and page 1, position 2 gives
        // page 3, and any negative value is clamped to page 1.
        this.currentPage = intent.getIntExtra("position", 0) + 1;
        if (this.currentPage < 1) {
            this.currentPage = 1;
        }
        DogInfoPagerAdapter adapter = this.session.statusAdapter;
        // The adapter is shared through the session, so this activity installs itself as the
        // adapter's context and turns its sensors on.
        adapter.context = this;
        adapter.sensorsEnabled = true;
        this.pageCount = this.session.devices.size();
        this.currentPageText = (TextView)this.findViewById(R.id.tv_current_page);
        this.currentPageText.setText(String.valueOf(this.currentPage));
        this.pageCountText = (TextView)this.findViewById(R.id.tv_page_count);
        this.pageCountText.setText(String.valueOf(this.pageCount));
        ((ImageButton)this.findViewById(R.id.ib_page_prev)).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Stops at page 1; otherwise the counter, adapter position and pager item move
                // back together, keeping the offset of one between the 1-based and 0-based values.
                if (DogInfoActivity.this.currentPage != 1) {
                    --DogInfoActivity.this.currentPage;
                    DogInfoActivity.this.currentPageText.setText(String.valueOf(DogInfoActivity.this.currentPage));
                    DogInfoActivity.this.session.statusAdapter.currentPosition = DogInfoActivity.this.currentPage - 1;
                    DogInfoActivity.this.viewPager.setCurrentItem(DogInfoActivity.this.currentPage - 1);
                }
            }
        });
        ((ImageButton)this.findViewById(R.id.ib_page_next)).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Stops at pageCount, so after a new-dog broadcast raises the count this button
                // can reach the added page.
                if (DogInfoActivity.this.currentPage != DogInfoActivity.this.pageCount) {
                    ++DogInfoActivity.this.currentPage;
                    DogInfoActivity.this.currentPageText.setText(String.valueOf(DogInfoActivity.this.currentPage));
                    DogInfoActivity.this.session.statusAdapter.currentPosition = DogInfoActivity.this.currentPage - 1;
                    DogInfoActivity.this.viewPager.setCurrentItem(DogInfoActivity.this.currentPage - 1);
                }
            }
        });
        // Assigned after the button listeners are set, which works because those listeners read
        // viewPager only when clicked.
        this.viewPager = (ViewPager)this.findViewById(R.id.viewPager);
        // Keeps one page on each side of the selected one alive.
        this.viewPager.setOffscreenPageLimit(1);
        this.session.statusAdapter.isShown = true;
        this.viewPager.setAdapter(this.session.statusAdapter);
        this.session.statusAdapter.currentPosition = this.currentPage - 1;
        // The dog is found by position in the key order of the adapter's dogs map, so page 3 takes
        // the third key. A page beyond the map size throws and ends initialize.
        DogMarkerTracker dogok = this.session.statusAdapter.dogs.get(this.session.statusAdapter.dogs.keySet().toArray()[this.currentPage - 1]);
        this.currentDog = dogok;
        DogInfoActivity.currentDogId = this.currentDog.dogId;
        this.viewPager.setCurrentItem(this.currentPage - 1);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                // A negative index is treated as the first page.
                if (i < 0) {
                    i = 0;
                }
                // The same three-way update the buttons make, here driven by swipes or by
                // setCurrentItem.
                DogInfoActivity.this.currentPage = i + 1;
                DogInfoActivity.this.currentPageText.setText(String.valueOf(DogInfoActivity.this.currentPage));
                DogInfoActivity.this.session.statusAdapter.currentPosition = i;
                DogInfoPagerAdapter pAdapter = DogInfoActivity.this.session.statusAdapter;
                // Skipped when no page views are cached yet.
                if (pAdapter.cachedViews != null && pAdapter.cachedViews.size() != 0) {
                    try {
                        // Rebuilds each cached page's compass and drops its sensor listener unless it is the selected page
                        int j = 0;
                        while (j < pAdapter.cachedViews.size()) {
                            int key = pAdapter.cachedViews.keyAt(j);
                            // The cached key is the page position and also indexes the dogs map,
                            // so the map order must match the pager order for the lookup to match.
                            DogMarkerTracker dogTracker = pAdapter.dogs.get((Integer)pAdapter.dogs.keySet().toArray()[key]);
                            View view = pAdapter.cachedViews.get(key);
                            int info_layout = pAdapter.currentLayoutId;
                            Toolbar topToolbar1 = (Toolbar)view.findViewById(R.id.toolbar1);
                            TextView toolbar_title = (TextView)topToolbar1.findViewById(R.id.toolbar_title);
                            Button button_edit = (Button)topToolbar1.findViewById(R.id.btn_edit);
                            button_edit.setOnClickListener(pAdapter);
                            ImageButton button_back = (ImageButton)topToolbar1.findViewById(R.id.btn_back);
                            FrameLayout fr_info_compass = (FrameLayout)view.findViewById(R.id.fr_info_compass);
                            // A compass is built for the page's dog using the icons from the
                            // adapter's data session.
                            CompassView2 infoCompass = new CompassView2(pAdapter.context, dogTracker, pAdapter.dataSession.mapIcon, pAdapter.dataSession.arrowIcon, pAdapter.dataSession.pinIcon);
                            if (info_layout == R.layout.info_my_layout) {
                                AppCompatImageView iv_master_logo = (AppCompatImageView)view.findViewById(R.id.iv_master_logo);
                            } else if (info_layout == R.layout.info_dog_layout) {
                                TextView tv_status = (TextView)view.findViewById(R.id.tv_status);
                            }
                            TextView tv_hidden = (TextView)view.findViewById(R.id.tv_hidden);
                            TextView tv_track = (TextView)view.findViewById(R.id.tv_track);
                            TextView tv_distance = (TextView)view.findViewById(R.id.tv_distance);
                            TextView tv_speed = (TextView)view.findViewById(R.id.tv_speed);
                            TextView tv_rate = (TextView)view.findViewById(R.id.tv_rate);
                            TextView tv_id = (TextView)view.findViewById(R.id.tv_id);
                            LinearLayout lin_battery = (LinearLayout)view.findViewById(R.id.lin_battery);
                            TextView tv_battery = (TextView)view.findViewById(R.id.tv_battery);
                            ImageView iv_battery = (ImageView)view.findViewById(R.id.iv_battery);
                            LinearLayout lin_bt = (LinearLayout)view.findViewById(R.id.lin_bt);
                            TextView tv_bt = (TextView)view.findViewById(R.id.tv_bt);
                            ImageView iv_bt = (ImageView)view.findViewById(R.id.iv_bt);
                            LinearLayout lin_rf = (LinearLayout)view.findViewById(R.id.lin_rf);
                            TextView tv_rf = (TextView)view.findViewById(R.id.tv_rf);
                            ImageView iv_rf = (ImageView)view.findViewById(R.id.iv_rf);
                            LinearLayout lin_gps = (LinearLayout)view.findViewById(R.id.lin_gps);
                            TextView tv_gps = (TextView)view.findViewById(R.id.tv_gps);
                            ImageView iv_gps = (ImageView)view.findViewById(R.id.iv_gps);
                            if (info_layout != R.layout.info_my_layout) {
                                ImageView iv_angle = (ImageView)view.findViewById(R.id.iv_angle);
                                ImageView iv_bearing = (ImageView)view.findViewById(R.id.iv_bearing);
                                TextView tv_share = (TextView)view.findViewById(R.id.tv_share);
                                TextView tv_distance_comp = (TextView)view.findViewById(R.id.tv_distance_comp);
                            }
                            // Only the selected page keeps its listener; for example, with cached
                            // keys 0, 1 and 2 and page 1 selected, keys 0 and 2 are unregistered.
                            if (key != i) {
                                infoCompass.sensorManager.unregisterListener(infoCompass);
                            }
                            ++j;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Uses the same position-in-key-order lookup as initialize, so currentDogId
                // follows the selected page.
                DogMarkerTracker zenvera = DogInfoActivity.this.session.statusAdapter.dogs.get(DogInfoActivity.this.session.statusAdapter.dogs.keySet().toArray()[i]);
                DogInfoActivity.this.currentDog = zenvera;
                DogInfoActivity.currentDogId = DogInfoActivity.this.currentDog.dogId;
            }
        });
        // Registered last, after the pager and adapter are set up, because the handlers use both.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvera.btle.action.BT_DISCONNECTED");
        intentFilter.addAction("com.zenvera.btle.action.UPDATE_NEW_DOG");
        intentFilter.addAction("com.zenvera.btle.action.MOVE_TO_LIST_ACTIVITY");
        intentFilter.addAction("com.zenvera.btle.action.MOVE_TO_EDIT_ACTIVITY");
        this.receiverRegistered = true;
        this.registerReceiver(this.receiver, intentFilter);
    }

    /**
     * The list activity is started first, then super.onBackPressed finishes this one.
     */
    @Override
    public void onBackPressed() {
        Intent listIntent = new Intent(this, DogListActivity.class);
        listIntent.setFlags(603979776);
        this.startActivity(listIntent);
        super.onBackPressed();
    }

    /**
     * TrackingController.label is set to this class's simple name before the layout is set and
     * initialize runs.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackingController.label = this.getClass().getSimpleName();
        this.setContentView(R.layout.ac_doginfo);
        try {
            this.initialize();
        }
        catch (Exception e) {
            // On any setup failure the list screen is opened and this one finishes, rather than
            // staying on a half-built screen.
            e.printStackTrace();
            Intent dLIntent = new Intent(this, DogListActivity.class);
            dLIntent.addFlags(603979776);
            this.startActivity(dLIntent);
            this.finish();
        }
    }

    public void onDestroy() {
        // Both adapter flags are cleared before the cached pages are walked.
        this.session.statusAdapter.isShown = false;
        this.session.statusAdapter.sensorsEnabled = false;
        DogInfoPagerAdapter pAdapter = this.session.statusAdapter;
        if (pAdapter.cachedViews != null && pAdapter.cachedViews.size() != 0) {
            try {
                // Takes each cached page's compass, the one addCompassView attached, and drops its
                // sensor listener
                int j = 0;
                while (j < pAdapter.cachedViews.size()) {
                    int key = pAdapter.cachedViews.keyAt(j);
                    DogMarkerTracker dogTracker = pAdapter.dogs.get((Integer)pAdapter.dogs.keySet().toArray()[key]);
                    View view = pAdapter.cachedViews.get(key);
                    int info_layout = pAdapter.currentLayoutId;
                    Toolbar topToolbar1 = (Toolbar)view.findViewById(R.id.toolbar1);
                    TextView toolbar_title = (TextView)topToolbar1.findViewById(R.id.toolbar_title);
                    Button button_edit = (Button)topToolbar1.findViewById(R.id.btn_edit);
                    button_edit.setOnClickListener(pAdapter);
                    ImageButton button_back = (ImageButton)topToolbar1.findViewById(R.id.btn_back);
                    FrameLayout fr_info_compass = (FrameLayout)view.findViewById(R.id.fr_info_compass);
                    // Reuses the compass already placed in fr_info_compass when there is one and
                    // builds one otherwise, so the unregister call below always has a compass to
                    // act on.
                    CompassView2 infoCompass = fr_info_compass.getChildCount() != 0 ? (CompassView2) fr_info_compass.getChildAt(0) : new CompassView2(pAdapter.context, dogTracker, pAdapter.dataSession.mapIcon, pAdapter.dataSession.arrowIcon, pAdapter.dataSession.pinIcon);
                    TextView tv_hidden = (TextView)view.findViewById(R.id.tv_hidden);
                    TextView tv_track = (TextView)view.findViewById(R.id.tv_track);
                    TextView tv_distance = (TextView)view.findViewById(R.id.tv_distance);
                    TextView tv_speed = (TextView)view.findViewById(R.id.tv_speed);
                    TextView tv_rate = (TextView)view.findViewById(R.id.tv_rate);
                    TextView tv_id = (TextView)view.findViewById(R.id.tv_id);
                    LinearLayout lin_battery = (LinearLayout)view.findViewById(R.id.lin_battery);
                    TextView tv_battery = (TextView)view.findViewById(R.id.tv_battery);
                    ImageView iv_battery = (ImageView)view.findViewById(R.id.iv_battery);
                    LinearLayout lin_bt = (LinearLayout)view.findViewById(R.id.lin_bt);
                    TextView tv_bt = (TextView)view.findViewById(R.id.tv_bt);
                    ImageView iv_bt = (ImageView)view.findViewById(R.id.iv_bt);
                    LinearLayout lin_rf = (LinearLayout)view.findViewById(R.id.lin_rf);
                    TextView tv_rf = (TextView)view.findViewById(R.id.tv_rf);
                    ImageView iv_rf = (ImageView)view.findViewById(R.id.iv_rf);
                    LinearLayout lin_gps = (LinearLayout)view.findViewById(R.id.lin_gps);
                    TextView tv_gps = (TextView)view.findViewById(R.id.tv_gps);
                    ImageView iv_gps = (ImageView)view.findViewById(R.id.iv_gps);
                    if (info_layout != R.layout.info_my_layout) {
                        if (info_layout == R.layout.info_dog_layout) {
                            TextView tv_status = (TextView)view.findViewById(R.id.tv_status);
                        }
                        ImageView iv_angle = (ImageView)view.findViewById(R.id.iv_angle);
                        ImageView iv_bearing = (ImageView)view.findViewById(R.id.iv_bearing);
                        TextView tv_share = (TextView)view.findViewById(R.id.tv_share);
                        TextView tv_distance_comp = (TextView)view.findViewById(R.id.tv_distance_comp);
                    } else {
                        AppCompatImageView iv_master_logo = (AppCompatImageView)view.findViewById(R.id.iv_master_logo);
                    }
                    // Unlike onPageSelected, this removes the listener from every cached page, the
                    // selected one included.
                    infoCompass.sensorManager.unregisterListener(infoCompass);
                    ++j;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The flag stops a failed initialize or a repeated call from unregistering a receiver that
        // is not registered.
        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            this.unregisterReceiver(this.receiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is handled as back and consumed. With "Cat_Phone" on, super.onBackPressed
        // only finishes this activity; otherwise this class's onBackPressed also opens the list.
        if (keyCode == 4) {
            if (this.prefs4.getBoolean("Cat_Phone", false)) {
                super.onBackPressed();
            } else {
                this.onBackPressed();
            }
            return true;
        } else if (this.prefs4.getBoolean("Cat_Phone", false) && this.prefs4.getBoolean("ptt", true) && (keyCode == 288 || keyCode == 294)) {
            Log.i("XXX", "Long press PTT DOWN");
            Intent pttClickEventIntent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
            pttClickEventIntent.putExtra("action", true);
            this.sendBroadcast(pttClickEventIntent);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the listener is removed; proximityController is kept and reused on the next onResume.
     */
    public void onPause() {
        if (this.proximityController != null) {
            this.proximityController.sensorManager.unregisterListener(this.proximityController);
        }
        this.session.statusAdapter.isShown = false;
        super.onPause();
    }

    public void onResume() {
        this.session.statusAdapter.isShown = true;
        // The "proximitySensor" preference is re-read on each resume, so a change takes effect on
        // return: when it is on the controller starts with 0, and when it is off the listener is
        // removed.
        if (this.prefs4.getBoolean("proximitySensor", false)) {
            if (this.proximityController != null) {
                this.proximityController.start(0);
            }
        } else if (this.proximityController != null) {
            this.proximityController.sensorManager.unregisterListener(this.proximityController);
        }
        super.onResume();
    }
}
