package app.map2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Window;
import android.view.WindowManager;

/**
 * The screen's proximity and shake sensor helper. With the proximity sensor on, a covered phone
 * (in a pocket) has its screen darkened and made untouchable until it is uncovered. With shake on,
 * a shake sends ACCEL_SENSOR_CHANGED, which the map, compass and e-collar screens act on.
 * Screens stop both at once with sensorManager.unregisterListener(controller).
 */
public class ProximityController implements SensorEventListener {
    public static final int PROXIMITY = 0;
    public static final int SHAKE = 1;
    /**
     * Acceleration, in g, that counts as a shake at the settings screen's default sensitivity (40).
     * The sensitivity (1 to 100, stored as a string in "prefs") moves it: a lower value takes a
     * gentler shake, a higher one a harder shake.
     */
    public static final float SHAKE_THRESHOLD = 2.5f;
    public static final long SHAKE_INTERVAL_MS = 1000;
    public static Sensor currentSensor;
    public static Window currentWindow;
    public SensorManager sensorManager;
    public Activity activity;
    public boolean proximityOn = false;
    public boolean shakeOn = false;
    public boolean covered = false;
    public long lastShakeTime = 0;

    /** Null when the device has no sensor service. */
    public static ProximityController create(Activity activity, Window window) {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if (manager == null) {
            return null;
        }
        ProximityController controller = new ProximityController();
        controller.sensorManager = manager;
        controller.attach(activity, window, false);
        return controller;
    }

    /** Moves the helper to this screen; with register, the sensors it had on are listened to again. */
    public void attach(Activity activity, Window window, boolean register) {
        this.activity = activity;
        currentWindow = window;
        if (register) {
            if (proximityOn) {
                start(PROXIMITY);
            }
            if (shakeOn) {
                start(SHAKE);
            }
        }
    }

    /** Starts listening to the proximity sensor (PROXIMITY) or the accelerometer (SHAKE). */
    public void start(int kind) {
        if (kind == SHAKE) {
            shakeOn = true;
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        } else {
            proximityOn = true;
            currentSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (currentSensor != null) {
                sensorManager.registerListener(this, currentSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /** Stops the proximity sensor and gives the screen back; a null window means the current one. */
    public void stopProximity(Window window) {
        proximityOn = false;
        Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity != null) {
            sensorManager.unregisterListener(this, proximity);
        }
        setCovered(window != null ? window : currentWindow, false);
    }

    /** Stops the accelerometer; the window argument is not needed for it and may be null. */
    public void stopShake(Window window) {
        shakeOn = false;
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
        }
    }

    public void setCovered(Window window, boolean covered) {
        this.covered = covered;
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        if (covered) {
            params.screenBrightness = 0.01f;
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        window.setAttributes(params);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (currentSensor == null) {
                // The settings screen clears it when the proximity option is switched off.
                sensorManager.unregisterListener(this, event.sensor);
                return;
            }
            setCovered(currentWindow, event.values[0] < event.sensor.getMaximumRange());
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0] / SensorManager.GRAVITY_EARTH;
            float y = event.values[1] / SensorManager.GRAVITY_EARTH;
            float z = event.values[2] / SensorManager.GRAVITY_EARTH;
            long now = System.currentTimeMillis();
            int sensitivity = Integer.parseInt(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("sensitivity", "40"));
            float threshold = 1 + (SHAKE_THRESHOLD - 1) * sensitivity / 40f;
            if (Math.sqrt(x * x + y * y + z * z) > threshold && now - lastShakeTime > SHAKE_INTERVAL_MS) {
                lastShakeTime = now;
                Intent intent = new Intent("com.zenvera.btle.action.ACCEL_SENSOR_CHANGED");
                intent.setPackage(activity.getPackageName());
                activity.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
