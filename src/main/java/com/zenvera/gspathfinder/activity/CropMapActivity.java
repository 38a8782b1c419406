/*
 * Lets the user pick a rectangle of map, either the visible screen or a postal-code area, and
 * download its map tiles for offline use, showing estimated size, ground area and free storage as
 * the camera moves. onCreate wires the views, the per-day download limits kept in shared
 * preferences and an optional stored region to re-download; onMapReady installs the tile overlay
 * and then either a camera listener or the re-download flow. The download button opens a name
 * dialog whose save listener calls startDownload, which shows a progress dialog and schedules
 * MapInsertTask. TileDownloadTask counts tiles already on disk and queues missing ones with
 * Volley, and onDownloadFinished records the size and daily counters. These pieces share state
 * through the activity's public fields and the static completedTileCount.
 */
package com.zenvera.gspathfinder.activity;

import app.dialog.AppUtils;
import app.dialog.ButtonColorListener;
import app.dialog.StringFormatter;
import app.dialog.OfflineTileProvider;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvera.gspathfinder.R;

import app.ui.KeyguardBaseActivity;
import app.ui.CropMapCancelListener;
import app.ui.CropMapDismissListener;
import app.ui.CropMapCancelListener2;
import app.ui.MapSaveListener;
import app.ui.CropMapShowListener;
import app.ui.MapInsertTask;
import app.ui.ProgressUpdateTask;
import app.ui.CropBitmapSaver;
import app.ui.CropCountCallback;
import app.ui.CropMapInputDialogListener;
import app.ui.CropMapDialogShowListener;

import app.list.TitledDialogBuilder;

import androidx.appcompat.view.ContextThemeWrapper;

import app.db.DogDatabase;

import app.map2.AddressFormatter;
import app.map2.ProximityController;
import app.map2.TrackingController;
import app.map2.VolleyRequestQueue;

