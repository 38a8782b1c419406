/*
 * Stops a map download from a dialog button. It cancels pending Volley requests, closes the
 * progress dialog, sets downloadCancelled, and sets the download size of the highest-idx
 * MAPDOWN_LIST row to 0. It then broadcasts a map-list invalidation and finishes the activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import app.map2.VolleyRequestQueue;

import com.zenvera.gspathfinder.activity.CropMapActivity;

public class MapSaveListener implements DialogInterface.OnClickListener {
    public final CropMapActivity activity;

    public MapSaveListener(CropMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        VolleyRequestQueue.getInstance(activity).cancelAll();
        activity.progressDialog.dismiss();
        activity.downloadCancelled = true;
        try {
            // Any failure in the query or update is printed and skipped, so the broadcast and
            // finish still happen.
            Cursor queryResult = activity.mapDb.database.rawQuery("select max(idx) from MAPDOWN_LIST", null);
            queryResult.moveToFirst();
            int maxIndex = queryResult.getInt(0);
            queryResult.close();
            activity.mapDb.updateDownloadSize(0, maxIndex);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Intent intent = new Intent("com.zenvera.btle.action.INVALIDATE_MAPLIST");
        activity.sendBroadcast(intent);
        activity.finish();
    }
}
