package sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

import app.listener.SensorListener;

@RunWith(RobolectricTestRunner.class)
public class SensorControllerTest {

    @Before
    @After
    public void tearDown() {
        SensorController.stop();
        SensorController.state = null;
    }

    private static SensorEvent event(Sensor sensor, float x, float y, float z) {
        return SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z}).build();
    }

    @Test
    public void flatPhoneFacingNorthGivesAzimuthZero() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSensorManager shadow = Shadows.shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadow.addSensor(accelerometer);
        shadow.addSensor(magnetic);
        final List<SensorEvent2> readings = new ArrayList<>();
        SensorController.start(app, 3, SensorManager.SENSOR_DELAY_UI, new SensorListener() {
            @Override
            public void onOrientationChanged(SensorEvent2 event) {
                readings.add(event);
            }
        });
        assertTrue(SensorController.running);

        shadow.sendSensorEventToListeners(event(accelerometer, 0f, 0f, 9.81f));
        assertEquals(0, readings.size());
        shadow.sendSensorEventToListeners(event(magnetic, 0f, 30f, -40f));
        assertEquals(1, readings.size());
        assertEquals(0.0, readings.get(0).orientation[0], 0.01);
        assertNotNull(SensorController.state);

        SensorController.stop();
        assertFalse(SensorController.running);
        assertFalse(shadow.hasListener(SensorController.hub));
    }
}
