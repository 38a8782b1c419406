/*
 * One position sample with device status, built from a map position, a platform Location, plain
 * coordinates or a raw packet. Every constructor first sets the same defaults (command,
 * pendingCode and rawCode -1, statusBits and sequence 0, alarm off, no position) and then fills in
 * what its source provides. lat and lng mirror position only where a constructor copies them.
 * update refreshes the motion fields in place and stamps the current time.
 */
package app.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import app.map2.TrackingController;
import app.text.StringUtil;

public class TrackPoint {
    public int id;
    public LatLng position;
    public double altitude;
    public double speed;
    public int bearing;
    public int statusBits;
    public int rangeIndex;
    public int level;
    public int mode;
    public int tries;
    public int command, direction, valid, priority, offset, sequence, pendingCode, rawCode;
    public long timestamp;
    public boolean flagged, alarmOn;
    public double radius;
    /**
     * lat and lng are copies of position's coordinates, and update does not refresh them.
     */
    public double lat, lng;

    public TrackPoint() {
        this.statusBits = 0;
        this.sequence = 0;
        this.command = -1;
        this.alarmOn = false;
        this.position = null;
        this.pendingCode = -1;
        this.rawCode = -1;
        this.lat = 0.0;
        this.lng = 0.0;
    }

    public int getValid() {
        return this.valid;
    }

    public int getMode() {
        return this.mode;
    }

