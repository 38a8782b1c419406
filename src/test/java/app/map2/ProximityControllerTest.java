package app.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ProximityControllerTest {
    private static final String SHAKE = "com.zenvera.btle.action.ACCEL_SENSOR_CHANGED";

    private static int shakes(Activity activity) {
        int n = 0;
        for (Intent i : Shadows.shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (SHAKE.equals(i.getAction())) n++;
        }
        return n;
    }

    private static ShadowSensorManager sensors(Activity activity) {
        return Shadows.shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
    }

    private static boolean touchable(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    @Test
    public void aHardShakeIsBroadcastOnceAGentleMoveNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors(activity).addSensor(accelerometer);

        ProximityController controller = ProximityController.create(activity, activity.getWindow());
        controller.start(ProximityController.SHAKE);
        assertTrue(sensors(activity).hasListener(controller));

        sensors(activity).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build());
        assertEquals(0, shakes(activity));
        // Two hard jolts within a second count as one shake.
        sensors(activity).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{40f, 0f, 9.81f}).build());
        sensors(activity).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{40f, 0f, 9.81f}).build());
        assertEquals(1, shakes(activity));

        controller.stopShake(null);
        assertFalse(sensors(activity).hasListener(controller));
    }

    @Test
    public void coveredPhoneTakesNoTouchesUntilUncovered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        Shadows.shadowOf(proximity).setMaximumRange(5f);
        sensors(activity).addSensor(proximity);

        ProximityController controller = ProximityController.create(activity, activity.getWindow());
        controller.start(ProximityController.PROXIMITY);
        sensors(activity).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertFalse(touchable(activity));
        sensors(activity).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertTrue(touchable(activity));

        sensors(activity).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        controller.stopProximity(null);
        assertTrue(touchable(activity));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
    }
}
