package app.map2;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.zenvera.gspathfinder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The geofences drawn on the maps (index i names the same fence in every list) and the alert
 * settings the trackers check, plus reverse geocoding for hunt and map titles. Obtained through
 * getInstance.
 */
public class AddressFormatter {
    public static AddressFormatter instance;
    /** Alert when a dog enters / leaves a geofence. */
    public static boolean geofenceAlertIn = false;
    public static boolean geofenceAlertOut = false;
    /** Alert when a dog comes within / goes beyond alertRange of the handheld. */
    public static boolean rangeAlertIn = false;
    public static boolean rangeAlertOut = false;
    public static boolean rangeAutoTone = false;
    /** Range alert radius in metres. */
    public static int alertRange = 50;
    /** True while saved fences are loaded; deleting the last fence turns it off. */
    public static boolean geofenceEnabled = false;
    /** Set once the geofence screen has been opened, so trackers also draw on its map. */
    public static boolean geofenceOpened = false;
    public static boolean fenceSaved = false;
    public ArrayList<ArrayList<Marker>> fenceMarkers = new ArrayList<>();
    public ArrayList<ArrayList<LatLng>> fencePoints = new ArrayList<>();
    public ArrayList<PolygonOptions> polygonOptionsList = new ArrayList<>();
    /** The title marker of each fence; its snippet is the fence's name. */
    public ArrayList<Marker> titleMarkers = new ArrayList<>();
    public ArrayList<Polygon> polygons = new ArrayList<>();

    public static synchronized AddressFormatter getInstance(Context context) {
        if (instance == null) {
            instance = new AddressFormatter();
        }
        return instance;
    }

    /**
     * The first address line found for the position, or "" when the geocoder has none or fails.
     */
    public static String getAddress(Context context, Locale locale, double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(context, locale).getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0 && addresses.get(0).getAddressLine(0) != null) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The options of fence index, created with the valid-fence colours when the fence is new.
     */
    public PolygonOptions getPolygonOptions(int index, Context context) {
        while (polygonOptionsList.size() <= index) {
            polygonOptionsList.add(new PolygonOptions()
                    .strokeColor(context.getColor(R.color.geofence_right))
                    .fillColor(context.getColor(R.color.geofence_right_fill)));
        }
        return polygonOptionsList.get(index);
    }

    public void setPolygon(Polygon polygon, int index) {
        if (index < polygons.size()) {
            polygons.set(index, polygon);
        } else {
            polygons.add(polygon);
        }
    }

    /** Forgets every fence; the map objects themselves are removed by their screen. */
    public void clear() {
        fenceMarkers.clear();
        fencePoints.clear();
        polygonOptionsList.clear();
        titleMarkers.clear();
        polygons.clear();
    }
}
