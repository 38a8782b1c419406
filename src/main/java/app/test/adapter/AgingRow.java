package app.test.adapter;

/**
 * One line of the reception-rate test for one collar at one refresh: what the lists show, kept
 * for the .xls export.
 */
public class AgingRow {
    public final int dogId;
    public final String lat;
    public final String lng;
    public final String distance;
    public final String speed;
    public final int valid;
    public final String action;
    public final String time;
    public final int rssi;
    public final String receiveRate;
    public final String gpsRate;

    public AgingRow(int dogId, String lat, String lng, String distance, String speed, int valid, String action,
                    String time, int rssi, String receiveRate, String gpsRate) {
        this.dogId = dogId;
        this.lat = lat;
        this.lng = lng;
        this.distance = distance;
        this.speed = speed;
        this.valid = valid;
        this.action = action;
        this.time = time;
        this.rssi = rssi;
        this.receiveRate = receiveRate;
        this.gpsRate = gpsRate;
    }
}
