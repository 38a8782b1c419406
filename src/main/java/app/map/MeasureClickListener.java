/*
 * Handles map taps for the map fragment. Under a preference and view mode it asks the bottom view
 * handler to act, and in ruler mode it extends a measured path. Each accepted ruler tap draws a
 * red geodesic segment from the newest ruler marker to the tap and adds its length to
 * mapFragment.totalDistance. It then places a marker there labelled with the running total and
 * relabels the earlier markers. It reads and changes state shared on MapFragment, including the
 * reusable line and marker options and the rulerMarkers and rulerLines lists.
 */
package app.map;

import android.graphics.Color;
import android.os.Message;
import android.view.View;

import app.dialog.AppUtils;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.MainActivity2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Iterator;

public class MeasureClickListener implements GoogleMap.OnMapClickListener {

    public final MapFragment mapFragment;

    public MeasureClickListener(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onMapClick(LatLng point) {
        // Only when "Cat_Phone" is set, viewMode is 1 and the bottom panel is gone does a tap post
        // message 1 to bottomViewHandler.
        if (mapFragment.prefs.getBoolean("Cat_Phone", false)) {
            MainActivity2 activity = (MainActivity2) mapFragment.getActivity();
            if (MainActivity2.viewMode == 1) {
                if (((MainActivity2) mapFragment.getActivity()).bottomPanel.getVisibility() == View.GONE) {
                    Message msg = mapFragment.bottomViewHandler.obtainMessage(1);
                    mapFragment.bottomViewHandler.sendMessage(msg);
                }
            }
        }


        if(mapFragment.rulerMode) {
            LatLng currPosition = point ;
            LatLng lastPosition;
            try {

                // Taps are ignored until a first ruler marker exists and once 10 markers are
                // placed, so a path has at most 9 segments.
                if(!(mapFragment.rulerMarkers==null) && mapFragment.rulerMarkers.size()!=0 && 10>mapFragment.rulerMarkers.size()) {

                    mapFragment.distanceLineOptions.color(Color.RED).clickable(false).width(10).geodesic(true);
                    // The line options are shared and reused, so their points are cleared to leave
                    // each polyline with just the two points added below.
                    mapFragment.distanceLineOptions.getPoints().clear();

                    lastPosition = mapFragment.rulerMarkers.get(mapFragment.rulerMarkers.size()-1).getPosition() ;

                    mapFragment.distanceLineOptions.getPoints().add(lastPosition);
                    mapFragment.distanceLineOptions.getPoints().add(currPosition);

                    // Compute distance between lastPosition and currPosition
                    double distance = mapFragment.distanceBetween(lastPosition, currPosition);

                    // Accumulate the measured distance
                    mapFragment.totalDistance += distance;


                    // The label shows the running total, not this segment: after segments of 120 m
                    // and 80 m the new marker reads 200 m. Imperial units are used when lengthUnit
                    // is 1.
                    String value = AppUtils.formatDistance(mapFragment.totalDistance, mapFragment.stickerManager.lengthUnit==1);    // imperial units, if met/imp switch enabled

                    BitmapDescriptor myIcon = mapFragment.makeLabelIcon(mapFragment.getActivity(), R.drawable.sticker_distance_delete, value);

                    mapFragment.distanceMarkerOptions.title("distance_last").snippet(value).icon(myIcon).position(currPosition).draggable(false);


                    // Convert all the other markers to distance markers
                    Iterator<Marker> iter = mapFragment.rulerMarkers.iterator();
                    // Earlier markers lose the delete sticker and the "distance_last" title but
                    // keep their own snippet as the label, so only the newest marker carries them.
                    while(iter.hasNext()) {
                        Marker marker = iter.next();
                        marker.setIcon(mapFragment.makeLabelIcon(mapFragment.getActivity(), R.drawable.sticker_distance, marker.getSnippet()));
                        marker.setTitle("distance");
                    }

                    // Add the line between last marker and current marker and new marker
                    mapFragment.rulerLines.add(MapFragment.map.addPolyline(mapFragment.distanceLineOptions));
                    mapFragment.rulerMarkers.add(MapFragment.map.addMarker(mapFragment.distanceMarkerOptions));
                }
            } catch(Exception containsException) {
                // Any exception is printed and then dropped. One thrown after the total is updated
                // leaves totalDistance larger with no new marker.
                containsException.printStackTrace();
            }
        }
    }
}
