/*
 * Labelled start and end positions; the label starts empty and both ends start null.
 */
package app.model;

import com.google.android.gms.maps.model.LatLng;

public class RouteEndpoints {
    public String label = "";
    public LatLng start = null;
    public LatLng end = null;
}
