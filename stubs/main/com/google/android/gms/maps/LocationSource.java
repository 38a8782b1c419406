// Stand-in for Google Maps' LocationSource (Play services is not on these machines): what feeds
// the map its "my location" fixes instead of the map's own provider.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
