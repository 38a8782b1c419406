// Stand-in for Play services' LocationSettingsResponse (the host app is not on these machines):
// the answer of a settings check that passed.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
