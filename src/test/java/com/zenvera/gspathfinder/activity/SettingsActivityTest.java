/*
 * Builds the settings screen on its own, with the connection service ready to bind, and checks
 * what a change to a preference sets off. Checked are a broadcast carrying the new value, a check
 * of the range number with its result kept in metres, and the in/out alarm flags on
 * AddressFormatter. The last test shows that the main screen derives the same flags from the saved
 * choice when it starts.
 */
package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.map2.AddressFormatter;
import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;

/**
 * The settings screen from its preference XML: each change is saved and re-broadcast, and the range
 * number is checked and kept in metres. The shake and proximity settings: SensorSettingsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    Application app;
    SharedPreferences prefs;
    SettingsActivity activity;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Seeds the length setting before the screen opens. With this unit, the range test's entry
        // of 100 is kept as 91 metres.
        prefs.edit().putString("length", "1").commit();
        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTConnectionService.class), service.onBind(null));
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Searches from the newest broadcast back, so the latest value of an action wins. It returns
     * null when none was sent.
     */
    Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    @Test
    public void changedSwitchIsRebroadcast() {
        // Written straight to shared preferences, not through the screen, yet the broadcast
        // follows. The default of true in getBooleanExtra means a missing extra would fail the
        // check.
        prefs.edit().putBoolean("fitbound", false).commit();
        Intent sent = lastBroadcast("com.zenvera.btle.action.USE_FITBOUND");
        assertFalse(sent.getBooleanExtra("fitbound", true));

        // The value is stored as the string "2" but arrives as int 2. The default of 0 would show
        // a missing extra.
        prefs.edit().putString("shakeControl", "2").commit();
        assertEquals(2, lastBroadcast("com.zenvera.btle.action.SHAKE_CONTROL_MODE").getIntExtra("shakeControl", 0));
    }

    @Test
    public void rangeNumberIsCheckedAndKeptInMetres() {
        EditTextPreference range = (EditTextPreference) activity.findPreference("range_number");
        // The change listener is called directly: "5" is refused and "100" is accepted.
        assertFalse(range.getOnPreferenceChangeListener().onPreferenceChange(range, "5"));
        assertTrue(range.getOnPreferenceChangeListener().onPreferenceChange(range, "100"));
        // The metre value 91 comes from the entered 100 under the seeded length unit.
        assertEquals(91, AddressFormatter.alertRange);
        assertEquals("100", prefs.getString("range_number", ""));
        // The summary begins with the entered number and a space, with the unit text after it.
        assertTrue(range.getSummary().toString().startsWith("100 "));
    }

    @Test
    public void rangeAlarmChoiceHoldsAfterARestart() {
        prefs.edit().putBoolean("range_alert", true).commit();
        ((ListPreference) activity.findPreference("rangeAlarmWhen")).setValue("2");
        assertEquals(activity.getString(R.string.when_entering_fence),
                ((ListPreference) activity.findPreference("rangeAlarmWhen")).getEntry().toString());
        assertTrue(AddressFormatter.rangeAlertIn);
        assertFalse(AddressFormatter.rangeAlertOut);

        // A new start of the app: the map screen reads the saved choice the same way.
        AddressFormatter.rangeAlertIn = false;
        AddressFormatter.rangeAlertOut = false;
        MainActivity2Test.start();
        assertTrue(AddressFormatter.rangeAlertIn);
        assertFalse(AddressFormatter.rangeAlertOut);
    }
}
