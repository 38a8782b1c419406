/*
 * Records a map area in the MAPDOWN_LIST table and starts downloading its tiles, but only while
 * the crop-map progress dialog is still showing. A new area is inserted as a row built from the
 * constructor values and the activity's mapType; an existing one only gets its regdate updated.
 * The visible map's top-right and bottom-left corners are then projected to coordinates and passed
 * to the activity's TileDownloadTask as a single request. Without a network connection the dialog
 * is closed and an alert is shown instead.
 */
package app.ui;

import android.content.ContentValues;
import android.graphics.Point;

import app.db.DogDatabase;
import app.dialog.AppUtils;
import app.model.TileRequest;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.CropMapActivity;
import com.google.android.gms.maps.model.LatLng;

public class MapInsertTask implements Runnable {
    public final CropMapActivity activity;
    public final String title;
    public final double regdate;
    public final double startLatitude;
    public final double startLongitude;
    public final double endLatitude;
    public final double endLongitude;
    public final int startZoomLevel;
    public final int gmtOffset;

    public MapInsertTask(CropMapActivity activity, String title, double regdate, double startLatitude,
                  double startLongitude, double endLatitude, double endLongitude,
                  int startZoomLevel, int gmtOffset) {
        this.activity = activity;
        this.title = title;
        this.regdate = regdate;
        this.startLatitude = startLatitude;
        this.startLongitude = startLongitude;
        this.endLatitude = endLatitude;
        this.endLongitude = endLongitude;
        this.startZoomLevel = startZoomLevel;
        this.gmtOffset = gmtOffset;
    }

    @Override
    public void run() {
        // If the dialog was closed before this runs, nothing is stored and no download starts.
        if (activity.progressDialog.isShowing()) {
            if (AppUtils.isNetworkAvailable(activity)) {
                int existingIdx = activity.existingIdx;
                // existingIdx -1 selects an insert. Any other value is used as the idx of the row
                // to update.
                if (existingIdx == -1) {
                    DogDatabase mapDb = activity.mapDb;
                    ContentValues values = new ContentValues();
                    values.put("title", title);
                    values.put("mapType", Integer.valueOf(activity.mapType));
                    values.put("regdate", Double.valueOf(regdate));
                    values.put("sLatitude", Double.valueOf(startLatitude));
                    values.put("sLongitude", Double.valueOf(startLongitude));
                    values.put("eLatitude", Double.valueOf(endLatitude));
                    values.put("eLongitude", Double.valueOf(endLongitude));
                    values.put("startZoomLevel", Integer.valueOf(startZoomLevel));
                    values.put("gmtOffset", Integer.valueOf(gmtOffset));
                    mapDb.database.insert("MAPDOWN_LIST", null, values);
                } else {
                    DogDatabase mapDb = activity.mapDb;
                    // regdate is written into the statement as Java's decimal text for the double.
                    mapDb.database.execSQL("UPDATE MAPDOWN_LIST SET regdate = " + regdate + " WHERE idx =" + existingIdx);
                }
                // The flag is cleared before the download starts. MapSaveListener sets it back to
                // true when the user stops the download.
                activity.downloadCancelled = false;
                Point point = new Point(0, 0);
                point.x = activity.mapWidth;
                point.y = 0;
                // Screen point (mapWidth, 0) is the top-right corner and (0, mapHeight) is the
                // bottom-left. One Point object is reused for both projections.
                LatLng topRight = activity.map.getProjection().fromScreenLocation(point);
                point.x = 0;
                point.y = activity.mapHeight;
                LatLng bottomLeft = activity.map.getProjection().fromScreenLocation(point);
                activity.new TileDownloadTask().execute(new TileRequest[]{new TileRequest(topRight, bottomLeft, 1, 18)});
            } else {
                activity.progressDialog.dismiss();
                AppUtils.showDialogWithNegativeButton(activity, R.string.alert, R.string.dialog_network_check, R.string.dialog_ok);
            }
        }
    }
}
