/*
 * Plain holder for one device's number, name and address, with an optional time window and an
 * active flag; every field is public and mutable, and nothing is validated.
 */
package app.model;

public class DeviceRecord {
    public int number;
    public String name;
    public String address;
    public long startTime, endTime;
    public boolean active;

    public DeviceRecord(int number, String name, String address, long startTime, long endTime, boolean active) {
        this.number = number;
        this.name = name;
        this.address = address;
        this.startTime = startTime;
        this.endTime = endTime;
        this.active = active;
    }

    /**
     * This constructor leaves both times at 0 and active false.
     */
    public DeviceRecord(int number, String name, String address) {
        this.number = number;
        this.name = name;
        this.address = address;
    }

}
