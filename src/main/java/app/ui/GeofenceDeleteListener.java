/*
 * Deletes a geofence by position. The title is located in the "/"-separated fence_titles
 * preference, and that index removes the matching entry from each parallel list in fenceModel:
 * markers, points, polygon options, polygons and title markers. The stored count and per-point
 * keys are then updated, and geofencing is switched off when none remain.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.map2.AddressFormatter;
import com.zenvera.gspathfinder.activity.GeofenceActivity;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Dialog click listener that deletes the geofence with the given title
 * from the map and from the stored preferences.
 */
public class GeofenceDeleteListener implements DialogInterface.OnClickListener {

    public final GeofenceActivity activity;
    public final String title;

    public GeofenceDeleteListener(GeofenceActivity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stays 0 unless the fence is found in the model; it bounds the loop that removes the
        // per-point keys.
        int size2 = 0;
        int cnt = activity.prefs7.getInt("fence_cnt", 0);
        LinkedList<String> fenceTitles = new LinkedList<>(Arrays.asList(
                activity.prefs7.getString("fence_titles", "").split("/")));
        int idx = fenceTitles.indexOf(title);
        // An unknown title returns without dismissing the dialog.
        if (idx == -1)
            return;
        // When the model holds fewer fences than fence_titles lists, nothing is removed, but the
        // dialog is still dismissed.
        if (activity.fenceModel.fenceMarkers.size() > idx) {

            for (Marker m : activity.fenceModel.fenceMarkers.get(idx)) {
                m.setVisible(false);
                m.remove();
            }
            activity.fenceModel.fenceMarkers.get(idx).clear();
            activity.fenceModel.fenceMarkers.remove(idx);
            activity.fenceModel.fencePoints.get(idx).clear();
            activity.fenceModel.fencePoints.remove(idx);

            // The point count must be read before the polygon options are cleared. For example, a
            // 4-point fence removes lat_0 to lat_3 and lon_0 to lon_3.
            size2 = activity.fenceModel.getPolygonOptions(idx, activity).getPoints().size();
            activity.fenceModel.polygonOptionsList.get(idx).getPoints().clear();
            activity.fenceModel.polygonOptionsList.remove(idx);

            activity.fenceModel.polygons.get(idx).remove();
            activity.fenceModel.polygons.remove(idx);

            activity.fenceModel.titleMarkers.get(idx).setVisible(false);
            activity.fenceModel.titleMarkers.get(idx).remove();
            activity.fenceModel.titleMarkers.remove(idx);

            fenceTitles.remove(idx);
            cnt--;

            SharedPreferences.Editor ed = activity.prefs7.edit();
            activity.index = cnt;
            ed.putString("fence_titles", TextUtils.join("/", fenceTitles));
            ed.putInt("fence_cnt", activity.index);
            ed.remove("fence_" + title + "_size");
            for (int i = 0; i < size2; i++) {
                ed.remove("fence_" + title + "_lat_" + i);
                ed.remove("fence_" + title + "_lon_" + i);
            }
            // commit writes synchronously, so the fence_cnt read just below sees the decremented
            // value.
            ed.commit();

            if (activity.prefs7.getInt("fence_cnt", 0) == 0) {
                AddressFormatter.geofenceEnabled = false;
            }
        }
        dialog.dismiss();
    }
}