    public void update(double latitude, double longitude, double altitude, float speed, int heading) {
        // The position is replaced only when one already exists, so a point with a null position
        // keeps null.
        if (this.position != null) {
            this.position = null;
            this.position = new LatLng(latitude, longitude);
        }

        this.altitude = altitude;
        // Negative altitudes are clamped to 0; sequence, tries, mode and valid are then reset and
        // the timestamp becomes now.
        if (this.altitude < 0.0D) this.altitude = 0.0D;
        this.speed = speed;
        this.bearing = heading;
        this.sequence = 0;
        this.tries = 0;
        this.mode = 0;
        this.valid = 0;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * A new marker point with mode 1, priority 1, range index 0 and the given position; lat and
     * lng stay 0 instead of following pos.
     */
    public TrackPoint(int id, LatLng pos) {
        this.statusBits = 0;
        this.sequence = 0;
        this.command = -1;
        this.alarmOn = false;
        this.position = null;
        this.pendingCode = -1;
        this.rawCode = -1;
        this.lat = 0.0;
        this.lng = 0.0;
        this.id = id;
        this.position = pos;
        this.altitude = 0.0D;
        this.speed = 0.0D;
        this.bearing = 0;
        this.statusBits = 0;
        this.sequence = 0;
        this.rangeIndex = 0;
        this.tries = 0;
        this.command = -1;
        this.direction = 0;
        this.mode = 1;
        this.level = 0;
        this.offset = 0;
        this.priority = 1;
        this.valid = 0;
        this.timestamp = System.currentTimeMillis();
        this.radius = 0.0D;
        this.flagged = false;
        this.alarmOn = false;
        this.rawCode = -1;
        this.lat = 0.0;
        this.lng = 0.0;
    }

    /**
     * The copy shares the same LatLng and reads lat and lng from it, so other.position must not be
     * null; pendingCode is not copied and stays -1.
     */
    public TrackPoint(TrackPoint other) {
        this.statusBits = 0;
        this.sequence = 0;
        this.command = -1;
        this.alarmOn = false;
        this.position = null;
        this.pendingCode = -1;
        this.rawCode = -1;
        this.lat = 0.0;
        this.lng = 0.0;
        this.id = other.id;
        this.position = other.position;
        this.altitude = other.altitude;
        this.speed = other.speed;
        this.bearing = other.bearing;
        this.statusBits = other.statusBits;
        this.sequence = other.sequence;
        this.tries = other.tries;
        this.rangeIndex = other.rangeIndex;
        this.command = other.command;
        this.direction = other.direction;
        this.mode = other.mode;
        this.level = other.level;
        this.offset = other.offset;
        this.priority = other.priority;
        this.valid = other.valid;
        this.timestamp = other.timestamp;
        this.radius = other.radius;
        this.flagged = other.flagged;
        this.alarmOn = other.alarmOn;
        this.rawCode = other.rawCode;
        this.lat = this.position.latitude;
        this.lng = this.position.longitude;
    }

    /**
     * Mode, id and command keep their defaults, and lat and lng stay 0 here.
     */
    public TrackPoint(double latitude, double longitude, double altitude, double radius) {
        this.statusBits = 0;
        this.sequence = 0;
        this.command = -1;
        this.alarmOn = false;
        this.position = null;
        this.pendingCode = -1;
        this.rawCode = -1;
        this.lat = 0.0;
        this.lng = 0.0;
        this.position = new LatLng(latitude, longitude);
        this.altitude = altitude;
        this.radius = radius;
    }

    /**
     * Same as the previous constructor, plus the mode and command values.
     */
    public TrackPoint(double latitude, double longitude, double altitude, int mode, double radius, int cmd) {
        this.statusBits = 0;
        this.sequence = 0;
        this.command = -1;
        this.alarmOn = false;
        this.position = null;
        this.pendingCode = -1;
        this.rawCode = -1;
        this.lat = 0.0;
        this.lng = 0.0;
        this.position = new LatLng(latitude, longitude);
        this.altitude = altitude;
        this.mode = mode;
        this.radius = radius;
        this.command = cmd;
    }

    /**
     * Altitude is clamped at 0, bearing is truncated to whole degrees, and the timestamp is the
     * Location's fix time, not the current time.
     */
    public TrackPoint(Location loc) {
        this.statusBits = 0;
        this.sequence = 0;
        this.command = -1;
        this.alarmOn = false;
        this.position = null;
        this.pendingCode = -1;
        this.rawCode = -1;
        this.position = new LatLng(loc.getLatitude(), loc.getLongitude());
        this.altitude = loc.getAltitude();
        if (this.altitude < 0.0D) this.altitude = 0.0D;

        this.speed = loc.getSpeed();
        this.bearing = (int) loc.getBearing();
        this.timestamp = loc.getTime();
        this.lat = this.position.latitude;
        this.lng = this.position.longitude;
    }

    /**
     * Reads bytes 0 to 16 of the packet. For commands 103 and 104, settings.devices must hold an
     * entry for the decoded id.
     */
    public TrackPoint(byte[] packet, TrackingController settings) {
        this.statusBits = 0;
        this.sequence = 0;
        this.command = -1;
        this.alarmOn = false;
        this.position = null;
        this.pendingCode = -1;
        this.rawCode = -1;
        this.lat = 0.0;
        this.lng = 0.0;
        this.timestamp = System.currentTimeMillis();
        // Coordinates arrive as signed degrees*100 + minutes, followed by minute fractions in 1/10000.
        short dec = (short) ((short) ((short) (packet[2] & 255) * 256) | (short) (packet[3] & 255));
        // Each value is a big-endian signed 16-bit pair; 4530 with decimals 5000 gives 45 + (30 +
        // 0.5) / 60 = 45.50833, and -4530 gives -45.50833.
        short decimals = (short) ((short) ((short) (packet[4] & 255) * 256) | (short) (packet[5] & 255));
        boolean neg = dec < 0;
        dec = (short) Math.abs(dec);
        double degrees = (double) ((short) (dec / 100));
        double mins = (double) (dec % 100);
        double add = (double) decimals / 10000.0D;
        double positive = (mins + add) / 60.0D + degrees;
        if (neg) positive *= -1.0D;

        // Bytes 6 to 9 are decoded the same way; the first value becomes the latitude and the
        // second the longitude, each signed by its own raw sign.
        dec = (short) ((short) ((short) (packet[6] & 255) * 256) | (short) (packet[7] & 255));
        decimals = (short) ((short) ((short) (packet[8] & 255) * 256) | (short) (packet[9] & 255));
        neg = dec < 0;
        dec = (short) Math.abs(dec);
        degrees = (double) ((short) (dec / 100));
        mins = (double) (dec % 100);
        add = (double) decimals / 10000.0D;
        double negative = (mins + add) / 60.0D + degrees;
        if (neg) negative *= -1.0D;

        this.position = new LatLng(positive, negative);
        this.lat = this.position.latitude;
        this.lng = this.position.longitude;
        // Altitude is an unsigned 16-bit value divided by 10 (0x01 0x2C = 300 gives 30.0); speed
        // is one unsigned byte divided by 10.
        this.altitude = (double) ((packet[10] & 255) * 256 | (packet[11] & 255));
        this.altitude /= 10.0D;
        this.speed = (double) (packet[12] & 255);
        this.speed /= 10.0D;
        // Bearing is byte 13 doubled, so it ranges from 0 to 510; the same byte also supplies
        // level (top 3 bits) and offset (low 5 bits) below.
        this.bearing = (packet[13] & 255) * 2;
        this.id = (packet[0] & 255) * 256 | (packet[1] & 255);
        String bin = Integer.toBinaryString(this.id);

        while (16 - bin.length() > 0)
            bin = StringUtil.pad("0", bin);

        // In byte 14 the top bit is direction and the low 7 bits are the command.
        this.direction = (packet[14] & 255) >> 7;
        int cmd = packet[14] & 255;
        cmd &= 127;
        // 103 and 104 set alarmOn and copy it onto the device entry, 106 goes to pendingCode with
        // command left at -1, and any other value becomes command; rawCode keeps the value in
        // every case.
        if (cmd == 103) {
            this.alarmOn = false;
            settings.devices.get(this.id).alarmOn = this.alarmOn;
        } else if (cmd == 104) {
            this.alarmOn = true;
            settings.devices.get(this.id).alarmOn = this.alarmOn;
        } else if (cmd == 106) {
            this.pendingCode = cmd;
        } else {
            this.command = cmd;
        }

        this.rawCode = cmd;
        // Bytes 15 and 16 form a 16-bit word: bit 15 valid, bits 13-14 mode, bits 10-12 priority,
        // bits 5-9 range index, bits 0-4 sequence. For example, 0xA0C3 gives valid 1, mode 1,
        // priority 0, range 6 and sequence 3.
        this.statusBits = packet[15] & 255;
        this.statusBits *= 256;
        this.statusBits |= packet[16] & 255;
        this.valid = this.statusBits >> 15;
        this.mode = this.statusBits >> 13 & 3;
        this.priority = this.statusBits >> 10 & 7;
        this.level = (packet[13] & 255) >> 5;
        this.offset = (packet[13] & 255) & 31;
        this.sequence = this.statusBits & 31;
        this.rangeIndex = this.statusBits >> 5 & 31;
        // A range index of 0 is stored as 31, so points built from a packet never carry 0.
        if (this.rangeIndex == 0) this.rangeIndex = 31;
    }
}
