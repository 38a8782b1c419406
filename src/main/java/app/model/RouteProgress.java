/*
 * Follows progress along a route of TrackPoints. distanceTo sums AppUtils.distanceBetween over
 * consecutive points whose command is at most a given index. update stores the new zone and
 * heading, takes that sum up to the new index as the distance, and derives speed from the change
 * since the previous call, capped at maxSpeed.
 */
package app.model;

import app.dialog.AppUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class RouteProgress {
    public int routeId, zoneX, zoneY;
    public String name;
    public int hue;
    public double length = 0.0D;
    public double distance = 0.0D;
    public double maxSpeed = 0.0D;
    public double heading = 0.0D;
    public double speed = 0.0D;
    public double lastTime = 0.0D;
    public int lastIndex = 0;
    public ArrayList<TrackPoint> points;
    public boolean finished = false;
    public boolean restarted = false;

    public RouteProgress(int routeId, String name, int hue, int midX, int midY, double length, double distance, double maxSpeed, double speed, double heading) {
        this.routeId = routeId;
        this.name = name;
        this.hue = hue;
        this.zoneX = midX;
        this.zoneY = midY;
        this.length = length;
        this.distance = distance;
        this.maxSpeed = maxSpeed;
        this.speed = speed;
        this.heading = heading;
    }

    // Sums the path length over points whose command does not exceed the given index.
    public final double distanceTo(int index) {
        double d = 0.0D;
        LatLng prev = null;

        // points must be set before this is called; the loop stops at the first point whose
        // command exceeds index, so later points never count even if their command is lower. With
        // commands 0, 1, 2, 5 and index 2, only the segments 0-1 and 1-2 are summed.
        for (int i = 0; i < this.points.size(); i++) {
            TrackPoint t = this.points.get(i);
            if (t.command > index) break;

            if (prev != null) {
                d += AppUtils.distanceBetween(prev, t.position);
            }
            prev = t.position;
        }
        return d;
    }

    public void update(int midX, int midY, double heading, double time, int index) {
        this.zoneX = midX;
        this.zoneY = midY;
        this.heading = heading;
        // After a restart, speed reads 0 for one update, and lastTime and lastIndex are still
        // reset below as the new baseline.
        if (this.restarted) {
            this.speed = 0.0D;
            this.restarted = false;
        } else {
            // Both sums are recomputed from the first point on every call.
            double lastDistance = distanceTo(this.lastIndex);
            this.distance = distanceTo(index);
            double dt = time - this.lastTime;
            // Speed changes only when the distance grew and time advanced, otherwise the old speed
            // stays; 30 more distance units over 10 time units give 3.0, then capped at maxSpeed.
            if (this.distance - lastDistance > 0.0D && dt > 0.0D) {
                this.speed = (this.distance - lastDistance) / dt;
                if (this.speed > this.maxSpeed) this.speed = this.maxSpeed;
            }
        }
        // These are stored on every path so the next call measures from this one.
        this.lastTime = time;
        this.lastIndex = index;
    }
}
