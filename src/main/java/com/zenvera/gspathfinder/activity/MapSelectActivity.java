/*
 * Shows eight map-type choices, each as a clickable row plus a radio button, and stores the chosen
 * index as the int preference "mapType" in the default shared preferences. Clicks on a row or a
 * radio both reach onClick, which maps the view id to an index and calls selectMapType.
 * selectMapType checks one radio, clears the other seven and commits the value. onResume reloads
 * the stored index into the radios and starts or stops the proximity listener according to
 * "proximitySensor", while onPause always unregisters it. Back returns to MainActivity2, and when
 * "Cat_Phone" is set, two hardware key codes send a PTT broadcast and close the screen.
 */
package com.zenvera.gspathfinder.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.MapSelectBackClickListener;
import app.ui.KeyguardBaseActivity;

import com.zenvera.gspathfinder.R;

import app.map2.ProximityController;
import app.map2.TrackingController;

public class MapSelectActivity extends KeyguardBaseActivity
implements View.OnClickListener
{
public Toolbar      toolbar;
/**
 * Default shared preferences. This screen reads the mapType, proximitySensor, Cat_Phone and ptt
 * keys from it, and selectMapType commits its value here.
 */
public SharedPreferences prefs11;
/**
 * These are kept as fields because updateRadioButtons and onResume need them after onCreate. The
 * row layouts stay local, since they only need a click listener.
 */
public RadioButton normalRadio, satelliteRadio, terrainRadio, offroadOutdoorsRadio, offroadNormalRadio,
offroadSatelliteRadio, offroadTerrainRadio, offroadCustomRadio;
/**
 * Built in onCreate; onResume starts or unregisters it and onPause unregisters it. Because it is
 * passed to unregisterListener, it acts as its own sensor listener on its sensorManager.
 */
public ProximityController proximityController      = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState );
        // Stores the simple class name, "MapSelectActivity", in a static field of
        // TrackingController, so the field holds whichever activity set it last.
        TrackingController.label = getClass().getSimpleName();
        getWindow().setWindowAnimations( 0 );
        overridePendingTransition( 0, 0 );
        setContentView(R.layout.ac_mapselect);
        proximityController =
                ProximityController.create(MapSelectActivity.this, getWindow());
        prefs11 = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar1);
        String text = getResources().getString(R.string.menu_mapSelect);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(text);
        setSupportActionBar(this.toolbar);
        // Hides the built-in action bar title so that only the custom toolbar_title text set above
        // appears.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.back_btn);
        toolbar.setNavigationOnClickListener(new MapSelectBackClickListener(this));

        prefs11.getInt("mapType", 0);
        LinearLayout normalLinearLayout, satelliteLinearLayout, terrainLinearLayout,
                offroadOutdoorsLinearLayout, offroadNormalLinearLayout, offroadSatelliteLinearLayout,
                offroadTerrainLinearLayout, offroadCustomLinearLayout;
       // Every row and every radio gets this activity as its click listener; onClick then maps
       // both ids of a pair to the same map type.
       normalLinearLayout = findViewById(R.id.lin_gmap_normal);
       normalLinearLayout.setOnClickListener(this);
        satelliteLinearLayout = findViewById(R.id.lin_gmap_sate);
        satelliteLinearLayout.setOnClickListener(this);
        terrainLinearLayout = findViewById(R.id.lin_gmap_terrain);
        terrainLinearLayout.setOnClickListener(this);
        offroadOutdoorsLinearLayout = findViewById(R.id.lin_off_outdoors);
        offroadOutdoorsLinearLayout.setOnClickListener(this);
        offroadNormalLinearLayout = findViewById(R.id.lin_off_normal);
        offroadNormalLinearLayout.setOnClickListener(this);
        offroadSatelliteLinearLayout = findViewById(R.id.lin_off_sate);
        offroadSatelliteLinearLayout.setOnClickListener(this);
        offroadTerrainLinearLayout = findViewById(R.id.lin_off_terriain);
        offroadTerrainLinearLayout.setOnClickListener(this);
        offroadCustomLinearLayout = findViewById(R.id.lin_off_custom);
        offroadCustomLinearLayout.setOnClickListener(this);
        normalRadio = findViewById(R.id.rb_normal);
        normalRadio.setOnClickListener(this);
        satelliteRadio = findViewById(R.id.rb_sate);
        satelliteRadio.setOnClickListener(this);
        terrainRadio = findViewById(R.id.rb_terrain);
        terrainRadio.setOnClickListener(this);
        offroadOutdoorsRadio = findViewById(R.id.rb_off_outdoors);
        offroadOutdoorsRadio.setOnClickListener(this);
        offroadNormalRadio = findViewById(R.id.rb_off_normal);
        offroadNormalRadio.setOnClickListener(this);
        offroadSatelliteRadio = findViewById(R.id.rb_off_sate);
        offroadSatelliteRadio.setOnClickListener(this);
        offroadTerrainRadio = findViewById(R.id.rb_off_terriain);
        offroadTerrainRadio.setOnClickListener(this);
        offroadCustomRadio = findViewById(R.id.rb_off_custom);
        offroadCustomRadio.setOnClickListener(this);
    }
    // Map types: 0-2 Google normal/satellite/terrain, 3 offroad outdoors, 4 custom,
    // 5-7 offroad normal/satellite/terrain.
    public final void updateRadioButtons(int mapType)
    {
        // Each case checks one radio and explicitly unchecks the other seven, so a previously
        // checked choice is cleared. A value outside 0 to 7 matches no case and leaves every radio
        // as it was.
        switch (mapType)
        {
            case 0:
                normalRadio.setChecked(true);
                satelliteRadio.setChecked(false);
                terrainRadio.setChecked(false);
                offroadOutdoorsRadio.setChecked(false);
                offroadNormalRadio.setChecked(false);
                offroadSatelliteRadio.setChecked(false);
                offroadTerrainRadio.setChecked(false);
                offroadCustomRadio.setChecked(false);
                break;
            case 1:
                normalRadio.setChecked(false);
                satelliteRadio.setChecked(true);
                terrainRadio.setChecked(false);
                offroadOutdoorsRadio.setChecked(false);
                offroadNormalRadio.setChecked(false);
                offroadSatelliteRadio.setChecked(false);
                offroadTerrainRadio.setChecked(false);
                offroadCustomRadio.setChecked(false);
                break;
            case 2:
                normalRadio.setChecked(false);
                satelliteRadio.setChecked(false);
                terrainRadio.setChecked(true);
                offroadOutdoorsRadio.setChecked(false);
                offroadNormalRadio.setChecked(false);
                offroadSatelliteRadio.setChecked(false);
                offroadTerrainRadio.setChecked(false);
                offroadCustomRadio.setChecked(false);
                break;
            case 3:
                normalRadio.setChecked(false);
                satelliteRadio.setChecked(false);
                terrainRadio.setChecked(false);
                offroadOutdoorsRadio.setChecked(true);
                offroadNormalRadio.setChecked(false);
                offroadSatelliteRadio.setChecked(false);
                offroadTerrainRadio.setChecked(false);
                offroadCustomRadio.setChecked(false);
                break;
            case 4:
                normalRadio.setChecked(false);
                satelliteRadio.setChecked(false);
                terrainRadio.setChecked(false);
                offroadOutdoorsRadio.setChecked(false);
                offroadNormalRadio.setChecked(false);
                offroadSatelliteRadio.setChecked(false);
                offroadTerrainRadio.setChecked(false);
                offroadCustomRadio.setChecked(true);
                break;
            case 5:
                normalRadio.setChecked(false);
                satelliteRadio.setChecked(false);
                terrainRadio.setChecked(false);
                offroadOutdoorsRadio.setChecked(false);
                offroadNormalRadio.setChecked(true);
                offroadSatelliteRadio.setChecked(false);
                offroadTerrainRadio.setChecked(false);
                offroadCustomRadio.setChecked(false);
                break;
            case 6:
                normalRadio.setChecked(false);
                satelliteRadio.setChecked(false);
                terrainRadio.setChecked(false);
                offroadOutdoorsRadio.setChecked(false);
                offroadNormalRadio.setChecked(false);
                offroadSatelliteRadio.setChecked(true);
                offroadTerrainRadio.setChecked(false);
                offroadCustomRadio.setChecked(false);
                break;
            case 7:
                normalRadio.setChecked(false);
                satelliteRadio.setChecked(false);
                terrainRadio.setChecked(false);
                offroadOutdoorsRadio.setChecked(false);
                offroadNormalRadio.setChecked(false);
                offroadSatelliteRadio.setChecked(false);
                offroadTerrainRadio.setChecked(true);
                offroadCustomRadio.setChecked(false);
                break;
        }
    }
    /**
     * The radios are updated before the write, and commit() then stores the value synchronously,
     * so onResume and other readers of mapType see it at once. For example, tapping lin_off_sate
     * calls this with 6, which checks only offroadSatelliteRadio and stores mapType = 6.
     */
    public final void selectMapType(int mapType)
    {
        updateRadioButtons(mapType);
        SharedPreferences.Editor edit = prefs11.edit();
        edit.putInt("mapType", mapType );
        edit.commit();
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity2 in the task forward and
        // removes the activities above it. The intent goes to its onNewIntent instead of creating
        // a new instance, and super.onBackPressed then finishes this screen.
        Intent intent = new Intent(this, MainActivity2.class);
        intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity( intent );
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is enabled but has no
        // items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onPause()
    {
        // The listener is unregistered on every pause, whether or not onResume started it, so the
        // sensor stops while the screen is not in the foreground.
        if( proximityController != null )
        {
            proximityController.sensorManager.unregisterListener(proximityController);
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // proximitySensor defaults to false, so the controller starts with argument 0 only when
        // the preference was explicitly set to true. Otherwise any earlier registration is
        // removed.
        if (prefs11.getBoolean( "proximitySensor", false ))
        {
            if( proximityController != null )
            {
                proximityController.start(0 );
            }
        }
        else
        {
            if( proximityController != null )
            {
                proximityController.sensorManager.unregisterListener(proximityController);
            }
        }
        // The default of 0 means a first visit shows option 0 checked. A value committed elsewhere
        // is reflected each time the screen returns.
        int mapType = prefs11.getInt("mapType", 0);
        updateRadioButtons(mapType);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Row ids and radio ids fall through in pairs to one selectMapType call, and a click on
        // any other view changes nothing. The indices follow the list above updateRadioButtons, so
        // custom is 4 while the other offroad choices take 3 and 5 to 7.
        switch (v.getId())
        {
            case R.id.lin_gmap_normal:
            case R.id.rb_normal:
                selectMapType(0);
                break;
            case R.id.lin_gmap_sate:
            case R.id.rb_sate:
                selectMapType(1);
                break;
            case R.id.lin_gmap_terrain:
            case R.id.rb_terrain:
                selectMapType(2);
                break;
            case R.id.lin_off_outdoors:
            case R.id.rb_off_outdoors:
                selectMapType(3);
                break;
            case R.id.lin_off_custom:
            case R.id.rb_off_custom:
                selectMapType(4);
                break;
            case R.id.lin_off_normal:
            case R.id.rb_off_normal:
                selectMapType(5);
                break;
            case R.id.lin_off_sate:
            case R.id.rb_off_sate:
                selectMapType(6);
                break;
            case R.id.lin_off_terriain:
            case R.id.rb_off_terriain:
                selectMapType(7);
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Cat_Phone defaults to false and ptt to true, so this check passes only when Cat_Phone
        // has been set true and ptt has not been turned off.
        if ( prefs11.getBoolean( "Cat_Phone", false ) )
        {
            if ( prefs11.getBoolean( "ptt", true ) )
            {
                // PTT hardware keys
                if( keyCode == 288 || keyCode == 294)
                {
                    // For either key code, this sends a broadcast with the PTT click action and a
                    // boolean extra "action" set to true, then finishes this activity.
                    Log.i("XXX", "Long press PTT DOWN");
                    Intent in = new Intent( "com.zenvera.btle.action.PTT_CLICK_EVENT" );
                    in.putExtra("action", true );
                    sendBroadcast( in );
                    finish();
                }
            }
        }
        // Reached for every key, including after a PTT broadcast, so the default key handling
        // still runs.
        return super.onKeyDown( keyCode, event );
    }

}
