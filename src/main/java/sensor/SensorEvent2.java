package sensor;

/**
 * One orientation reading: azimuth, pitch and roll in radians (SensorManager.getOrientation), and
 * the accuracy the magnetic sensor last reported (SensorManager.SENSOR_STATUS_*; 0 = unreliable).
 */
public class SensorEvent2 {
    public float[] orientation = new float[3];
    public int accuracyLevel = 0;
}
