/*
 * Checks TrackPoint and DogMarkerTracker model code under Robolectric: decoding a handheld's raw
 * position packet into fields, the step-wise aging of a tracker's rangeIndex, copying a phone
 * Location's time, and the point-in-polygon test for a fence. Each test builds its objects
 * directly, with no app screen or link running.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackPointTest {

    @Test
    public void decodesAHandheldPositionPacket() {
        byte[] packet = {
                0x00, 0x07,                         // id 7
                0x0E, (byte) 0x97, 0x13, (byte) 0x88, // 37 deg 35.5 min
                0x31, (byte) 0x9C, 0x00, 0x00,      // 127 deg 0 min
                0x01, 0x2C,                         // altitude 30.0
                55,                                 // speed 5.5
                0x62,                               // channel 3, slot 2
                85,                                 // battery 85 %
                (byte) 0xCC, 0x04};                 // valid, mode 2, priority 3, range 0, sequence 4
        // Built from the packet alone, with null as the second argument.
        TrackPoint point = new TrackPoint(packet, null);
        assertEquals(7, point.id);
        // 37 degrees plus 35.5 minutes gives 37 + 35.5 / 60 = 37.591666, and the 1e-6 tolerance
        // covers the rounding of that repeating fraction.
        assertEquals(37.591666, point.position.latitude, 1e-6);
        assertEquals(127.0, point.position.longitude, 1e-9);
        assertEquals(30.0, point.altitude, 1e-9);
        assertEquals(5.5, point.speed, 1e-9);
        assertEquals(196, point.bearing);
        assertEquals(3, point.level);
        assertEquals(2, point.offset);
        // The battery byte 85 is read back through the command field.
        assertEquals(85, point.command);
        assertEquals(1, point.valid);
        assertEquals(2, point.mode);
        assertEquals(3, point.priority);
        assertEquals(4, point.sequence);
        // A range index of 0 is reported as 31 (full signal).
        assertEquals(31, point.rangeIndex);
    }

    @Test
    public void signalAgesToOfflineInSteps() {
        DogMarkerTracker tracker = new DogMarkerTracker(0, "Dog_1");
        tracker.currentLocation = new TrackPoint();
        tracker.currentLocation.rangeIndex = 5;
        // Starting from 5, each call with 10 moves rangeIndex one step along 18, 25 and 30, then
        // to 0, where it stays on the next call.
        int[] expected = {18, 25, 30, 0, 0};
        for (int level : expected) {
            DogMarkerTracker.adjustStatusLevel(tracker, 10);
            assertEquals(level, tracker.currentLocation.rangeIndex);
        }
        // Reset to 5, a call with 30 jumps straight to 30 and skips 18 and 25, and the next call
        // with 30 drops it to 0.
        tracker.currentLocation.rangeIndex = 5;
        DogMarkerTracker.adjustStatusLevel(tracker, 30);
        assertEquals(30, tracker.currentLocation.rangeIndex);
        DogMarkerTracker.adjustStatusLevel(tracker, 30);
        assertEquals(0, tracker.currentLocation.rangeIndex);
    }

    @Test
    public void phoneFixKeepsItsTime() {
        Location fix = new Location("gps");
        fix.setLatitude(37.5);
        fix.setLongitude(127.0);
        fix.setTime(1_700_000_000_000L);
        // The point's timestamp is the fix's own time, not the moment the point was built.
        assertEquals(1_700_000_000_000L, new TrackPoint(fix).timestamp);
    }

    @Test
    public void fenceAcrossLongitudeZeroHoldsItsInsidePoint() {
        DogMarkerTracker tracker = new DogMarkerTracker(0, "Dog_1");
        // A square from longitude -0.01 to 0.01 and latitude 51.50 to 51.51, so its edges cross
        // longitude 0.
        List<LatLng> fence = Arrays.asList(new LatLng(51.50, -0.01), new LatLng(51.50, 0.01),
                new LatLng(51.51, 0.01), new LatLng(51.51, -0.01));
        // Points at longitude 0.005 and -0.005 lie inside, one on each side of 0, while 0.02 is
        // east of the 0.01 edge and so outside.
        assertTrue(tracker.isPointInPolygon(51.505, 0.005, fence));
        assertTrue(tracker.isPointInPolygon(51.505, -0.005, fence));
        assertFalse(tracker.isPointInPolygon(51.505, 0.02, fence));
    }
}
