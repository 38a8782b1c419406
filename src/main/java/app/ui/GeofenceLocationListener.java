/*
 * On each phone location fix, copies latitude, longitude, altitude, speed and bearing into the
 * shared MainActivity2.lastLocation2, then moves the device trackers that follow the phone. When
 * BTConnectionService.connectionState is 2 and a selected device with a non-zero dogId exists, the
 * same point is tagged with that dogId. It is then fed to that device as a track update, and the
 * device is stored back in the devices map.
 */
package app.ui;

import android.location.Location;

import app.map.MapFragment;
import app.model.DogMarkerTracker;
import app.model.TrackPoint;
import app.map2.TrackingController;
import com.zenvera.gspathfinder.activity.GeofenceActivity;
import com.zenvera.gspathfinder.activity.MainActivity2;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.google.android.gms.maps.GoogleMap;

import java.util.Iterator;

/**
 * MyLocationChangeListener for GeofenceActivity's map.
 * Updates the device markers with the phone's location.
 */
public class GeofenceLocationListener implements GoogleMap.OnMyLocationChangeListener {

    public final GeofenceActivity activity;

    public GeofenceLocationListener(GeofenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMyLocationChange(Location pnt) {
        double lat = pnt.getLatitude();
        double lng = pnt.getLongitude();
        double alt = pnt.getAltitude();
        float speed = pnt.getSpeed();
        // The bearing is truncated to whole degrees.
        int hdg = (int) pnt.getBearing();
        MainActivity2.lastLocation2.update(lat, lng, alt, speed, hdg);

        if (activity.fenceStore.selectedMarker != null) {
            activity.fenceStore.currentDeviceTracker.updateLocation(MainActivity2.lastLocation2);
        }

        try {
            for (Iterator<Integer> i = activity.fenceStore.devices.keySet().iterator(); i.hasNext(); ) {
                int key = i.next().intValue();
                DogMarkerTracker p = activity.fenceStore.devices.get(key);
                // Only trackers whose markerMode is neither 1 nor 2 and whose moveCount is
                // positive follow the phone. Any exception in this loop is printed, and the method
                // carries on.
                if (p.markerMode != 1
                        && p.markerMode != 2
                        && p.moveCount > 0) {
                    p.updateLocation(MainActivity2.lastLocation2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (BTConnectionService.connectionState == 2 && activity.fenceStore.selectedDevice != null && activity.fenceStore.selectedDevice.dogId != 0
                && !TrackingController.isRefreshing) {

            // This writes the shared lastLocation2, so later readers of it see the selected
            // device's dogId.
            MainActivity2.lastLocation2.id = activity.fenceStore.selectedDevice.dogId;

            TrackPoint latlng = new TrackPoint(MainActivity2.lastLocation2);
            activity.fenceStore.selectedDevice.onLocationUpdate(MapFragment.map, latlng);

            // With an empty or null devices map, the selected device is not added.
            if (activity.fenceStore.devices == null || activity.fenceStore.devices.size() == 0)
                return;
            activity.fenceStore.devices.put(activity.fenceStore.selectedDevice.dogId, activity.fenceStore.selectedDevice);
        }
    }
}
