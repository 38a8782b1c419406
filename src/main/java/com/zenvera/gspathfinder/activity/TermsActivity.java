/*
 * Shows a toolbar with a back button above a WebView that loads the address held in the
 * terms_location string resource. With the Cat_Phone and ptt preferences both on, a press of
 * either PTT hardware key is sent out as a broadcast and the screen closes. The proximity
 * controller is created once in onCreate, started in onResume only when the proximitySensor
 * preference is set, and unregistered in every onPause.
 */
package com.zenvera.gspathfinder.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.map2.ProximityController;
import app.map2.TrackingController;
import app.ui.KeyguardBaseActivity;
import app.ui.TermsBackClickListener;

import com.zenvera.gspathfinder.R;

public class TermsActivity extends KeyguardBaseActivity {

    public Toolbar toolbar;
    public WebView webView;
    public SharedPreferences prefs;

    public ProximityController proximityHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // label is a static field, so the most recently created screen overwrites it.
        TrackingController.label = getClass().getSimpleName();
        // Passing 0 turns off window enter and exit animations for this screen.
        getWindow().setWindowAnimations(0);
        setContentView(R.layout.ac_terms);

        // The null checks in onResume and onPause let both methods run even when create returns no
        // controller.
        proximityHelper = ProximityController.create(this, getWindow());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar1);
        String title = getResources().getString(R.string.abount_title);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the text goes into the toolbar_title view set just
        // above.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.back_btn);
        toolbar.setNavigationOnClickListener(new TermsBackClickListener(this));

        webView = (WebView) findViewById(R.id.webView);

        try {
            // JavaScript is enabled before loadUrl so the page's scripts run. Any exception here
            // is only printed, and the screen stays open.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(getString(R.string.terms_location));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A PTT key-down is consumed here; every other key event goes on to super, so Back closes
        // the screen.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                // Cat_Phone defaults to false and ptt to true, so only Cat_Phone has to be set
                // explicitly for PTT handling to apply.
                if (prefs.getBoolean("Cat_Phone", false) && prefs.getBoolean("ptt", true)) {
                    // PTT hardware keys
                    if (event.getKeyCode() == 288 || event.getKeyCode() == 294) {
                        Log.i("XXX", "Long press PTT DOWN");
                        // The broadcast carries action=true, and the screen then finishes.
                        Intent intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
                        intent.putExtra("action", true);
                        sendBroadcast(intent);
                        finish();
                        return true;
                    }
                }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        // proximitySensor defaults to false. When it is off, the listener is unregistered in case
        // it was registered earlier.
        if (prefs.getBoolean("proximitySensor", false)) {
            if (proximityHelper != null) {
                proximityHelper.start(0);
            }
        } else {
            if (proximityHelper != null) {
                proximityHelper.sensorManager.unregisterListener(proximityHelper);
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // The listener is always dropped while the screen is paused. onResume registers it again
        // when the preference is set.
        if (proximityHelper != null) {
            proximityHelper.sensorManager.unregisterListener(proximityHelper);
        }
        super.onPause();
    }

}
