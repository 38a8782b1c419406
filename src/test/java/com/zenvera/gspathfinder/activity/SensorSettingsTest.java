/*
 * Drives the main screen and the settings screen together under Robolectric, with an accelerometer
 * and a proximity sensor registered on the shadow sensor manager and the connection service ready
 * to bind. Each test opens settings through the navigation drawer, changes one setting, goes back
 * where needed, and then pushes a synthetic sensor event to whatever listeners the app registered.
 * Shakes are judged by counting the broadcasts the app sends, and the proximity case by the main
 * window's touch flags. The fields are set fresh before every test and shared with the helper
 * methods.
 */
package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.SwitchPreference;
import android.view.WindowManager;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.customview.SeekBarPreference;
import com.zenvera.gspathfinder.service.BTConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;

/**
 * The main screen's shake and proximity handling as the settings screen sets it up: the shake
 * sensitivity and switching the proximity sensor off.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorSettingsTest {
    Application app;
    ShadowSensorManager sensors;
    Sensor accelerometer;
    Sensor proximity;

    @Before
    public void phoneWithSensors() {
        // Runs MainActivity2Test's before-each step on a throwaway instance, so this class starts
        // from the same static state as that test.
        new MainActivity2Test().freshStatics();
        app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(SensorManager.class));
        // Both sensors are registered before any screen starts, because the app can only find and
        // listen to sensors the shadow manager already knows.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A range of 5 puts the reading of 0 sent in the proximity test below the sensor's
        // maximum.
        shadowOf(proximity).setMaximumRange(5f);
        sensors.addSensor(accelerometer);
        sensors.addSensor(proximity);
        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        // Binding to BTConnectionService then connects to this service's binder, so the main
        // screen can bind during start-up.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTConnectionService.class), service.onBind(new Intent()));
    }

    ActivityController<SettingsActivity> openSettings(MainActivity2 main) {
        // Opens settings the way a user does. Robolectric only records the started intent, so that
        // intent is used to build the real SettingsActivity.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_settings));
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        MainActivity2Test.idle();
        return settings;
    }

    /**
     * Counts the difference in shake broadcasts around one sample, so broadcasts from earlier in
     * the test are ignored. The sample x = 17, z = 9.81 has a magnitude of sqrt(289 + 96.2) ≈
     * 19.6, which is 19.6 / 9.81 ≈ 2 g.
     */
    int shakesAfterA2gJolt() {
        int before = count("com.zenvera.btle.action.ACCEL_SENSOR_CHANGED");
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[]{17f, 0f, 9.81f}).build(), accelerometer);
        return count("com.zenvera.btle.action.ACCEL_SENSOR_CHANGED") - before;
    }

    /**
     * Walks every broadcast the application has sent since the test began, in the order sent, and
     * counts those with this action.
     */
    int count(String action) {
        int n = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) n++;
        }
        return n;
    }

    @Test
    public void theSameShakeCountsOnlyBelowTheSetSensitivity() {
        MainActivity2 main = MainActivity2Test.start();
        SettingsActivity settings = openSettings(main).get();
        SeekBarPreference sensitivity = settings.sensitivityPreference;

        // The user drags the sensitivity to 90 (hard shakes only): a 2 g jolt is no shake.
        sensitivity.onProgressChanged(sensitivity.seekBar, 89, true);
        // The progress value is one below the shown sensitivity (89 is the 90 in the comment
        // above, and 9 is 10). The drag is also ended here, as a user's release would end it.
        sensitivity.onStopTrackingTouch(sensitivity.seekBar);
        assertEquals(0, shakesAfterA2gJolt());

        // At 10 (gentle shakes) the same jolt is one.
        sensitivity.onProgressChanged(sensitivity.seekBar, 9, true);
        sensitivity.onStopTrackingTouch(sensitivity.seekBar);
        assertEquals(1, shakesAfterA2gJolt());
    }

    @Test
    public void proximityOffLeavesTheMainWindowTouchable() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        // Built by hand rather than through MainActivity2Test.start, so the test drives the
        // lifecycle like a real switch to settings and back.
        ActivityController<MainActivity2> mainScreen = Robolectric.buildActivity(MainActivity2.class).setup();
        MainActivity2Test.idle();
        MainActivity2 main = mainScreen.get();

        // Pause, open settings, then stop: the order Android uses when another activity covers
        // this one.
        mainScreen.pause();
        ActivityController<SettingsActivity> settings = openSettings(main);
        mainScreen.stop();
        SwitchPreference option = (SwitchPreference) settings.get().findPreference("proximitySensor");
        // The switch is turned on and then off, so the off value is a real change that is saved
        // and acted on whatever the stored default was.
        option.setChecked(true);
        MainActivity2Test.idle();
        option.setChecked(false);
        MainActivity2Test.idle();
        // Back to the main screen.
        settings.pause();
        // The main screen comes back through restart, start and resume before settings is stopped
        // and destroyed, which is the order of a back press.
        mainScreen.restart().start().resume();
        settings.stop().destroy();
        MainActivity2Test.idle();

        // The phone goes into a pocket: the option is off, so nothing changes.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity,
                new float[]{0f}).build(), proximity);
        // A reading of 0 is below the range of 5, but with the option off the window must not gain
        // FLAG_NOT_TOUCHABLE.
        MainActivity2Test.idle();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
