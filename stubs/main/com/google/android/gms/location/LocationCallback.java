// Stand-in for Play services' LocationCallback (the host app is not on these machines): where the
// fused location client delivers fixes.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