import app.model.DownloadedMap;
import app.model.RouteEndpoints;
import app.model.TileRequest;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageRequest;
import signing.UrlSigner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CropMapActivity extends KeyguardBaseActivity implements View.OnClickListener, OnMapReadyCallback {

    public GoogleMap map;

    public Toolbar toolbar;

    public FrameLayout rangeFrame;
    public TextView scaleText;
    public TextView sizeText;
    public TextView labelText;
    public TextView storageText;
    public Button downloadButton;
    public DogDatabase mapDb;
    public TrackingController settingsHelper;
    /**
     * Created in onCreate; onPause and onResume stop or start its sensor listener according to the
     * proximitySensor preference.
     */
    public ProximityController proximityHelper = null;
    public AlertDialog nameDialog;
    public TitledDialogBuilder editDialogBuilder;
    /**
     * Number of tiles across all counted zoom levels for the current selection; it becomes the
     * progress maximum and the count at which TileDownloadTask calls onDownloadFinished.
     */
    public int totalTiles = 0;
    public ProgressDialog progressDialog;
    /**
     * Estimated bytes per tile for the current map type, set by selectMapType; multiplied by
     * totalTiles to give the size shown and compared with free space.
     */
    public int tileSizeBytes;

    public View mapView;

    /**
     * Map type code as selectMapType sets it: 3 outdoors, 5 normal, 6 satellite, 7 terrain. It
     * filters MAPDOWN_LIST rows in isAreaDownloaded and loadDownloadedAreas.
     */
    public int mapType;

    /**
     * Sum of the file lengths of tiles found on disk by TileDownloadTask; onDownloadFinished
     * stores it as the region's size and converts it to megabytes for the daily total.
     */
    public long downloadedBytes = 0L;

    /**
     * mapType from before the latest selectMapType call, so a repeat choice of the same type can
     * return early.
     */
    public int previousMapType;

    public OfflineTileProvider tileProvider;
    public SharedPreferences prefs2;
    /**
     * Map view size in pixels, read once in onWindowFocusChanged; until then both are 0 and the
     * screen corner lookups in computeTileCount and saveListener both use pixel (0, 0).
     */
    public int mapWidth;
    public int mapHeight = 0;
    /**
     * Camera target from the last camera change; the download button reverse-geocodes it to
     * prefill the name when no postal-code polygon is shown.
     */
    public LatLng cameraCenter;
    /**
     * Set when the name dialog opens so further taps on the download button do nothing; cleared by
     * cancelListener and saveListener.
     */
    public boolean downloadPending = false;
    /**
     * True while the map-type selector slides; showMapSelector and hideMapSelector ignore calls
     * during that time.
     */
    public boolean selectorAnimating = false;

    /**
     * Rectangles and title markers of regions already downloaded for the current type;
     * loadDownloadedAreas removes and rebuilds both lists on every call.
     */
    public ArrayList<Polygon> downloadedPolygons = new ArrayList<>();

    public ArrayList<Marker> downloadedMarkers = new ArrayList<>();

    /**
     * Overlay drawing tiles from tileProvider; selectMapType removes it and adds a new one after
     * pointing the provider at another cache directory.
     */
    public TileOverlay tileOverlay;
    /**
     * Root folder of the current map type; tiles live at tileCacheDir + zoom/x/y.png.
     */
    public String tileCacheDir;

    public ConstraintLayout mapSelector;
    /**
     * Four selector buttons in the order outdoors, normal, satellite, terrain; setMapSelect clears
     * all of them before marking the pressed one.
     */
    public ImageView[] mapTypeButtons;
    /**
     * Postal-code area, with start as the north-east corner and end as the south-west corner in
     * the way GeocodeTask and the re-download flow fill it. Null means the visible screen is the
     * selection.
     */
    public RouteEndpoints selectedArea = null;
    /**
     * Rectangle drawn for selectedArea; whether it is null decides between the postal-code path
     * and the screen path in saveListener, onDownloadFinished, updateSizeInfo and the toolbar
     * button.
     */
    public Polygon selectionPolygon = null;
    /**
     * Toolbar button, assigned only for the country codes handled in onCreate; for other countries
     * it stays null.
     */
    public Button zipButton = null;
    public String countryCode = "";
    /**
     * Read by TileDownloadTask before each tile; once true, the remaining tiles are neither
     * counted nor queued.
     */
    public boolean downloadCancelled = false;
    /**
     * idx of the MAPDOWN_LIST row matching the selection, or -1; set by isAreaDownloaded and the
     * re-download flow, cleared by resetSelection.
     */
    public int existingIdx = -1;
    /**
     * Region passed in the intent for re-download; when non-null, onMapReady takes the re-download
     * flow and loadDownloadedAreas does nothing.
     */
    public DownloadedMap editingRegion = null;
    /**
     * Whether the selector is slid up; starts false because onWindowFocusChanged pushes it down by
     * its height.
     */
    public boolean selectorVisible = false;

    /**
     * Cancel button of the name dialog: closes it and re-arms the download button.
     */
    public DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            nameDialog.dismiss();
            downloadPending = false;
        }
    };

    /**
     * Static, so every thread and helper holding the class reaches the same counter; reset to 0
     * before each download in onClick and in the re-download flow.
     */
    public static int completedTileCount;
    /**
     * Save button of the name dialog: works out the two corners of the selection, hands them to
     * startDownload and closes the dialog.
     */
    public DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cleared first, so the download button works again whether the name is accepted or
            // rejected.
            downloadPending = false;
            // An empty name leaves the dialog open behind an alert; one character or more is
            // accepted.
            if (editDialogBuilder.titleInputField.getText().toString().length() >= 1) {
                LatLng leftUp, rightDown;
                // Screen path: pixel (mapWidth, 0) is the top-right, so north-east, corner and (0,
                // mapHeight) the bottom-left, south-west corner, whatever the variable names
                // suggest.
                if (selectionPolygon == null) {
                    Point lt = new Point(0, 0), rd = new Point(0, 0);
                    lt.x = mapWidth;
                    lt.y = 0;
                    leftUp = map.getProjection().fromScreenLocation(lt);
                    rd.x = 0;
                    rd.y = mapHeight;
                    rightDown = map.getProjection().fromScreenLocation(rd);
                } else {
                    // Postal-code path: start is the north-east corner and end the south-west
                    // corner.
                    leftUp = selectedArea.start;
                    rightDown = selectedArea.end;
                }

                String naming = editDialogBuilder.titleInputField.getText().toString();
                // Whole seconds since the epoch: the long division drops the milliseconds before
                // the value becomes a double, so 12,345,678 ms gives 12345.0.
                double regDate = System.currentTimeMillis() / 1000;
                // The s values come from the south-west corner and the e values from the
                // north-east corner.
                double sLatitude = rightDown.latitude;
                double eLatitude = leftUp.latitude;
                double sLongitude = rightDown.longitude;
                double eLongitude = leftUp.longitude;

                // Camera zoom truncated toward zero, so 16.8 becomes 16.
                int zoom = (int) map.getCameraPosition().zoom;
                // Raw time-zone offset in seconds, without daylight saving; UTC+9 gives 32400.
                int offset = TimeZone.getDefault().getRawOffset() / 1000;
                startDownload(CropMapActivity.this, naming, regDate, sLatitude, sLongitude, eLatitude, eLongitude, zoom, offset);

                nameDialog.dismiss();
            } else {
                AppUtils.showDialogWithNegativeButton(CropMapActivity.this, R.string.alert, R.string.edit_alert_name, R.string.dialog_ok);
            }
        }
    };

    /**
     * Looks for a finished download of the same map type whose four coordinates equal the
     * selection exactly and keeps its idx in existingIdx. Only an identical rectangle matches,
     * such as the same postal code looked up again. selectedArea must be non-null.
     */
    public final boolean isAreaDownloaded() {
        existingIdx = -1;
        // The doubles are joined into the SQL text with Java's default number formatting, and rows
        // with a null title are ignored.
        Cursor mCursor = mapDb.database.rawQuery("SELECT idx FROM MAPDOWN_LIST WHERE mapType=" + mapType
                + " AND sLatitude=" + selectedArea.end.latitude + " AND sLongitude=" + selectedArea.end.longitude
                + " AND eLatitude=" + selectedArea.start.latitude + " AND eLongitude=" + selectedArea.start.longitude
                + " AND title IS NOT NULL;", null);
        // Only the first matching row's idx is kept; the cursor is closed on both paths.
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            existingIdx = mCursor.getInt(mCursor.getColumnIndex("idx"));
            mCursor.close();
            return true;
        }
        if (mCursor != null) {
            mCursor.close();
        }

        return false;
    }

    /**
     * Runs when the count of finished tiles reaches totalTiles, which may be off the UI thread.
     * Writes the size to the database row, adds to the daily counters in preferences, then shows
     * the completion dialog on the UI thread.
     */
    public final void onDownloadFinished() {
        if (editingRegion != null) {
            // Re-download: the existing row is updated in place.
            mapDb.updateDownloadSize((int) downloadedBytes, editingRegion.idx);
        } else {
            // New download: the row with the highest idx is taken as the one for this download.
            Cursor cursor = mapDb.database.rawQuery("select max(idx) from MAPDOWN_LIST", null);
            cursor.moveToFirst();
            int idx = cursor.getInt(0);
            cursor.close();

            mapDb.updateDownloadSize((int) downloadedBytes, idx);
        }
        // Rounded up to whole megabytes, so 1.2 MB counts as 2 and any non-zero size counts as at
        // least 1.
        int downloadedMb = (int) Math.ceil(downloadedBytes / 1024.0 / 1024.0);
        SharedPreferences.Editor editor = prefs2.edit();
        // Screen selections add megabytes to map_download_data; postal-code selections add one to
        // map_download_zip. onCreate compares these with 2000 and 2.
        if (selectionPolygon == null) {
            int oldDownloadedMb = prefs2.getInt("map_download_data", 0);
            editor.putInt("map_download_data", oldDownloadedMb + downloadedMb);
        } else {
            int oldDownloadedCount = prefs2.getInt("map_download_zip", 0);
            editor.putInt("map_download_zip", oldDownloadedCount + 1);
        }

        // commit writes synchronously, so the counters are stored before the dialog appears.
        editor.commit();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                try {
                    AppUtils.showCancelableNegativeBuilder(CropMapActivity.this,
                            R.string.alert, R.string.down_complete_msg, R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK on the completion dialog leaves through onBackPressed,
                                    // which also sends the list broadcast or finishes the offline
                                    // maps screen.
                                    CropMapActivity.this.onBackPressed();
                                }
                            }, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a non-cancelable horizontal progress dialog sized to activity.totalTiles, then after
     * one second runs MapInsertTask with the region values. It builds a Handler, so it needs a
     * thread with a Looper; both callers here run on the UI thread.
     */
    public static void startDownload(CropMapActivity activity, String naming, double regDate, double sLatitude, double sLongitude, double eLatitude, double eLongitude, int zoom, int offset) {
        activity.progressDialog = new ProgressDialog(activity, android.R.style.Theme_Holo_Light_Dialog);
        // totalTiles must be computed before this call; onClick and the re-download flow both do
        // so.
        activity.progressDialog.setMax(activity.totalTiles);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        activity.progressDialog.setProgressDrawable(activity.getDrawable(R.drawable.progress_map_down));
        // This cancel button is the only way out of the dialog, since back and outside touches are
        // disabled below.
        activity.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel),
                new MapSaveListener(activity));
        activity.progressDialog.setCanceledOnTouchOutside(false);

        activity.progressDialog.setCancelable(false);
        View obtainView = View.inflate(activity, R.layout.dialog_title, null);
        TextView tv = obtainView.findViewById(R.id.title);
        tv.setText(R.string.down_map_title);
        activity.progressDialog.setCustomTitle(obtainView);
        activity.progressDialog.setOnShowListener(new CropMapShowListener(activity));

        activity.progressDialog.show();

        // Because of the 1000 ms delay the dialog is already on screen when MapInsertTask runs.
        new Handler().postDelayed(new MapInsertTask(activity, naming, regDate, sLatitude, sLongitude, eLatitude, eLongitude, zoom, offset), 1000);
    }

    /**
     * Redraws the regions already downloaded for mapType as outlined rectangles, each with a
     * centred marker carrying its title. Returns at once during a re-download, so the region being
     * edited is not overlaid.
     */
    public final void loadDownloadedAreas() {
        if (editingRegion != null) {
            return;
        }
        // Old shapes are hidden and removed first, so calling this again after a map-type change
        // does not stack duplicates.
        for (Polygon polygon :
                downloadedPolygons) {
            polygon.setVisible(false);
            polygon.remove();
        }
        downloadedPolygons.clear();
        for (Marker marker :
                downloadedMarkers) {
            marker.setVisible(false);
            marker.remove();
        }
        downloadedMarkers.clear();
        Cursor mCursor = mapDb.getDownloadedMaps(mapType);
        while (mCursor.moveToNext()) {
            int idx = mCursor.getInt(mCursor.getColumnIndex("idx"));
            if (editingRegion != null && idx == editingRegion.idx) {
                continue;
            }
            Double sLatitude = mCursor.getDouble(mCursor.getColumnIndex("sLatitude"));
            Double sLongitude = mCursor.getDouble(mCursor.getColumnIndex("sLongitude"));
            Double eLatitude = mCursor.getDouble(mCursor.getColumnIndex("eLatitude"));
            Double eLongitude = mCursor.getDouble(mCursor.getColumnIndex("eLongitude"));
            String title = mCursor.getString(mCursor.getColumnIndex("title"));

            PolygonOptions polygonOptions = new PolygonOptions();
            polygonOptions.strokeColor(getColor(R.color.blue));
            polygonOptions.fillColor(getColor(R.color.geofence_right_fill));
            // Each corner pairs an s or e latitude with an s or e longitude; the four points go
            // round the box edge in order.
            LatLng topLeft = new LatLng(sLatitude, sLongitude),
                    topRight = new LatLng(sLatitude, eLongitude),
                    bottomRight = new LatLng(eLatitude, eLongitude),
                    bottomLeft = new LatLng(eLatitude, sLongitude);

            polygonOptions.add(topLeft);
            polygonOptions.add(topRight);
            polygonOptions.add(bottomRight);
            polygonOptions.add(bottomLeft);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(topLeft);
            builder.include(topRight);
            builder.include(bottomRight);
            builder.include(bottomLeft);

            // If the map is not ready, the rows are read but nothing is drawn.
            if (map != null) {
                LatLngBounds bounds = builder.build();
                Polygon polygon = map.addPolygon(polygonOptions);

                downloadedPolygons.add(polygon);

                LayoutInflater inflater = (LayoutInflater) getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                View markerView = inflater.inflate(R.layout.offline_map_download_title, null);
                TextView titleTextView = markerView.findViewById(R.id.tv_title);
                // Satellite imagery (type 6) gets white label text.
                if (mapType == 6) {
                    titleTextView.setTextColor(getColor(R.color.white));
                }
                titleTextView.setText(getResources().getString(R.string.downloaded_area) + title);
                GoogleMap p0 = map;
                MarkerOptions options = new MarkerOptions();
                // Center of the bounds, wrapping the longitude across the antimeridian
                options.position(new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2.0, (bounds.southwest.longitude + (bounds.southwest.longitude > bounds.northeast.longitude ? bounds.northeast.longitude + 360.0 : bounds.northeast.longitude)) / 2.0));
                // The inflated label view is rendered to a bitmap used as the marker icon, centred
                // on the region by the anchor below.
                options.icon(BitmapDescriptorFactory.fromBitmap((AppUtils.viewToBitmap(this, markerView))));
                options.anchor(0.5f, 0.5f);
                Marker marker = p0.addMarker(options);
                downloadedMarkers.add(marker);
            }

        }

        mCursor.close();
    }

    /**
     * Refreshes the size, free-space and area labels and enables or disables the download button.
     * It reads map, so it works only after onMapReady.
     */
    public final void updateSizeInfo() {
        // Long multiplication: 7680 bytes × 300,000 tiles is about 2.3 GB, beyond the int range.
        long selectionSize = (long) tileSizeBytes * totalTiles;

        double selectionSizeMb = selectionSize / 1024.0 / 1024.0;

        long bytesAvailable;

        String sizeText = AppUtils.formatFileSize(selectionSize);
        this.sizeText.setText(sizeText);

        String path = Environment.getExternalStorageDirectory().getPath();
        StatFs stat = new StatFs(path);
        // Free bytes on the external storage volume, as free blocks times block size.
        bytesAvailable = stat.getFreeBlocksLong() * stat.getBlockSizeLong();
        String freeSpaceText = AppUtils.formatFileSize(bytesAvailable);
        storageText.setText(freeSpaceText);

        map.getProjection();
        Projection projection = map.getProjection();
        // Both points lie on the top edge of the range frame, at its left and right corners, so
        // their distance is the frame's width on the ground.
        LatLng rightDown = projection.fromScreenLocation(
                new Point((int) rangeFrame.getX(), (int) rangeFrame.getY()));
        LatLng leftUp = projection.fromScreenLocation(
                new Point((int) rangeFrame.getX() + rangeFrame.getWidth(), (int) rangeFrame.getY()));
        Location left = new Location("ScaleBar location p1");
        Location top = new Location("ScaleBar location p2");
        left.setLatitude(rightDown.latitude);
        top.setLatitude(leftUp.latitude);
        left.setLongitude(rightDown.longitude);
        top.setLongitude(leftUp.longitude);
        // Area of a square whose side is the width of the selection frame
        double distance = Math.pow(left.distanceTo(top), 2);
        String value;
        // lengthUnit 1 shows acres; 1 m² is 0.00024710538 ac, so 250,000 m² shows 61.8 ac.
        if (settingsHelper.lengthUnit == 1) {
            double acres = distance * 0.00024710538;
            // From 1000 ac upward the value is truncated to a whole number and formatted by
            // AppUtils.formatCount.
            if (acres >= 1000) {
                value = AppUtils.formatCount((int) acres) + " ac";
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                value = StringFormatter.format("%.1f", new Object[]{acres}, stringBuilder, " ac");
            }
        } else {
            // Metric: 1,000,000 m² or more shows one decimal of km², from 100,000 m² up to that
            // shows two decimals (250,000 m² is 0.25 ㎢), smaller areas show whole m².
            if (distance >= 1000000) {
                StringBuilder stringBuilder = new StringBuilder();
                value = StringFormatter.format("%,.1f", new Object[]{distance / 1000000}, stringBuilder, " ㎢");
            } else if (distance >= 100000) {
                StringBuilder stringBuilder = new StringBuilder();
                value = StringFormatter.format("%,.2f", new Object[]{distance / 1000000}, stringBuilder, " ㎢");
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                value = StringFormatter.format("%,d", new Object[]{(int) distance}, stringBuilder, " ㎡");
            }
        }
        scaleText.setText(value);

        // The shared initialized flag is set in onCreate once a daily limit is hit, and it blocks
        // download regardless of size.
        if (BaseApplication.instance.initialized) {
            setDownloadEnabled(false);
            labelText.setText(R.string.offline_policy_pop);
        } else {
            // Screen selections must stay under 400 MB; every selection needs a non-negative size
            // below the free bytes.
            if (selectionPolygon == null && selectionSizeMb >= 400) {
                setDownloadEnabled(false);
            } else if (selectionSize < 0) {
                setDownloadEnabled(false);
            } else if (selectionSize >= bytesAvailable) {
                setDownloadEnabled(false);
            } else {
                setDownloadEnabled(true);
            }

            // The caption shows the 400MB cap on the screen path and the free space on the
            // postal-code path.
            if (selectionPolygon == null) {
                labelText.setText(String.format(getResources().getString(R.string.map_select_caption1), "400MB"));
            } else {
                labelText.setText(String.format(getResources().getString(R.string.map_select_caption1), freeSpaceText));
            }
        }
    }

    public final void setDownloadEnabled(boolean flag) {
        if (flag) {  // 다운로드 가능 상태
            rangeFrame.setBackgroundResource(R.drawable.border);
            downloadButton.setAlpha(1.0f);
            downloadButton.setBackgroundResource(R.drawable.selector_download);
            downloadButton.setEnabled(true);
        } else { // 다운로드 불가 상태
            rangeFrame.setBackgroundResource(R.drawable.border_not);
            downloadButton.setAlpha(0.5f);
            downloadButton.setBackgroundResource(R.drawable.map_download_off);
            downloadButton.setEnabled(false);
            Polygon polygon = selectionPolygon;
            if (polygon != null) {
                int argb = Color.argb(255, 212, 76, 76);
                polygon.setStrokeColor(argb);
            }
        }
    }

    public static void showNetworkError(CropMapActivity activity) {
        AppUtils.showDialogWithNegativeAndCancel(activity, R.string.alert, R.string.dialog_network_check,
                R.string.dialog_ok, new CropMapDismissListener(activity), new CropMapCancelListener2(activity));
    }

    /**
     * Tells the user how many characters a postal code needs: six for CA, five for any other
     * country code.
     */
    public static void showZipCodeError(CropMapActivity activity) {
        int messageLength;
        if (activity.countryCode.equals("CA")) {
            messageLength = R.string.please_insert_6_zip_code;
        } else {
            messageLength = R.string.please_insert_5_zip_code;
        }

        CropMapCancelListener listener = new CropMapCancelListener(activity);

        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog);
        TitledDialogBuilder builder = new TitledDialogBuilder(ctw, activity.getString(messageLength));
        AlertDialog dialog = builder.setPositiveButton(R.string.dialog_ok, listener).create();

        dialog.setOnShowListener(new ButtonColorListener(dialog, activity));
        dialog.show();
    }

    /**
     * Drops the postal-code selection and returns to sizing by the visible screen: removes the
     * polygon, shows the range frame again, restores the toolbar button label and recomputes tile
     * count and size.
     */
    public static void resetSelection(CropMapActivity activity) {
        activity.existingIdx = -1;
        if (activity.selectionPolygon != null) {
            activity.selectionPolygon.setVisible(false);
            activity.selectionPolygon.remove();
            activity.selectionPolygon = null;
        }
        activity.selectedArea = null;
        activity.rangeFrame.setVisibility(View.VISIBLE);
        // Label choice follows onCreate: the zip-code label for US and CA, the search label
        // otherwise. zipButton must be non-null here.
        if (activity.countryCode.equals("US") || activity.countryCode.equals("CA")) {
            activity.zipButton.setText(R.string.zip_code);
        } else {
            activity.zipButton.setText(R.string.searching);
        }
        // With selectedArea now null, computeTileCount measures the screen.
        activity.totalTiles = activity.computeTileCount();
        activity.updateSizeInfo();
    }

    /**
     * Draws the area as a rectangle from its start and end corners, fits the camera to it with a
     * 30 dp margin, switches the toolbar button to its clear label and hides the screen frame.
     * With no map yet, nothing changes.
     */
    public final void drawSelectionArea(RouteEndpoints area) {
        PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.strokeColor(getColor(R.color.geofence_right));
        polygonOptions.fillColor(getColor(R.color.geofence_right_fill));
        polygonOptions.add(new LatLng(area.end.latitude, area.end.longitude));
        polygonOptions.add(new LatLng(area.end.latitude, area.start.longitude));
        polygonOptions.add(new LatLng(area.start.latitude, area.start.longitude));
        polygonOptions.add(new LatLng(area.start.latitude, area.end.longitude));
        if (map != null) {
            selectionPolygon = map.addPolygon(polygonOptions);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(area.start);
            builder.include(area.end);
            LatLngBounds bounds = builder.build();
            int marginDp = 30;
            int margin = AppUtils.dpToPx(this, marginDp);
            // Moving the camera fires the camera listener, which recomputes totalTiles from
            // selectedArea.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, margin));
            zipButton.setText(R.string.zip_clear);

            rangeFrame.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Warns that this area exists already: cancel drops the selection, OK draws it anyway so it
     * can be downloaded again.
     */
    public final void showAlreadyDownloadedDialog() {
        AppUtils.showMessageDialogWithStringButtons(this, R.string.downloaded_area_already,
                getString(R.string.cancel), getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetSelection(CropMapActivity.this);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        drawSelectionArea(selectedArea);
                    }
                });
    }

    /**
     * Returns the tile count for selectedArea if set, otherwise for the visible map. Before
     * onWindowFocusChanged sets mapWidth and mapHeight, both screen corners are pixel (0, 0),
     * giving one tile per zoom level, 18 in all.
     */
    public final int computeTileCount() {
        LatLng rightDown, leftUp;
        int tileCount;

        if (selectedArea == null) {
            Point lt = new Point(0, 0), rd = new Point(0, 0);
            lt.x = mapWidth;
            lt.y = 0;
            leftUp = map.getProjection().fromScreenLocation(lt);
            rd.x = 0;
            rd.y = mapHeight;
            rightDown = map.getProjection().fromScreenLocation(rd);
        } else {
            leftUp = selectedArea.start;
            rightDown = selectedArea.end;
        }

        // Argument order is south-west latitude and longitude, then north-east; countTiles relies
        // on that order.
        tileCount = countTiles(rightDown.latitude, rightDown.longitude, leftUp.latitude, leftUp.longitude);

        return tileCount;
    }

    // Counts the map tiles covering the area for zoom levels 1 to 18
    public final int countTiles(double eLatitude, double eLongitude, double sLatitude, double sLongitude) {
        // Uses the Web Mercator tile formulas, x = floor((lon + 180) / 360 × 2^z) and y from the
        // latitude. The first pair must be the south-west corner and the second the north-east,
        // since northern latitudes give smaller y. Example: latitude and longitude from -10 to 10
        // at zoom 1 give columns 0 to 1 and rows 0 to 1, so 4 tiles.
        int tileCount = 0;

        for (int zoom = 1; zoom <= 18; zoom++) {
            int tileScale = (int) Math.pow(2.0, zoom);
            int minTileX = (int) Math.floor((eLongitude + 180.0) / 360.0 * tileScale);
            int minTileY = (int) Math.floor((1.0 - Math.log(Math.tan(Math.toRadians(sLatitude)) +
                            1.0 / Math.cos(Math.toRadians(sLatitude))) /
                            Math.PI) / 2.0 * tileScale);

            int maxTileX = (int) Math.floor((sLongitude + 180.0) / 360.0 * tileScale);
            int maxTileY = (int) Math.floor((1.0 - Math.log(Math.tan(Math.toRadians(eLatitude)) +
                            1.0 / Math.cos(Math.toRadians(eLatitude))) /
                            Math.PI) / 2.0 * tileScale);
            // Ranges are inclusive, so a box inside one tile still adds 1 per level.
            tileCount += (maxTileX + 1 - minTileX) * (maxTileY + 1 - minTileY);
        }

        return tileCount;
    }

    /**
     * Slides the selector down by its own height over 300 ms, then shows the button that reopens
     * it. Ignored while animating or when already hidden.
     */
    public void hideMapSelector(View view) {
        if (selectorAnimating) return;
        if (!selectorVisible) {
            return;
        }
        selectorVisible = false;
        mapSelector.animate().translationYBy(mapSelector.getHeight()).setDuration(300).setListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        selectorAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        selectorAnimating = false;
                        // The reopen button appears only once the slide has ended.
                        findViewById(R.id.btn_show_map_selector).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }
        ).start();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // Shows the device location layer on the map.
        map.setMyLocationEnabled(true);
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes marker taps, so the region labels open no info window
                // and do not move the camera.
                return true;
            }
        });

        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(false);


        // The block runs only when mapView exists and the first id lookup finds a view; it moves
        // the location button from the top to the bottom of its parent.
        if (mapView != null &&
                mapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)
                    locationButton.getLayoutParams();
            // position on right bottom
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // Margins are in pixels: 30 from the right and from the bottom.
            rlp.setMargins(0, 0, 30, 30);
        }

        // Re-download flow: a tile provider centred on the stored region, the overlay, the stored
        // map type, then a delayed step that redraws the region and may start the download
        // straight away.
        if (editingRegion != null) {
            try {
                tileProvider = AppUtils.createTileInfo(CropMapActivity.this, false, (editingRegion.sLatitude + editingRegion.eLatitude) / 2.0,
                        (editingRegion.sLongitude + editingRegion.eLongitude) / 2.0, editingRegion.startZoomLevel);
            } catch (Exception e) {
                e.printStackTrace();
                // If creating the provider throws, it is created again centred on (0, 0) with the
                // same zoom.
                tileProvider = AppUtils.createTileInfo(CropMapActivity.this, false, 0, 0, editingRegion.startZoomLevel);
            }
            TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
            tileOverlayOptions.tileProvider(tileProvider);
            tileOverlayOptions.fadeIn(false);
            // z-index -1 keeps the tiles under polygons, which default to 0.
            tileOverlayOptions.zIndex(-1.0F);
            tileOverlay = map.addTileOverlay(tileOverlayOptions);
            int mapType = editingRegion.mapType;

            // The overlay must already exist here, because selectMapType removes and re-adds it;
            // type 3 and any unknown type keep the outdoors directory and draw no base map.
            switch (mapType){
                case 6:
                    selectMapType(R.id.btn_map_satellite);
                    break;
                case 5:
                    selectMapType(R.id.btn_map_normal);
                    break;
                case 7:
                    selectMapType(R.id.btn_map_terrain);
                    break;
                case 3 :
                default:
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    tileProvider.setCacheDir(tileCacheDir);
                    break;
            }
            // The screen frame is hidden because the stored rectangle is shown instead.
            rangeFrame.setVisibility(View.INVISIBLE);
            // Runs 500 ms later on the map view's message queue.
            mapView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(new LatLng(editingRegion.sLatitude, editingRegion.sLongitude));
                    builder.include(new LatLng(editingRegion.eLatitude, editingRegion.eLongitude));
                    LatLngBounds bounds = builder.build();
                    int margin = AppUtils.dpToPx(CropMapActivity.this, 10);
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, margin));
                    PolygonOptions polygonOptions = new PolygonOptions();
                    polygonOptions.strokeColor(CropMapActivity.this.getColor(R.color.geofence_right));
                    polygonOptions.fillColor(getColor(R.color.geofence_right_fill));

                    polygonOptions.add(new LatLng(editingRegion.sLatitude, editingRegion.sLongitude));
                    polygonOptions.add(new LatLng(editingRegion.sLatitude, editingRegion.eLongitude));
                    polygonOptions.add(new LatLng(editingRegion.eLatitude, editingRegion.eLongitude));
                    polygonOptions.add(new LatLng(editingRegion.eLatitude, editingRegion.sLongitude));
                    selectionPolygon = map.addPolygon(polygonOptions);
                    selectedArea = new RouteEndpoints();
                    selectedArea.label = editingRegion.title;
                    // e values become start and s values end, matching saveListener, which takes
                    // the e values from start.
                    selectedArea.start = new LatLng(editingRegion.eLatitude, editingRegion.eLongitude);
                    selectedArea.end = new LatLng(editingRegion.sLatitude, editingRegion.sLongitude);
                    // Progress restarts from 0, and totalTiles is counted from the stored corners
                    // with the s pair first.
                    completedTileCount = 0;
                    totalTiles = countTiles(editingRegion.sLatitude, editingRegion.sLongitude, editingRegion.eLatitude, editingRegion.eLongitude);
                    // updateSizeInfo decides whether downloadButton is enabled; onCreate cleared
                    // the limit flag for re-downloads, so only size and free space matter.
                    updateSizeInfo();
                    // Returns at once here, because editingRegion is set.
                    loadDownloadedAreas();
                    existingIdx = editingRegion.idx;
                    // If the region still fits, the download starts without the name dialog,
                    // reusing the stored title and start zoom.
                    if (downloadButton.isEnabled()) {
                        String naming = editingRegion.title;
                        double regDate = System.currentTimeMillis() / 1000;
                        double sLatitude = editingRegion.sLatitude;
                        double sLongitude = editingRegion.sLongitude;
                        double eLatitude = editingRegion.eLatitude;
                        double eLongitude = editingRegion.eLongitude;

                        int zoom = editingRegion.startZoomLevel;
                        int offset = TimeZone.getDefault().getRawOffset() / 1000;

                        startDownload(CropMapActivity.this, naming, regDate, sLatitude, sLongitude, eLatitude, eLongitude, zoom, offset);
                    }
                }
            }, 500);
        } else {
            // MAP_TYPE_NONE hides the base map, so only the overlay's tiles appear.
            map.setMapType(GoogleMap.MAP_TYPE_NONE);
            try {
                // Starts at zoom 17 on the last known position; any exception while reading it,
                // such as a null value, falls back to (0, 0).
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(MainActivity2.lastLocation2.position, 17));
            } catch (Exception e) {
                e.printStackTrace();
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 17));
            }

            // Each camera change recomputes totalTiles and the labels.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    totalTiles = computeTileCount();
                    updateSizeInfo();

                    LatLng leftUp, rightDown;
                    Point lt = new Point(0, 0), rd = new Point(0, 0);
                    lt.x = mapWidth;
                    lt.y = 0;
                    leftUp = map.getProjection().fromScreenLocation(lt);
                    rd.x = 0;
                    rd.y = mapHeight;
                    rightDown = map.getProjection().fromScreenLocation(rd);
                    // This second count always measures the screen and is only logged.
                    int tileCount = countTiles(rightDown.latitude, rightDown.longitude, leftUp.latitude, leftUp.longitude);

                    Log.d("test", "onCameraChange() called with: cameraPosition = [" + cameraPosition + "], tileCount = [" + tileCount + "]");
                    // Above zoom 18 the size label hides and the camera animates back to 18, the
                    // highest level counted.
                    if (cameraPosition.zoom > 18) {
                        sizeText.setVisibility(View.GONE);
                        map.setOnCameraChangeListener(this);
                        map.animateCamera(CameraUpdateFactory.zoomTo(18.0f));
                    }
                    // Saved for the reverse-geocoded default name.
                    cameraCenter = cameraPosition.target;
                }
            });

            // Same fallback as above: (0, 0) when the last position cannot be read.
            try {
                tileProvider = AppUtils.createTileInfo(CropMapActivity.this, false, MainActivity2.lastLocation2.position.latitude,
                        MainActivity2.lastLocation2.position.longitude, (int) map.getCameraPosition().zoom);
            } catch (Exception e) {
                e.printStackTrace();
                tileProvider = AppUtils.createTileInfo(CropMapActivity.this, false, 0, 0, (int) map.getCameraPosition().zoom);
            }
            // Outdoors directory from onCreate, since no type has been chosen yet.
            tileProvider.setCacheDir(tileCacheDir);
            TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
            tileOverlayOptions.tileProvider(tileProvider);
            tileOverlayOptions.fadeIn(false);
            tileOverlayOptions.zIndex(-1.0F);
            tileOverlay = map.addTileOverlay(tileOverlayOptions);
            // Drawn after onMapReady returns, from the map view's message queue.
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    loadDownloadedAreas();
                }
            });
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of SearchZipCodeActivity, started with request code 999 from the toolbar button.
        // The corners come from the east, north, west and south extras, each defaulting to 0.
        if (requestCode == 999 && resultCode == RESULT_OK && data != null) {
            selectedArea = new RouteEndpoints();
            selectedArea.label = data.getStringExtra("address");
            selectedArea.start = new LatLng(data.getDoubleExtra("east", 0),
                    data.getDoubleExtra("north", 0));
            selectedArea.end = new LatLng(data.getDoubleExtra("west", 0),
                    data.getDoubleExtra("south", 0));

            // An exact match asks before drawing; otherwise the area is drawn at once.
            if (isAreaDownloaded()) {
                showAlreadyDownloadedDialog();
            } else {
                drawSelectionArea(selectedArea);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // With Cat_Phone set, going back also finishes the offline maps screen if one is open, and
        // no broadcast is sent. Otherwise INVALIDATE_MAPLIST is broadcast before leaving, as the
        // toolbar back button does.
        if (prefs2.getBoolean("Cat_Phone", false)) {
            super.onBackPressed();

            if (OfflineMapsActivity.currentInstance != null) {
                OfflineMapsActivity.currentInstance.finish();
            }
            return;
        } else {
            Intent intent = new Intent("com.zenvera.btle.action.INVALIDATE_MAPLIST");
            sendBroadcast(intent);
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.bt_download:
                // A second tap while the name dialog is pending is ignored.
                if (downloadPending) return;
                downloadPending = true;
                // Without network no name dialog appears; the network alert is shown instead.
                if (AppUtils.isNetworkAvailable(this)) {
                    Locale locale;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // First locale of the configuration on Android N and later, the single
                        // legacy locale before that.
                        locale = getResources().getConfiguration().getLocales().get(0);
                    } else {
                        locale = getResources().getConfiguration().locale;
                    }
                    String address;
                    // Screen path: the default name is the address at the camera centre;
                    // postal-code path: the address label from the lookup.
                    if (selectionPolygon == null) {
                        address = AddressFormatter.getAddress(CropMapActivity.this,
                                locale, cameraCenter.latitude, cameraCenter.longitude);
                    } else {
                        address = selectedArea.label;
                    }

                    ContextThemeWrapper ctw = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
                    // Built anew on each tap, so saveListener reads the title field of the newest
                    // dialog.
                    editDialogBuilder = new TitledDialogBuilder(ctw);

                    editDialogBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_down_edit_content);
                    editDialogBuilder.titleView.setText(R.string.down_map_name_title);
                    editDialogBuilder.titleInputField.setText(address);
                    nameDialog = editDialogBuilder
                            .setNegativeButton(R.string.cancel, cancelListener)
                            .setPositiveButton(R.string.dialog_save, saveListener)
                            .setCancelable(false).create();
                    nameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // When the dialog appears, the title divider, looked up by its
                            // framework id name, and both buttons are recoloured.
                            int dividerId = nameDialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
                            View positiveDividerId = nameDialog.findViewById(dividerId);
                            positiveDividerId.setBackgroundColor(CropMapActivity.this.getColor(R.color.marker_text));

                            Button cancelBtn = nameDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            Button saveBtn = nameDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                            cancelBtn.setTextColor(getColor(R.color.marker_text));
                            cancelBtn.setBackgroundColor(Color.WHITE);
                            saveBtn.setTextColor(getColor(R.color.marker_text));
                            saveBtn.setBackgroundColor(Color.WHITE);
                        }
                    });
                    // SOFT_INPUT_ADJUST_RESIZE resizes the dialog window when the keyboard opens.
                    nameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    nameDialog.show();

                    // totalTiles is fixed here, before Save is pressed, and startDownload uses it
                    // as the progress maximum.
                    completedTileCount = 0;
                    totalTiles = computeTileCount();
                    String sizeTextStr = AppUtils.formatFileSize(totalTiles * (long) tileSizeBytes);
                    sizeText.setText(sizeTextStr);
                } else {
                    showNetworkError(this);
                }
                break;
            default:
                break;
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        TrackingController.label = this.getClass().getSimpleName();
        setContentView(R.layout.layout_crop_map);

        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        // Two-letter country of the current locale; it decides below whether and how the
        // postal-code feature is offered.
        countryCode = locale.getCountry();

        settingsHelper = TrackingController.getInstance(CropMapActivity.this);
        mapDb = DogDatabase.getInstance(CropMapActivity.this);

        proximityHelper = ProximityController.create(CropMapActivity.this, getWindow());

        prefs2 = PreferenceManager.getDefaultSharedPreferences(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar1);
        toolbar.setBackgroundColor(getColor(R.color.action_bar_bg));
        TextView titleTextView = toolbar.findViewById(R.id.toolbar_title);
        titleTextView.setText(R.string.map_selection);
        titleTextView.setTextColor(getColor(R.color.marker_text));
        ImageButton main_back_btn = toolbar.findViewById(R.id.btn_back);
        main_back_btn.setVisibility(View.VISIBLE);
        main_back_btn.setImageResource(R.drawable.back_btn);
        main_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.zenvera.btle.action.INVALIDATE_MAPLIST");
                sendBroadcast(intent);

                finish();
            }
        });

        // US and CA: the toolbar button asks for a postal code in a dialog; tapping it while a
        // polygon is shown clears the selection instead.
        if (countryCode.equals("US") || countryCode.equals("CA")) {
            zipButton = toolbar.findViewById(R.id.btn_edit);
            zipButton.setText(R.string.zip_code);
            zipButton.setVisibility(View.VISIBLE);
            zipButton.setBackground(null);

            zipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionPolygon == null) {
                        if (AppUtils.isNetworkAvailable(CropMapActivity.this)) {
                            LayoutInflater inflater = getLayoutInflater();
                            View view = inflater.inflate(R.layout.dialog_edit_text, null);
                            EditText editText = view.findViewById(R.id.edit_txt);
                            // US codes are digits only, so the number keypad is used; CA keeps
                            // text input and asks for six characters.
                            if (countryCode.equals("US")) {
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            }
                            int messageLength;
                            if (countryCode.equals("CA")) {
                                messageLength = R.string.insert_6_zip_code;
                            } else {
                                messageLength = R.string.insert_5_zip_code;
                            }

                            ContextThemeWrapper ctw = new ContextThemeWrapper(CropMapActivity.this, android.R.style.Theme_Holo_Light_Dialog);
                            AlertDialog.Builder builder = new TitledDialogBuilder(ctw, messageLength);
                            builder.setView(view);
                            builder.setCancelable(false);

                            AlertDialog dialog = builder.setPositiveButton(R.string.dialog_ok, new SearchDialogListener(CropMapActivity.this, editText)).setNegativeButton(R.string.cancel, new CropMapInputDialogListener(CropMapActivity.this)).create();
                            dialog.setOnShowListener(new CropMapDialogShowListener(CropMapActivity.this, dialog));
                            dialog.show();
                            editText.requestFocus();
                        } else {
                            showNetworkError(CropMapActivity.this);
                        }
                    } else {
                        resetSelection(CropMapActivity.this);
                    }
                }
            });
        } else if (countryCode.equals("DE") || countryCode.equals("ES") || countryCode.equals("FR") || countryCode.equals("IT")) {
            // DE, ES, FR and IT: the button opens SearchZipCodeActivity with the country code, and
            // the chosen area comes back through onActivityResult.
            zipButton = toolbar.findViewById(R.id.btn_edit);
            zipButton.setText(R.string.searching);
            zipButton.setVisibility(View.VISIBLE);
            zipButton.setBackground(null);

            zipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionPolygon == null) {
                        if (AppUtils.isNetworkAvailable(CropMapActivity.this)) {
                            Intent intent = new Intent(CropMapActivity.this, SearchZipCodeActivity.class);
                            intent.putExtra("country", countryCode);
                            startActivityForResult(intent, 999);
                        } else {
                            showNetworkError(CropMapActivity.this);
                        }
                    } else {
                        resetSelection(CropMapActivity.this);
                    }
                }
            });
        }

        // For other countries no toolbar button is set up and zipButton stays null.
        rangeFrame = findViewById(R.id.fr_range);
        scaleText = findViewById(R.id.tv_scale);
        storageText = findViewById(R.id.tv_storage);
        sizeText = findViewById(R.id.tv_size);
        labelText = findViewById(R.id.label_title);
        downloadButton = findViewById(R.id.bt_download);
        downloadButton.setOnClickListener(this);

        mapSelector = findViewById(R.id.map_selector);
        mapTypeButtons = new ImageView[4];
        mapTypeButtons[0] = findViewById(R.id.btn_map_normal_outdoors);
        mapTypeButtons[1] = findViewById(R.id.btn_map_normal);
        mapTypeButtons[2] = findViewById(R.id.btn_map_satellite);
        mapTypeButtons[3] = findViewById(R.id.btn_map_terrain);

        // Starts on the outdoors type (3) with its 7680-byte tile estimate and directory, matching
        // the first selector button.
        mapTypeButtons[0].setSelected(true);
        mapType = 3;
        previousMapType = 3;
        BaseApplication.instance.statusCode = 3;
        tileCacheDir = getFilesDir() + "/map/outdoors/";
        tileSizeBytes = 7680;


        // getMapAsync calls onMapReady later; the views and fields set in this method are in place
        // by then.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.test_map);
        mapView = supportMapFragment.getView();
        supportMapFragment.getMapAsync(this);

        Intent intent = getIntent();
        // An idx extra other than -1 means re-downloading a stored region, whose type, corners,
        // zoom, title and size arrive as extras.
        int idx = intent.getIntExtra("idx", -1);
        if (idx != -1) {
            int mapType = intent.getIntExtra("maptype", 0);
            Double sLatitude = intent.getDoubleExtra("sLat", 0);
            Double sLongitude = intent.getDoubleExtra("sLon", 0);
            Double eLatitude = intent.getDoubleExtra("eLat", 0);
            Double eLongitude = intent.getDoubleExtra("eLon", 0);
            int tileScale = intent.getIntExtra("zoom", 0);
            String title = intent.getStringExtra("title");
            Long size = intent.getLongExtra("size", 0);
            editingRegion = new DownloadedMap(idx, title, mapType, 0.0, size, tileScale, sLatitude, sLongitude, eLatitude, eLongitude, 0);
            // Re-downloads skip the daily limit check.
            BaseApplication.instance.initialized = false;
        } else {
            // New downloads: the daily counters are reset when the stored date falls on a
            // different calendar day, otherwise they are checked against the limits.
            long prevDate = prefs2.getLong("map_download_date", 0);
            int prevDownloadZipCount = prefs2.getInt("map_download_zip", 0);
            int prevDownloadDataCount = prefs2.getInt("map_download_data", 0);

            Calendar cal = Calendar.getInstance();
            int nowYear = cal.get(Calendar.YEAR);
            int nowMonth = cal.get(Calendar.MONTH);
            int nowDay = cal.get(Calendar.DAY_OF_MONTH);
            cal.setTimeInMillis(prevDate);
            // Year, month and day are compared in the default time zone; the stored date defaults
            // to 0, so the first run resets the counters.
            if (nowYear != cal.get(Calendar.YEAR)
                    || nowMonth != cal.get(Calendar.MONTH)
                    || nowDay != cal.get(Calendar.DAY_OF_MONTH)) {
                SharedPreferences.Editor editor = prefs2.edit();
                editor.putLong("map_download_date", System.currentTimeMillis());
                editor.putInt("map_download_zip", 0);
                editor.putInt("map_download_data", 0);
                editor.commit();
                BaseApplication.instance.initialized = false;
            } else {
                // Daily download limit reached
                if (prevDownloadZipCount >= 2 || prevDownloadDataCount >= 2000) {
                    // At two postal-code downloads or 2000 MB of screen downloads today, a policy
                    // dialog is shown and downloading is blocked through the initialized flag.
                    ContextThemeWrapper ctw = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
                    TitledDialogBuilder mBuilder = new TitledDialogBuilder(ctw);
                    mBuilder.setNegativeButton(R.string.dialog_ok, null);
                    mBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_alert_download);
                    mBuilder.setTitleAndMessage(R.string.offline_policy, R.string.offline_policy_desc);
                    AlertDialog dialog = mBuilder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface di) {
                            int dividerId = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
                            View positiveDividerId = dialog.findViewById(dividerId);
                            positiveDividerId.setBackgroundColor(CropMapActivity.this.getColor(R.color.marker_text));
                            try {
                                Button btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                btn.setTextColor(getColor(R.color.marker_text));
                                btn.setBackgroundColor(Color.WHITE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialog.show();

                    // updateSizeInfo reads this flag and keeps the download button disabled while
                    // it stays true.
                    BaseApplication.instance.initialized = true;
                    labelText.setText(R.string.offline_policy_pop);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing open dialogs keeps their windows from outliving the activity.
        if (nameDialog != null) {
            nameDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With both the Cat_Phone and ptt preferences on, key codes 288 and 294 close this and the
        // offline maps screen and broadcast PTT_CLICK_EVENT with action true; every key still
        // reaches the default handler.
        if (prefs2.getBoolean("Cat_Phone", false)
                && prefs2.getBoolean("ptt", true)) {
            if (keyCode == 288 || keyCode == 294) {
                super.onBackPressed();

                if (OfflineMapsActivity.currentInstance != null) {
                    OfflineMapsActivity.currentInstance.finish();
                }
                Log.i("XXX", "Long press PTT DOWN");
                Intent intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
                intent.putExtra("action", true);
                sendBroadcast(intent);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Stops proximity events while the screen is in the background.
        if (proximityHelper != null)
            proximityHelper.sensorManager.unregisterListener(proximityHelper);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The proximitySensor preference decides on each resume whether the sensor starts or stays
        // off.
        boolean proximityOn = prefs2.getBoolean("proximitySensor", false);
        if (proximityOn) {
            if (proximityHelper != null)
                proximityHelper.start(0);
        } else {
            if (proximityHelper != null)
                proximityHelper.sensorManager.unregisterListener(proximityHelper);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs once, on the first focus change after layout, when the map size is known. The
        // selector is pushed below its resting place by its own height and made visible, so
        // showMapSelector can slide it up by the same height.
        if (mapWidth == 0) {
            FrameLayout layout = findViewById(R.id.test_map);
            mapWidth = layout.getWidth();
            mapHeight = layout.getHeight();
            mapSelector.setY(mapSelector.getY() + mapSelector.getHeight());
            mapSelector.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onClick handler of the selector buttons: applies the type and moves the highlight to the
     * pressed button.
     */
    public void setMapSelect(View view) {
        selectMapType(view.getId());
        for (int i = 0; i < mapTypeButtons.length; i++) {
            mapTypeButtons[i].setSelected(false);
        }
        view.setSelected(true);
    }

    /**
     * Maps a selector button id to a cache directory, type code and per-tile size estimate, then
     * rebuilds the overlay and refreshes sizes and downloaded areas. An unknown id leaves mapType
     * unchanged, so the check below returns early. Needs tileOverlay and map from onMapReady.
     */
    public final void selectMapType(int id) {
        previousMapType = mapType;
        switch (id) {
            case R.id.btn_map_normal_outdoors:
                tileCacheDir = getFilesDir()+ "/map/outdoors/";
                mapType = 3;
                tileSizeBytes = 7680;
                break;
            case R.id.btn_map_normal:
                tileCacheDir = getFilesDir() + "/map/gs_normal/";
                mapType = 5;
                tileSizeBytes = 10240;
                break;
            case R.id.btn_map_satellite:
                tileCacheDir = getFilesDir() + "/map/gs_salellite/";
                mapType = 6;
                tileSizeBytes = 13824;
                break;
            case R.id.btn_map_terrain:
                tileCacheDir = getFilesDir() + "/map/gs_terrin/";
                mapType = 7;
                tileSizeBytes = 4608;
                break;
        }
        // Choosing the current type again does nothing further.
        if (mapType == previousMapType)
            return;
        BaseApplication.instance.statusCode = mapType;
        if (mapType != 3) {
            try {
                new UrlSigner(getString(R.string.static_maps_key));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("test", "Exception: " + e.getMessage());
            }
        }
        // Clearing the cache and removing the overlay drops tiles of the old type; the same
        // provider is reused with the new directory.
        tileOverlay.clearTileCache();
        tileOverlay.remove();
        tileProvider.setCacheDir(tileCacheDir);
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
        tileOverlayOptions.tileProvider(tileProvider);
        tileOverlayOptions.fadeIn(false);
        tileOverlayOptions.zIndex(-1.0F);
        tileOverlay = map.addTileOverlay(tileOverlayOptions);

        // Tile size changed, so size and button state are recomputed, and downloaded areas are
        // redrawn for the new type.
        updateSizeInfo();
        loadDownloadedAreas();
        hideMapSelector(null);
    }

    /**
     * Slides the selector up by its height over 300 ms and hides the open button as the slide
     * starts. Ignored while animating or when already shown.
     */
    public void showMapSelector(View view) {
        if (selectorAnimating) return;
        if (selectorVisible) {
            return;
        }
        selectorVisible = true;
        mapSelector.animate().translationYBy(-mapSelector.getHeight()).setDuration(300).setListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        selectorAnimating = true;
                        findViewById(R.id.btn_show_map_selector).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        selectorAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }
        ).start();
    }


    /**
     * Background walk over every tile of a TileRequest for zoom 1 to maxZoom. Tiles already in
     * tileCacheDir count as done at once and add their size to downloadedBytes; missing ones are
     * queued on the Volley queue with CropBitmapSaver and CropCountCallback.
     */
    public class TileDownloadTask extends AsyncTask {

        /**
         * Per-level values are kept in fields while the loop runs.
         */
        public int maxZoom;
        public double southLat, northLat, eastLon, westLon;

        public int tileScale, minTileX, minTileY, maxTileX, maxTileY;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] reqs) {

            // Only the first element of the argument array is used.
            maxZoom = ((TileRequest) reqs[0]).maxZoom;
            southLat = ((TileRequest) reqs[0]).southEast.latitude;
            northLat = ((TileRequest) reqs[0]).northWest.latitude;
            eastLon = ((TileRequest) reqs[0]).southEast.longitude;
            westLon = ((TileRequest) reqs[0]).northWest.longitude;

            for (int z = 1; z <= maxZoom; z++) {
                tileScale = (int) Math.pow(2.0, z);
                // Same tile formulas as countTiles: columns run from the southEast longitude's
                // column to the northWest longitude's column, rows from northLat's row to
                // southLat's row.
                minTileX = (int) Math.floor((eastLon + 180.0) / 360.0 * tileScale);
                minTileY = (int) Math.floor((1.0 - Math.log(Math.tan(Math.toRadians(northLat)) +
                                1.0 / Math.cos(Math.toRadians(northLat))) /
                                Math.PI) / 2.0 * tileScale);

                maxTileX = (int) Math.floor((westLon + 180.0) / 360.0 * tileScale);
                maxTileY = (int) Math.floor((1.0 - Math.log(Math.tan(Math.toRadians(southLat)) +
                                1.0 / Math.cos(Math.toRadians(southLat))) /
                                Math.PI) / 2.0 * tileScale);

                for (int x = minTileX; x <= maxTileX; x++) {
                    // Each zoom/x folder is created before its rows, so tile files can be written
                    // under it.
                    File tilePath = new File(tileCacheDir + z + "/" + x);
                    if (!tilePath.exists()) {
                        tilePath.mkdirs();
                    }
                    for (int y = minTileY; y <= maxTileY; y++) {
                        final String tileUrl = AppUtils.getTileUrl(CropMapActivity.this, z, x, y);
                        // Once cancelled or offline, a tile is skipped entirely: neither counted
                        // nor queued.
                        if (!downloadCancelled && AppUtils.isNetworkAvailable(CropMapActivity.this)) {
                            String tileFile = tileCacheDir + z + "/" + x + "/" + y + ".png";
                            File targetFile = new File(tileFile);
                            // Existing file: its length is added and the counter advanced without
                            // any request.
                            if (targetFile.exists()) {
                                downloadedBytes += targetFile.length();
                                // The class lock makes the increment and the comparison with
                                // totalTiles one step for every thread that takes the same lock.
                                synchronized (CropMapActivity.class) {
                                    completedTileCount++;

                                    // Progress updates are posted to the UI thread.
                                    runOnUiThread(new ProgressUpdateTask(CropMapActivity.this));

                                    if (completedTileCount == totalTiles) {
                                        onDownloadFinished();
                                    }
                                }
                            } else {
                                // Width and height 0 keep the image at its own size in Volley, and
                                // CropBitmapSaver receives the target path. The tile tag lets
                                // Volley cancel these requests as a group.
                                Request<Bitmap> downloadRequest = new ImageRequest(tileUrl, new CropBitmapSaver(CropMapActivity.this, tileFile), 0, 0, ImageView.ScaleType.MATRIX, null, new CropCountCallback(CropMapActivity.this));
                                downloadRequest.setTag("tile");
                                VolleyRequestQueue.getInstance(CropMapActivity.this).addToQueue(downloadRequest);
                            }
                        }
                    }
                }
            }
            return null;
        }

    }

    /**
     * Looks up a postal code for countryCode with the Geocoding API and returns the first result's
     * viewport as RouteEndpoints, north-east as start and south-west as end, labelled with the
     * formatted address; returns null otherwise.
     */
    public class GeocodeTask extends AsyncTask {


        @Override
        public Object doInBackground(Object[] reqs) {

            final RouteEndpoints newEndpoints = new RouteEndpoints();
            // The postal code is the first argument and goes into the URL as given.
            String zipCode = (String) reqs[0];
            OkHttpClient httpClient = new OkHttpClient();
            com.squareup.okhttp.Request.Builder geocodeRequestBuilder = new com.squareup.okhttp.Request.Builder();
            // The "geocoding_server" setting points the lookup at another server, such as a local one.
            geocodeRequestBuilder.url(prefs2.getString("geocoding_server", "https://maps.googleapis.com") +
                    "/maps/api/geocode/json?" +
                    "components=postal_code:" + zipCode + "|country:" + countryCode +
                    "&key=YOUR_API_KEY");
            com.squareup.okhttp.Request geocodeRequest = geocodeRequestBuilder.build();
            try {
                // Blocking call, which is allowed here because doInBackground runs off the UI
                // thread.
                Response geocodeResponse = httpClient.newCall(geocodeRequest).execute();
                String geocodeResult = geocodeResponse.body().string();
                JSONArray results = new JSONObject(geocodeResult).getJSONArray("results");
                // Only a single result is accepted; zero or several results, an unexpected body or
                // any exception lead to null.
                if (results.length() == 1) {
                    JSONObject locations = results.getJSONObject(0).getJSONObject("geometry").getJSONObject("viewport");
                    JSONObject northeast = locations.getJSONObject("northeast");
                    JSONObject southwest = locations.getJSONObject("southwest");

                    String address = results.getJSONObject(0).getString("formatted_address");
                    Double nLat = northeast.getDouble("lat");
                    Double nLong = northeast.getDouble("lng");
                    Double sLat = southwest.getDouble("lat");
                    Double sLong = southwest.getDouble("lng");
                    newEndpoints.label = address;
                    newEndpoints.start = new LatLng(nLat, nLong);
                    newEndpoints.end = new LatLng(sLat, sLong);
                    return newEndpoints;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
