package app.listener;

import sensor.SensorEvent2;

/**
 * Receives the device orientation from SensorController.
 */
public interface SensorListener {
    void onOrientationChanged(SensorEvent2 event);
}
