// Stand-in for Play services' SettingsClient (the host app is not on these machines): checks the
// device's location settings against the requests, through Android's LocationManager (a
// high-accuracy request needs GPS on, the others GPS or network).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    /** LocationSettingsStatusCodes.RESOLUTION_REQUIRED: the user has to turn location on. */
    private static final int RESOLUTION_REQUIRED = 6;

    private final LocationManager locationManager;

    public SettingsClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        for (LocationRequest locationRequest : request.requests) {
            boolean met = locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps
                    : locationRequest.getPriority() == LocationRequest.PRIORITY_NO_POWER || gps || network;
            if (!met) return Tasks.forException(new ApiException(new Status(RESOLUTION_REQUIRED)));
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
