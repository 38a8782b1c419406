/*
 * One static hub listener combines the latest accelerometer and magnetic-field vectors into a
 * rotation matrix, turns it into orientation angles, stores them as state and passes them to the
 * listeners. start registers sensors only on its first call until stop, which unregisters the hub,
 * clears every listener and forgets the raw vectors.
 */
package sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

import app.listener.SensorListener;

/**
 * Turns accelerometer and magnetic-field readings into the device orientation and hands it to
 * every listener started since the last stop.
 */
public class SensorController {
    public static final int ACCELEROMETER = 1;
    public static final int MAGNETIC_FIELD = 2;
    public static boolean running = false;
    /** The last reading; null until the first one arrives. */
    public static SensorEvent2 state;
    public static SensorManager sensorManager;
    public static final ArrayList<SensorListener> listeners = new ArrayList<>();
    public static float[] gravity;
    public static float[] geomagnetic;
    public static int magneticAccuracy = 0;

    public static final SensorEventListener hub = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Cloned because the framework may reuse the event and its values array.
                gravity = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic = event.values.clone();
            }
            // Both vectors are needed; with a mask of ACCELEROMETER alone, geomagnetic stays null
            // and no reading is ever produced.
            if (gravity == null || geomagnetic == null) {
                return;
            }
            float[] rotation = new float[9];
            // False when the vectors give no usable matrix, such as in free fall; that reading is
            // dropped.
            if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                return;
            }
            SensorEvent2 reading = new SensorEvent2();
            SensorManager.getOrientation(rotation, reading.orientation);
            reading.accuracyLevel = magneticAccuracy;
            state = reading;
            // Iterates a copy so a listener calling start or stop from its callback does not
            // change the list mid-loop.
            for (SensorListener listener : new ArrayList<>(listeners)) {
                listener.onOrientationChanged(reading);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticAccuracy = accuracy;
            }
        }
    };

    /**
     * Adds listener. sensors is a mask of ACCELEROMETER and MAGNETIC_FIELD; rate is a
     * SensorManager.SENSOR_DELAY_* value.
     */
    public static void start(Context context, int sensors, int rate, SensorListener listener) {
        listeners.add(listener);
        // Later calls only add their listener; their sensors mask and rate are ignored until stop.
        if (running) {
            return;
        }
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            // running stays false here, so the next start tries again; the listener is already in
            // the list.
            return;
        }
        if ((sensors & ACCELEROMETER) != 0) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(hub, accelerometer, rate);
            }
        }
        if ((sensors & MAGNETIC_FIELD) != 0) {
            Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (magnetic != null) {
                sensorManager.registerListener(hub, magnetic, rate);
            }
        }
        running = true;
    }

    /** Drops every listener and releases the sensors. */
    public static void stop() {
        listeners.clear();
        if (sensorManager != null) {
            sensorManager.unregisterListener(hub);
        }
        // Forgetting the vectors keeps the next start from pairing a stale one with a fresh one;
        // state keeps the last reading.
        gravity = null;
        geomagnetic = null;
        running = false;
    }
}
