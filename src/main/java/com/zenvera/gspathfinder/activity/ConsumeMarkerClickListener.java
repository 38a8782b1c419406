package com.zenvera.gspathfinder.activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Consumes marker clicks so the map does not react to them.
 */
public final class ConsumeMarkerClickListener
        implements GoogleMap.OnMarkerClickListener {
    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Returning true stops the map's default marker click handling for title markers.
        return true;
    }
}
