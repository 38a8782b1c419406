/*
 * Lets the user frame a rectangle on a map, sizes it in tiles and bytes against a daily limit and
 * an area limit, and downloads the tiles of that rectangle into a per-type folder under the app's
 * files directory. onCreate reads the locale, the preferences and an optional saved area from the
 * intent. onMapReady then installs a local tile overlay and either re-downloads that saved area or
 * follows camera moves to keep tileCount and the labels of updateDownloadState current. A new
 * download runs from the name dialog through startDownload2 to TileDownloadTask, which counts
 * tiles already on disk and queues the rest. onDownloadFinished records the size once the static
 * completedTiles reaches tileCount. mapType, tileDirectory and tileSizeEstimate are set together,
 * and they decide which folder is written and which saved areas are drawn.
 */
package com.zenvera.gspathfinder.activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zenvera.gspathfinder.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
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
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.SphericalUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import common.BaseActivity;
import common.DownloadCancelListener;
import common.ProgressShowListener;
import common.ProgressUpdateRunnable;
import common.StartDownloadRunnable;
import common.TileErrorListener;
import common.TileResponseListener;
import common.ZipCodeAlertListener;
import common.ZipCodeCancelListener;
import common.ZipDialogShowListener;

import database.DbHelper;

import helper.AppSettings;
import helper.GeocoderHelper;
import helper.ProximitySensorHelper;
import helper.RequestQueueHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import model.AreaSearchResult;
import model.DownloadParams;
import model.MapArea;

import network.TileImageRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import staticmaps.StaticMapsClient;

import ui.CustomDialogBuilder;

import util.LocalTileProvider;
import util.Utils;

public class CropMapActivityV2
        extends BaseActivity
        implements View.OnClickListener, OnMapReadyCallback {
    private static final String TAG = "CropMapActivityV2";
    /**
     * Tiles finished in the current download. It is static and shared with the worker thread of
     * TileDownloadTask, which increments it while holding the CropMapActivityV2 class lock. It is
     * reset to 0 before each download, and the increment that makes it equal tileCount calls
     * onDownloadFinished.
     */
    public static int completedTiles;
    /**
     * Button listeners of the name dialog built in onClick; one instance of each is made per
     * activity and reused every time the dialog is rebuilt.
     */
    public final CancelDialogListener cancelListener = new CancelDialogListener();
    public final SaveNameDialogListener saveListener = new SaveNameDialogListener();
    /**
     * Provider whose tile folder is moved by setTileDirectory; it is created in onMapReady, so
     * setMapType cannot run before the map is ready.
     */
    public LocalTileProvider tileProvider;
    /**
     * Overlay drawn from tileProvider. setMapType replaces it, so onMapReady has to add it before
     * calling setMapType for a saved area.
     */
    public TileOverlay tileOverlay;
    public Toolbar toolbar;
    /**
     * Used to check whether the map selector animation is running.
     */
    public boolean selectorAnimating = false;
    /**
     * True while the selector panel is slid up into view; it flips before the animation starts,
     * not when it ends.
     */
    public boolean selectorShown = false;
    /**
     * Shapes drawn by refreshDownloadedAreas, kept so that the next refresh can take them off the
     * map before redrawing.
     */
    public final ArrayList<Polygon> areaPolygons = new ArrayList<>();
    public final ArrayList<Marker> areaMarkers = new ArrayList<>();
    public TextView scaleText;
    public TextView storageText;
    public TextView sizeText;
    public TextView titleLabel;
    public LinearLayout tileCountLayout;
    public Button downloadButton;
    public Button zipCodeButton = null;
    public FrameLayout rangeFrame;
    public ConstraintLayout mapSelectorPanel;
    /**
     * Stays 0 until the first window focus, so onWindowFocusChanged uses it to run its panel setup
     * only once.
     */
    public int mapWidth;
    public SharedPreferences spPref;
    public GoogleMap googleMap;
    public String tileDirectory;
    /**
     * Map type code set by setMapType: 3 for the outdoors button, 5 for normal, 6 for satellite
     * and 7 for terrain. The same code filters the saved areas that are drawn.
     */
    public int mapType;
    /**
     * Value of mapType before the latest setMapType call, compared against so that picking the
     * current type again does nothing.
     */
    public int previousMapType;
    /**
     * Estimated bytes per tile for the selected type, multiplied by tileCount for the size label.
     * For example, 51200 for type 6 and 200 tiles gives 10,240,000 bytes.
     */
    public int tileSizeEstimate;
    public DbHelper db;
    public AppSettings appSettings;
    /**
     * Checked before each tile in TileDownloadTask; once it is true, the remaining tiles of the
     * loop are skipped without being fetched.
     */
    public boolean cancelled = false;
    public ProgressDialog pd;
    /**
     * Number of tiles in the area being sized or downloaded. It is the progress maximum of
     * startDownload2 and the target of completedTiles.
     */
    public int tileCount = 0;
    /**
     * Sum of the sizes of tile files found on disk during the download. It is added to on the
     * worker thread and cast to int when stored.
     */
    public long downloadedBytes = 0L;
    public ProximitySensorHelper proximityHelper = null;
    /**
     * Country of the current locale. "US" and "CA" get the zip code dialog, and "DE", "ES", "FR"
     * and "IT" get the search screen.
     */
    public String countryCode = "";
    /**
     * Stays -1 unless a saved area is being downloaded again, when it takes that area's idx.
     */
    public int savedAreaIndex = -1;
    /**
     * Non-null only when the intent carried an "idx" extra; it switches onMapReady into
     * re-download mode and stops refreshDownloadedAreas from drawing.
     */
    public MapArea savedArea = null;
    public ImageView[] mapTypeButtons;
    public View mapContainer;
    /**
     * Target of the camera after its latest change; it stays null until the first camera change
     * and supplies the coordinates that onClick geocodes.
     */
    public LatLng mapCenter;
    /**
     * Blocks a second download click while the name dialog or the network alert is open; the
     * dialog listeners and showNetworkError clear it.
     */
    public boolean downloadBusy = false;
    public AlertDialog dialog;
    public CustomDialogBuilder alertBuilder;

    /**
     * Picks the six-character prompt for Canada and the five-digit prompt for every other country.
     */
    public static void showZipCodeAlert(CropMapActivityV2 activity) {
        Utils.showAlert(activity, activity.countryCode.equals("CA") ? R.string.please_insert_6_zip_code
                : R.string.please_insert_5_zip_code, new ZipCodeAlertListener());
    }

    /**
     * Opens the download progress dialog for an area already chosen; tileCount has to be set
     * beforehand, because it becomes the dialog maximum.
     */
    public static void startDownload2(final CropMapActivityV2 activity, final String title, final double regdate,
                                      final double sLatitude, final double sLongitude, final double eLatitude, final double eLongitude, final int startZoomLevel,
                                      final int gmtOffset) {
        Log.d(TAG, "startDownload() called with: title = [" + title + "], regdate = [" + regdate + "], sLatitude = ["
                + sLatitude + "], sLongitude = [" + sLongitude + "], eLatitude = [" + eLatitude + "], eLongitude = ["
                + eLongitude + "], startZoomLevel = [" + startZoomLevel + "], gmtOffset = [" + gmtOffset + "]");
        // Both callers, SaveNameDialogListener and the saved-area runnable in onMapReady, compute
        // tileCount before they get here.
        activity.pd = new ProgressDialog(activity, android.R.style.Theme_Holo_Light_Dialog);
        activity.pd.setMax(activity.tileCount);
        activity.pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        activity.pd.setProgressDrawable(ContextCompat.getDrawable(activity, R.drawable.progress_map_down));
        activity.pd.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel),
                new DownloadCancelListener(activity));
        // Together with setCancelable(false), this leaves the Cancel button as the only way to
        // close the dialog.
        activity.pd.setCanceledOnTouchOutside(false);
        activity.pd.setCancelable(false);
        final View titleView = View.inflate(activity, R.layout.dialog_title, null);
        ((TextView) titleView.findViewById(R.id.title)).setText(R.string.down_map_title);
        activity.pd.setCustomTitle(titleView);
        activity.pd.setOnShowListener(new ProgressShowListener(activity));
        activity.pd.show();
        // Start the download a second after the progress dialog is shown.
        new Handler().postDelayed(new StartDownloadRunnable(activity, title, regdate, sLatitude, sLongitude,
                eLatitude, eLongitude, startZoomLevel, gmtOffset), 1000);
    }

    /**
     * Stores the size of the finished download in its database row and adds it to the daily usage
     * counter. It can run on the worker thread, so the UI work is posted.
     */
    public final void onDownloadFinished() {
        // A saved area updates its own row. A new area uses the row with the largest idx in
        // MAPDOWN_LIST, so this relies on the new area's row having the largest idx.
        if (savedArea != null) {
            db.updateDownloadSize((int) downloadedBytes, savedArea.idx);
        } else {
            int idx = 0;
            Cursor c2 = db.database.rawQuery("select max(idx) from MAPDOWN_LIST", null);
            c2.moveToFirst();
            idx = c2.getInt(0);
            c2.close();
            db.updateDownloadSize((int) downloadedBytes, idx);
        }
        // Downloaded size in megabytes, rounded up.
        int dataUsage = (int) (Math.ceil((int) downloadedBytes / 1024.0 / 1024.0));
        // The counter under "map_download_data" is in whole megabytes. For example, 3,500,000
        // bytes is about 3.34 MB, which is rounded up to 4. onCreate blocks further downloads on
        // the same day once it reaches 2000.
        SharedPreferences.Editor editor = spPref.edit();
        int sensor_dataUsage = spPref.getInt("map_download_data", 0);
        editor.putInt("map_download_data", sensor_dataUsage + dataUsage);
        // commit writes synchronously, so the new total is stored before the completion dialog
        // appears.
        editor.commit();
        // The caller may be TileDownloadTask on its background thread, and dialogs must be touched
        // on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.dismiss();
                try {
                    Utils.showMessageDialog(CropMapActivityV2.this, R.string.down_complete_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Confirming the message leaves the screen through onBackPressed,
                            // which also handles the broadcast or the finishing of the parent
                            // screen.
                            onBackPressed();
                        }
                    }, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Redraws every saved area of the current mapType as a filled rectangle with a centred title
     * marker. The old shapes are removed first, and nothing happens while a saved area is being
     * re-downloaded.
     */
    public final void refreshDownloadedAreas() {
        if (savedArea == null) {
            for (Polygon polygon : areaPolygons) {
                polygon.b();
                polygon.a();
            }
            // Clearing the lists after the removal loops keeps them in step with what is on the
            // map, so shapes never pile up across refreshes.
            areaPolygons.clear();
            for (Marker marker : areaMarkers) {
                marker.l(false);
                marker.f();
            }
            areaMarkers.clear();
            // The query is filtered by mapType, so changing the type in setMapType changes which
            // areas appear here.
            Cursor cursor = db.getDownloadedAreas(mapType);
            while (cursor.moveToNext()) {
                int idx = cursor.getInt(cursor.getColumnIndex("idx"));
                if (savedArea != null && idx == savedArea.idx) {
                    continue;
                }
                // The rows store a start corner (sLatitude, sLongitude) and an end corner
                // (eLatitude, eLongitude). The polygon walks start-start, start-end, end-end,
                // end-start, which closes the rectangle.
                Double sLatitude = cursor.getDouble(cursor.getColumnIndex("sLatitude"));
                Double sLongitude = cursor.getDouble(cursor.getColumnIndex("sLongitude"));
                Double eLatitude = cursor.getDouble(cursor.getColumnIndex("eLatitude"));
                Double eLongitude = cursor.getDouble(cursor.getColumnIndex("eLongitude"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                PolygonOptions rectOptions = new PolygonOptions();
                rectOptions.q = ContextCompat.getColor(this, R.color.blue);
                rectOptions.r = ContextCompat.getColor(this, R.color.geofence_right_fill);
                // Add corners to the rectangular polygon.
                LatLng latLng_NW = new LatLng(sLatitude, sLongitude);
                LatLng latLng_NE = new LatLng(sLatitude, eLongitude);
                LatLng latLng_SE = new LatLng(eLatitude, eLongitude);
                LatLng latLng_SW = new LatLng(eLatitude, sLongitude);
                rectOptions.add(latLng_NW);
                rectOptions.add(latLng_NE);
                rectOptions.add(latLng_SE);
                rectOptions.add(latLng_SW);
                // Bounds of the area, used to place the title marker at its center.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(latLng_NW);
                builder.include(latLng_NE);
                builder.include(latLng_SE);
                builder.include(latLng_SW);
                // Without a map, the cursor is still read to the end and closed, but nothing is
                // drawn.
                if (googleMap != null) {
                    LatLngBounds rect = builder.a();
                    // Draw rectangles on the map.
                    Polygon polygon = googleMap.addPolygon(rectOptions);
                    areaPolygons.add(polygon);
                    // Title marker in the middle of the area.
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.offline_map_download_title, null);
                    TextView textView = (TextView) view.findViewById(R.id.tv_title);
                    // Type 6 is the code setMapType gives the satellite button; its title text is
                    // switched to white.
                    if (mapType == 6) {
                        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
                    }
                    textView.setText(getResources().getString(R.string.downloaded_area) + title);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(rect.v0());
                    // The marker icon is a bitmap drawn from the inflated title view, so the text
                    // appears on the map as an image.
                    markerOptions.q = BitmapDescriptorFactory.fromBitmap(Utils.createBitmapFromView(this, view));
                    markerOptions.r = 0.5F;
                    markerOptions.s = 0.5F;
                    Marker marker = googleMap.addMarker(markerOptions);
                    areaMarkers.add(marker);
                }
            }
            // Closed after the loop whether or not any rows were drawn.
            cursor.close();
        }
    }

    /**
     * Turns an area value into a label. With unitType 1 it is scaled by 0.00024710538 into acres,
     * and otherwise it is shown as whole units or divided by one million.
     */
    public final String formatArea(double area) {
        if (appSettings.unitType == 1) {
            // acres
            area *= 0.00024710538;
            // For example, 5,000,000 scales to about 1235.5, and since that is at least 1000 it is
            // shown as a whole number of acres. 2,000,000 scales to about 494.2 and gets one
            // decimal.
            if (area >= 1000) {
                return Utils.formatNumber((int) area) + " ac";
            } else {
                return String.format("%.1f", area) + " ac";
            }
        } else {
            // Above one million the value gets one decimal after dividing by a million, so
            // 3,400,000 gives 3.4. From 100,000 it gets two decimals, so 500,000 gives 0.50. Below
            // 100,000 the whole number is shown with grouping, so 50,000 gives "50,000".
            if (area >= 1000000) {
                return String.format("%,.1f", area / 1000000) + " \u33a2";
            } else if (area >= 100000) {
                return String.format("%,.2f", area / 1000000) + " \u33a2";
            } else {
                return String.format("%,d", (int) area) + " \u33a1";
            }
        }
    }

    /**
     * Updates the size, storage and area labels and whether the visible area may be downloaded.
     */
    public final void updateDownloadState() {
        // The long cast keeps the product from overflowing int. For example, 51200 × 50,000 tiles
        // is 2,560,000,000, which is above Integer.MAX_VALUE.
        String sz = Utils.formatFileSize((long) tileSizeEstimate * tileCount);
        sizeText.setText(sz);
        // Free space is the free block count times the block size of the external storage
        // directory.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long freeBlocks = statFs.getFreeBlocksLong();
        long blockSize = statFs.getBlockSizeLong();
        String tiles = Utils.formatFileSize(blockSize * freeBlocks);
        storageText.setText(tiles);
        LatLngBounds latLngBounds = googleMap.h().b().latLngBounds;
        // The four points are, by their coordinates, north-west, north-east, south-east and
        // south-west of the visible bounds; the order matches the polygon order used in
        // refreshDownloadedAreas.
        LatLng northEast = new LatLng(latLngBounds.northeast.latitude, latLngBounds.southwest.longitude);
        LatLng southEast = new LatLng(latLngBounds.northeast.latitude, latLngBounds.northeast.longitude);
        LatLng southWest = new LatLng(latLngBounds.southwest.latitude, latLngBounds.northeast.longitude);
        LatLng northWest = new LatLng(latLngBounds.southwest.latitude, latLngBounds.southwest.longitude);
        // Array of 4 points in LatLng
        List<LatLng> latLngs = Arrays.asList(northEast, southEast, southWest, northWest);
        double computeArea = SphericalUtil.a(latLngs);
        Log.d(TAG, "setDownloadState() called with: computeArea = [" + computeArea + "], scaleBarLengthText = ["
                + formatArea(computeArea) + "]");
        // The same value is later compared with the limits below, so the label and the enabled
        // state always come from one number.
        scaleText.setText(formatArea(computeArea));
        tileCountLayout.setVisibility(View.GONE);
        // The daily limit set in onCreate wins over the area check and keeps the button disabled
        // for any area.
        if (BaseApplication.instance.downloadLimitReached) {
            setDownloadEnabled(false);
            titleLabel.setText(R.string.offline_policy_pop);
        } else if (appSettings.unitType == 1) {
            // With acres, a visible area scaling above 6000 disables the button. For example,
            // 30,000,000 scales to about 7413, which is disabled.
            if (computeArea * 0.00024710538 > 6000) {
                setDownloadEnabled(false);
            } else {
                setDownloadEnabled(true);
            }
            titleLabel.setText(String.format(getResources().getString(R.string.map_select_caption), "6000ac"));
        } else {
            // In the other unit, the limit is 25,000,000 before conversion. For example,
            // 30,000,000 disables the button and 20,000,000 enables it.
            if (computeArea > 25000000) {
                setDownloadEnabled(false);
            } else {
                setDownloadEnabled(true);
            }
            titleLabel.setText(String.format(getResources().getString(R.string.map_select_caption), "25km\u00b2"));
        }
    }

    /**
     * Enables or disables the download button and the range frame.
     */
    public final void setDownloadEnabled(boolean enabled) {
        // The button's enabled state is what onMapReady reads to decide whether a saved area is
        // downloaded again, so it must be set through here.
        if (enabled) {
            rangeFrame.setBackgroundResource(R.drawable.border);
            downloadButton.setAlpha(1f);
            downloadButton.setBackgroundResource(R.drawable.selector_download);
            downloadButton.setEnabled(true);
        } else {
            rangeFrame.setBackgroundResource(R.drawable.border_not);
            downloadButton.setAlpha(0.5f);
            downloadButton.setBackgroundResource(R.drawable.map_download_off);
            downloadButton.setEnabled(false);
        }
    }

    /**
     * Maps a selector button id to a type code, tile folder and size estimate, then rebuilds the
     * overlay and redraws. An unknown id leaves the type unchanged and returns early.
     */
    public final void setMapType(int id) {
        previousMapType = mapType;
        if (id == R.id.btn_map_normal_outdoors) {
            mapType = 3;
            // Set the folder to be stored.
            tileDirectory = getFilesDir() + "/map/outdoors/";
            tileSizeEstimate = 7680;
        } else if (id == R.id.btn_map_normal) {
            mapType = 5;
            tileDirectory = getFilesDir() + "/map/gs_normal/";
            tileSizeEstimate = 10240;
        } else if (id == R.id.btn_map_satellite) {
            mapType = 6;
            tileDirectory = getFilesDir() + "/map/gs_salellite/";
            tileSizeEstimate = 51200;
        } else if (id == R.id.btn_map_terrain) {
            mapType = 7;
            tileDirectory = getFilesDir() + "/map/gs_terrin/";
            tileSizeEstimate = 5120;
        }
        // Nothing to do when the map type did not change.
        if (mapType == previousMapType) {
            return;
        }
        // Publishes the chosen type on the application object for other screens.
        BaseApplication.instance.selectedMapType = mapType;
        if (mapType != 3) {
            try {
                new StaticMapsClient(getString(R.string.static_maps_key));
            } catch (Exception e6) {
                e6.printStackTrace();
                Log.e("test", "Exception: " + e6.getMessage());
            }
        }
        tileOverlay.a();
        tileOverlay.b();
        // The provider is pointed at the new folder before the new overlay is added with it, so
        // the new overlay serves tiles from the selected type's folder.
        tileProvider.setTileDirectory(tileDirectory);
        TileOverlayOptions overlayOptions = new TileOverlayOptions();
        overlayOptions.tileProvider(tileProvider);
        overlayOptions.r = false;
        tileOverlay = googleMap.addTileOverlay(overlayOptions);
        // The order matters: the labels are updated first, then the areas are redrawn for the new
        // mapType filter, and then the panel is closed. hideMapSelector ignores the call if the
        // panel is already hidden.
        updateDownloadState();
        refreshDownloadedAreas();
        hideMapSelector(null);
    }

    /**
     * Frames the found area with 30 dp padding around it; the call is ignored until onMapReady has
     * set googleMap.
     */
    public final void moveCameraToArea(AreaSearchResult searchAreaInfo) {
        if (googleMap != null) {
            LatLngBounds latLngBounds;
            // Fit the camera to the north-east and south-west corners of the found area.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(searchAreaInfo.northeast);
            builder.include(searchAreaInfo.southwest);
            latLngBounds = builder.a();
            int padding = Utils.dpToPx(this, 30);
            googleMap.j(CameraUpdateFactory.newLatLngBounds(latLngBounds, padding));
        }
    }

    /**
     * Shows the network alert. Confirming or cancelling it clears downloadBusy, so the download
     * button works again after a failed attempt.
     */
    public final void showNetworkError() {
        Utils.showAlertWithListeners(CropMapActivityV2.this, R.string.alert, R.string.dialog_network_check, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                downloadBusy = false;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                downloadBusy = false;
            }
        });
    }

    /**
     * Number of tiles needed for the visible area.
     */
    public final int calculateTileCount() {
        // Upper-right corner of the visible region.
        LatLng tplg = googleMap.h().b().latLngBounds.northeast;
        // Lower-left corner of the visible region.
        LatLng bmlg = googleMap.h().b().latLngBounds.southwest;
        // Always counts zoom levels 1 to 18, whatever the camera zoom is. SaveNameDialogListener
        // recounts up to the current zoom before a download starts.
        return countTiles(bmlg.latitude, bmlg.longitude, tplg.latitude, tplg.longitude);
    }

    /**
     * Four-argument form that counts zoom levels 1 to 18.
     */
    public final int countTiles(double southLatitude, double westLongitude, double northLatitude, double eastLongitude) {
        return countTiles(southLatitude, westLongitude, northLatitude, eastLongitude, 18);
    }

    /**
     * Adds, for each zoom level from 1 to maxZoom, the number of tiles whose x and y ranges cover
     * the rectangle. Every level adds at least one tile, so even a tiny area counts maxZoom tiles.
     */
    private int countTiles(double southLatitude, double westLongitude, double northLatitude, double eastLongitude, int maxZoom) {
        long count = 0;
        // Sum of the slippy-map tile ranges covering the area at zoom levels 1 to maxZoom
        for (int zoom = 1; zoom <= maxZoom; zoom++) {
            double zoomScale = Math.pow(2, zoom);
            // x comes from longitude on a linear scale of 2^zoom columns. y comes from latitude
            // through the Mercator formula, so the northern edge gives the smaller y and the
            // southern edge the larger one.
            int minTileX = (int) Math.floor((westLongitude + 180) / 360 * zoomScale);
            double tanNorth = Math.tan(Math.toRadians(northLatitude));
            int minTileY = (int) Math.floor((1 - (Math.log(1.0 / Math.cos(Math.toRadians(northLatitude)) + tanNorth) / Math.PI)) / 2 * zoomScale);
            int maxTileX = (int) Math.floor((eastLongitude + 180) / 360 * zoomScale);
            double tanSouth = Math.tan(Math.toRadians(southLatitude));
            int maxTileY = (int) Math.floor((1 - (Math.log(1.0 / Math.cos(Math.toRadians(southLatitude)) + tanSouth) / Math.PI)) / 2 * zoomScale);
            // The ranges include both ends. For example, longitudes -1 to 1 and latitudes -1 to 1
            // at zoom 1 give x 0 to 1 and y 0 to 1, which adds 2 × 2 = 4 tiles.
            count += (maxTileY + 1L - minTileY) * (maxTileX + 1L - minTileX);
        }
        // The sum is kept in a long and then cast to int.
        return (int) count;
    }

    /**
     * Slides the map type selector out of view.
     */
    public void hideMapSelector(View v) {
        // Does nothing while an animation runs or when the panel is already hidden.
        if (selectorAnimating) {
            return;
        }
        if (!selectorShown) {
            return;
        }
        selectorShown = false;
        // Slides the panel down by its own height, back below the place that onWindowFocusChanged
        // gave it.
        mapSelectorPanel.animate().translationYBy(mapSelectorPanel.getHeight())
                .setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                selectorAnimating = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The button that opens the panel is shown again only after the slide ends.
                selectorAnimating = false;
                // Display the map selection button.
                findViewById(R.id.btn_show_map_selector).setVisibility(View.VISIBLE);
            }
        }).start();
    }

    /**
     * Map preparation is complete.
     */
    @Override
    public final void onMapReady(GoogleMap googleMap) {
        // Keeps the map for every later method, which all check it or run only after this
        // callback.
        this.googleMap = googleMap;
        googleMap.n(18.9f);
        googleMap.o();
        // Marker clicks are consumed, so the title markers of saved areas do nothing when tapped.
        googleMap.setOnMarkerClickListener(new ConsumeMarkerClickListener());
        // Adjust the map UI settings through its delegate.
        UiSettings uiSettings = googleMap.i();
        try {
            uiSettings.a.x2();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
        // When the map container holds a view with that id, the layout of its sibling is changed
        // to align with the parent's bottom, with margins of 30 pixels on the right and bottom.
        if (mapContainer != null && mapContainer.findViewById(Integer.parseInt("1")) != null) {
            // Layout parameters of the map's built-in control button.
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) ((View) mapContainer.findViewById(Integer.parseInt("1")).getParent())
                            .findViewById(Integer.parseInt("2")).getLayoutParams();
            // Move the button to the lower right corner
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            layoutParams.setMargins(0, 0, 30, 30);
        }
        // Re-download mode: the overlay is shown for the saved type, the saved rectangle is
        // framed, and its download starts on its own.
        if (savedArea != null) {
            try {
                // On any exception the provider is created once more with the same arguments.
                tileProvider = Utils.createTileProvider(this, true);
            } catch (Exception e5) {
                e5.printStackTrace();
                tileProvider = Utils.createTileProvider(this, true);
            }
            // own map cover
            TileOverlayOptions overlayOptions = new TileOverlayOptions();
            // The overlay has to exist before the switch, because setMapType replaces tileOverlay.
            overlayOptions.tileProvider(tileProvider);
            overlayOptions.r = false;
            tileOverlay = googleMap.addTileOverlay(overlayOptions);
            // Types 5, 6 and 7 go through setMapType. Any other code, including 3, keeps the
            // outdoors folder set in onCreate.
            switch (savedArea.mapType) {
                case 5:
                    setMapType(R.id.btn_map_normal);
                    break;
                case 6:
                    setMapType(R.id.btn_map_satellite);
                    break;
                case 7:
                    setMapType(R.id.btn_map_terrain);
                    break;
                default:
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                    tileProvider.setTileDirectory(tileDirectory);
                    break;
            }
            // The frame marks the viewport, and here the area comes from the saved record instead,
            // so the frame is hidden.
            rangeFrame.setVisibility(View.INVISIBLE);
            // With the map prepared, show the saved area and download it again.
            mapContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The 500 ms delay puts the framing and download start on a later run of the
                    // UI thread than this callback.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(new LatLng(savedArea.sLatitude, savedArea.sLongitude));
                    builder.include(new LatLng(savedArea.eLatitude, savedArea.eLongitude));
                    LatLngBounds bounds = builder.a();
                    int padding = Utils.dpToPx(CropMapActivityV2.this, 10);
                    googleMap.j(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                    PolygonOptions rectOptions = new PolygonOptions();
                    rectOptions.q = ContextCompat.getColor(CropMapActivityV2.this, R.color.geofence_right);
                    rectOptions.r = ContextCompat.getColor(CropMapActivityV2.this, R.color.geofence_right_fill);
                    // Add corners to the rectangular polygon.
                    rectOptions.add(new LatLng(savedArea.sLatitude, savedArea.sLongitude));
                    rectOptions.add(new LatLng(savedArea.sLatitude, savedArea.eLongitude));
                    rectOptions.add(new LatLng(savedArea.eLatitude, savedArea.eLongitude));
                    rectOptions.add(new LatLng(savedArea.eLatitude, savedArea.sLongitude));
                    googleMap.addPolygon(rectOptions);
                    // The counter is reset and tileCount counts only up to the saved zoom, so the
                    // progress target matches the tiles that this download covers.
                    completedTiles = 0;
                    tileCount = countTiles(savedArea.sLatitude, savedArea.sLongitude, savedArea.eLatitude, savedArea.eLongitude, savedArea.zoom);
                    updateDownloadState();
                    refreshDownloadedAreas();
                    savedAreaIndex = savedArea.idx;
                    // updateDownloadState has just decided the enabled state from the area limits.
                    // onCreate cleared the daily limit for this path, so only the area size can
                    // stop the download here.
                    if (downloadButton.isEnabled()) {
                        // The registration time is in seconds. The offset is the raw time-zone
                        // offset in seconds, for example 32,400 for UTC+9.
                        CropMapActivityV2.startDownload2(CropMapActivityV2.this, savedArea.title, System.currentTimeMillis() / 1000L, savedArea.sLatitude
                                , savedArea.sLongitude, savedArea.eLatitude, savedArea.eLongitude, savedArea.zoom, TimeZone.getDefault().getRawOffset() / 1000);
                    }
                }
            }, 500);
        } else {
            // Free selection: the camera starts at the current location, and every camera move
            // recomputes the tile count and labels.
            googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            // Jump to the current position.
            try {
                // Any exception, for example one caused by a missing current location, falls back
                // to latitude 0, longitude 0 at zoom 17.
                googleMap.j(CameraUpdateFactory.newLatLngZoom(MainActivity2.currentLocation.latLng, 17f));
            } catch (Exception e4) {
                e4.printStackTrace();
                googleMap.j(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 17f));
            }
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition pos) {
                    // Recounts before updateDownloadState, because the size label multiplies
                    // tileSizeEstimate by tileCount.
                    tileCount = calculateTileCount();
                    updateDownloadState();
                    LatLngBounds latLngBounds = googleMap.h().b().latLngBounds;
                    LatLng tplg = googleMap.h().b().latLngBounds.northeast;
                    LatLng bmlg = googleMap.h().b().latLngBounds.southwest;
                    // Above zoom 18.9 the size label is hidden, this listener is registered again,
                    // and a further camera update built from 18 is applied.
                    if (pos.zoom > 18.9) {
                        sizeText.setVisibility(View.GONE);
                        googleMap.setOnCameraChangeListener(this);
                        googleMap.e(CameraUpdateFactory.e(18f));
                    } else {
                        sizeText.setVisibility(View.VISIBLE);
                    }
                    // The stored target is what onClick geocodes into the suggested area name.
                    mapCenter = pos.target;
                }
            });
            try {
                tileProvider = Utils.createTileProvider(this, true);
            } catch (Exception e3) {
                e3.printStackTrace();
                tileProvider = Utils.createTileProvider(this, true);
            }
            tileProvider.setTileDirectory(tileDirectory);
            TileOverlayOptions overlayOptions = new TileOverlayOptions();
            overlayOptions.tileProvider(tileProvider);
            overlayOptions.r = false;
            tileOverlay = googleMap.addTileOverlay(overlayOptions);
            // The areas are drawn on a later run of the UI thread, after this callback has
            // returned.
            mapContainer.post(new Runnable() {
                @Override
                public void run() {
                    refreshDownloadedAreas();
                }
            });
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 999, the search screen opened from onCreate, is handled; the result is
        // ignored unless it is OK and has data.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 999:
                if (resultCode == RESULT_OK && data != null) {
                    AreaSearchResult info = new AreaSearchResult();
                    info.address = data.getStringExtra("address");
                    // The northeast point is built from the "east" and "north" extras, and the
                    // southwest point from "west" and "south", each defaulting to 0.
                    info.northeast = new LatLng(data.getDoubleExtra("east", 0), data.getDoubleExtra("north", 0));
                    info.southwest = new LatLng(data.getDoubleExtra("west", 0), data.getDoubleExtra("south", 0));
                    moveCameraToArea(info);
                }
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        // With the "Cat_Phone" preference set, the parent screen is finished as well and no
        // broadcast is sent.
        if (spPref.getBoolean("Cat_Phone", false)) {
            super.onBackPressed();
            if (OfflineMapsActivity.instance != null) {
                OfflineMapsActivity.instance.finish();
            }
            return;
        } else {
            // The broadcast is limited to this app's package, telling listeners to reload the map
            // list before the activity closes.
            Intent intent2 = new Intent("com.zenvera.btle.action.INVALIDATE_MAPLIST");
            intent2.setPackage(getPackageName());
            sendBroadcast(intent2);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View paramView) {
        // The busy flag is set before the network check, so only showNetworkError or the dialog
        // listeners can clear it.
        if (paramView.getId() == R.id.bt_download && !downloadBusy) {
            downloadBusy = true;
            if (Utils.isNetworkAvailable(this)) {
                // Suggest the address of the map center as the area name.
                Locale locale;
                if (Build.VERSION.SDK_INT >= 24) {
                    locale = getResources().getConfiguration().getLocales().get(0);
                } else {
                    locale = getResources().getConfiguration().locale;
                }
                // The address of mapCenter is suggested as the area name, in the language of the
                // current locale.
                String address = GeocoderHelper.getAddress(
                        this, locale, mapCenter.latitude, mapCenter.longitude);
                ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
                alertBuilder = new CustomDialogBuilder(context);
                alertBuilder.setContentLayout(R.layout.dialog_down_edit_content);
                alertBuilder.titleView.setText(R.string.down_map_name_title);
                alertBuilder.inputText.setText(address);
                dialog = alertBuilder.setNegativeButton(R.string.cancel, cancelListener)
                        .setPositiveButton(R.string.dialog_save, saveListener)
                        .setCancelable(false).create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialogInterface) {
                        // The system title divider is looked up by name and recoloured when the
                        // dialog is shown.
                        int dividerId = dialog.getContext().getResources()
                                .getIdentifier("titleDivider", "id", "android");
                        dialog.findViewById(dividerId)
                                .setBackgroundColor(ContextCompat.getColor(CropMapActivityV2.this, R.color.marker_text));
                        // Button
                        final Button cancelButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
                        final Button saveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                        cancelButton.setTextColor(ContextCompat.getColor(CropMapActivityV2.this, R.color.marker_text));
                        cancelButton.setBackgroundColor(Color.WHITE);
                        saveButton.setTextColor(ContextCompat.getColor(CropMapActivityV2.this, R.color.marker_text));
                        saveButton.setBackgroundColor(Color.WHITE);
                    }
                });
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                dialog.show();
                // After the dialog opens, the count and size label are refreshed for the current
                // view. SaveNameDialogListener recounts up to the current zoom on save.
                completedTiles = 0;
                tileCount = calculateTileCount();
                String sz = Utils.formatFileSize((long) tileSizeEstimate * tileCount);
                sizeText.setText(sz);
            } else {
                showNetworkError();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Reads the locale, settings, database, proximity helper and preferences, builds the
        // toolbar and panels, and sets the outdoors defaults. It then either loads a saved area
        // from the intent or checks the daily download limit.
        super.onCreate(savedInstanceState);
        // Slide transition for this screen opening.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        AppSettings.currentActivityName = getClass().getSimpleName();
        setContentView(R.layout.layout_crop_map);
        Locale locale;
        if (Build.VERSION.SDK_INT >= 24) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        // The country is read here and decides below which search button, if any, the toolbar
        // shows.
        countryCode = locale.getCountry();
        appSettings = AppSettings.getInstance(this);
        db = DbHelper.getInstance(this);
        // The helper is enabled or disabled in onResume and onPause according to a preference.
        proximityHelper = ProximitySensorHelper.create(this, getWindow());
        spPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Handling action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar1);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_bg));
        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        textView.setText(R.string.map_selection);
        textView.setTextColor(ContextCompat.getColor(this, R.color.marker_text));
        ImageButton button = (ImageButton) toolbar.findViewById(R.id.btn_back);
        button.setVisibility(View.VISIBLE);
        button.setImageResource(R.drawable.back_btn);
        // The toolbar back button sends the same map-list broadcast as onBackPressed and then
        // finishes, without the "Cat_Phone" branch.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent2 = new Intent("com.zenvera.btle.action.INVALIDATE_MAPLIST");
                intent2.setPackage(getPackageName());
                sendBroadcast(intent2);
                finish();
            }
        });
        //Search button handling
        if (countryCode.equals("US") || countryCode.equals("CA")) {
            // In the US and Canada, the toolbar button opens a zip code dialog in place.
            zipCodeButton = (Button) toolbar.findViewById(R.id.btn_edit);
            zipCodeButton.setText(R.string.zip_code);
            zipCodeButton.setVisibility(View.VISIBLE);
            zipCodeButton.setBackground(null);
            zipCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isNetworkAvailable(CropMapActivityV2.this)) {
                        final View dialogView = getLayoutInflater()
                                .inflate(R.layout.dialog_edit_text, null);
                        final EditText editText = (EditText) dialogView.findViewById(R.id.edit_txt);
                        // Only US input is limited to numbers; Canadian input keeps the default
                        // input type.
                        if (countryCode.equals("US")) {
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                        // The title asks for six characters in Canada and five digits in the US.
                        int title = countryCode.equals("CA") ? R.string.insert_6_zip_code : R.string.insert_5_zip_code;
                        ContextThemeWrapper context = new ContextThemeWrapper(
                                CropMapActivityV2.this, android.R.style.Theme_Holo_Light_Dialog);
                        AlertDialog.Builder inputZipCodeDialogBuilder = new CustomDialogBuilder(context, title);
                        inputZipCodeDialogBuilder.setView(dialogView);
                        inputZipCodeDialogBuilder.setCancelable(false);
                        AlertDialog inputZipCodeDialog = inputZipCodeDialogBuilder.setPositiveButton(R.string.dialog_ok,
                                new ZipCodeConfirmListener(CropMapActivityV2.this, editText))
                                .setNegativeButton(R.string.cancel, new ZipCodeCancelListener(CropMapActivityV2.this))
                                .create();
                        inputZipCodeDialog.setOnShowListener(new ZipDialogShowListener(CropMapActivityV2.this, inputZipCodeDialog));
                        inputZipCodeDialog.show();
                        editText.requestFocus();
                    } else {
                        showNetworkError();
                    }
                }
            });
        } else if (countryCode.equals("DE") || countryCode.equals("ES") || countryCode.equals("FR")
                || countryCode.equals("IT")) {
            // In these four countries, the toolbar button opens SearchZipCodeActivity, whose
            // result comes back in onActivityResult under 999.
            zipCodeButton = (Button) toolbar.findViewById(R.id.btn_edit);
            zipCodeButton.setText(R.string.searching);
            zipCodeButton.setVisibility(View.VISIBLE);
            zipCodeButton.setBackground(null);
            zipCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isNetworkAvailable(CropMapActivityV2.this)) {
                        Intent searchIntent = new Intent(CropMapActivityV2.this, SearchZipCodeActivity.class);
                        searchIntent.putExtra("country", countryCode);
                        startActivityForResult(searchIntent, 999);
                    } else {
                        showNetworkError();
                    }
                }
            });
        }
        rangeFrame = (FrameLayout) findViewById(R.id.fr_range);
        scaleText = (TextView) findViewById(R.id.tv_scale);
        storageText = (TextView) findViewById(R.id.tv_storage);
        sizeText = (TextView) findViewById(R.id.tv_size);
        titleLabel = (TextView) findViewById(R.id.label_title);
        tileCountLayout = (LinearLayout) findViewById(R.id.layout_tile_count);
        TextView tv_count = (TextView) findViewById(R.id.tv_tile_count);
        downloadButton = (Button) findViewById(R.id.bt_download);
        downloadButton.setOnClickListener(this);
        // Map type selector.
        mapSelectorPanel = (ConstraintLayout) findViewById(R.id.map_selector);
        // The array order matches the buttons that setMapSelect clears, so all four are deselected
        // before the clicked one is selected.
        mapTypeButtons = new ImageView[4];
        mapTypeButtons[0] = (ImageView) findViewById(R.id.btn_map_normal_outdoors);
        mapTypeButtons[1] = (ImageView) findViewById(R.id.btn_map_normal);
        mapTypeButtons[2] = (ImageView) findViewById(R.id.btn_map_satellite);
        mapTypeButtons[3] = (ImageView) findViewById(R.id.btn_map_terrain);
        mapTypeButtons[0].setSelected(true);
        // The constant's value 3 matches the code that setMapType gives the outdoors button. So
        // the selected first button, its folder and its size estimate agree, and clicking outdoors
        // first is a no-op.
        mapType = GoogleMap.MAP_TYPE_TERRAIN;
        previousMapType = GoogleMap.MAP_TYPE_TERRAIN;
        BaseApplication.instance.selectedMapType = GoogleMap.MAP_TYPE_TERRAIN;
        // Set the folder to be stored.
        tileDirectory = getFilesDir() + "/map/outdoors/";
        tileSizeEstimate = 7680;
        // getMapAsync calls onMapReady later, so onMapReady can rely on the views found above.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().B(R.id.test_map);
        mapContainer = mapFragment.U;
        mapFragment.getMapAsync(this);
        // An area passed in the intent is downloaded again.
        Intent intent = getIntent();
        // An "idx" extra other than -1 means a saved area should be downloaded again. The other
        // extras give its type, corners, zoom, title and size.
        int addressid = intent.getIntExtra("idx", -1);
        if (addressid != -1) {
            int maptype = intent.getIntExtra("maptype", 0);
            Double sLatitude = intent.getDoubleExtra("sLat", 0);
            Double sLongitude = intent.getDoubleExtra("sLon", 0);
            Double eLatitude = intent.getDoubleExtra("eLat", 0);
            Double eLongitude = intent.getDoubleExtra("eLon", 0);
            int zoom = intent.getIntExtra("zoom", 0);
            String title = intent.getStringExtra("title");
            Long size = intent.getLongExtra("size", 0);
            savedArea = new MapArea(addressid, title, maptype, 0.0, size, zoom, sLatitude, sLongitude, eLatitude, eLongitude, 0);
            // The daily limit is cleared and the method returns, so a saved area skips the usage
            // check below.
            BaseApplication.instance.downloadLimitReached = false;
            return;
        }
        //Datausage Setting
        Long log_setTim = spPref.getLong("map_download_date", 0);
        int zip_dataUsage = spPref.getInt("map_download_zip", 0);
        int sensor_dataUsage = spPref.getInt("map_download_data", 0);
        // Compare today with the date of the stored usage counters.
        Calendar log_date = Calendar.getInstance();
        // Today's year, month and day are read before setTimeInMillis overwrites the calendar with
        // the stored date; the other order would compare the stored date with itself.
        int YEAR = log_date.get(Calendar.YEAR);
        int MONTH = log_date.get(Calendar.MONTH);
        int DATE = log_date.get(Calendar.DATE);
        log_date.setTimeInMillis(log_setTim);
        if (YEAR == log_date.get(Calendar.YEAR)
                && MONTH == log_date.get(Calendar.MONTH)
                && DATE == log_date.get(Calendar.DATE)) {
            // Check the count value for each day.
            if (zip_dataUsage >= 2 || sensor_dataUsage >= 2000) {
                // On the same day, two zip lookups or 2000 MB of tiles raise the policy dialog and
                // block downloading until the date changes.
                ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
                CustomDialogBuilder alertDialog = new CustomDialogBuilder(context);
                alertDialog.setNegativeButton(R.string.dialog_ok, null);
                alertDialog.setContentLayout(R.layout.dialog_alert_download);
                alertDialog.setTitleAndMessage(R.string.offline_policy, R.string.offline_policy_desc);
                final AlertDialog dialog = alertDialog.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialog1) {
                        dialog.findViewById(
                                dialog.getContext().getResources()
                                        .getIdentifier("titleDivider", "id", "android"))
                                .setBackgroundColor(ContextCompat.getColor(CropMapActivityV2.this, R.color.marker_text));
                        // Button
                        try {
                            final Button cancelButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
                            cancelButton.setTextColor(ContextCompat.getColor(CropMapActivityV2.this, R.color.marker_text));
                            cancelButton.setBackgroundColor(Color.WHITE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialog.show();
                // updateDownloadState reads this flag and keeps the download button disabled while
                // it is set.
                BaseApplication.instance.downloadLimitReached = true;
                titleLabel.setText(R.string.offline_policy_pop);
            }
        } else {
            // On a new day, or on first use when the stored date is 0, both counters are reset and
            // today becomes the stored date.
            SharedPreferences.Editor editor = spPref.edit();
            editor.putLong("map_download_date", System.currentTimeMillis());
            editor.putInt("map_download_zip", 0);
            editor.putInt("map_download_data", 0);
            editor.commit();
            BaseApplication.instance.downloadLimitReached = false;
        }
    }

    @Override
    public final void onDestroy() {
        // Dismissing open dialogs before the window goes away prevents a leaked window error.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (pd != null) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only with both the "Cat_Phone" and "ptt" preferences set, the latter defaulting to true.
        if (spPref.getBoolean("Cat_Phone", false) && spPref.getBoolean("ptt", true)) {
            // Key codes of the hardware PTT button
            if (keyCode == 288 || keyCode == 294) {
                // Closes this screen and its parent, then broadcasts the key press with action
                // true, limited to this app's package.
                super.onBackPressed();
                if (OfflineMapsActivity.instance != null) {
                    OfflineMapsActivity.instance.finish();
                }
                Log.i("XXX", "Long press PTT DOWN");
                Intent pttIntent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
                pttIntent.setPackage(getPackageName());
                pttIntent.putExtra("action", true);
                sendBroadcast(pttIntent);
            }
        }
        // The key is still passed to the default handling in every case.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onPause() {
        // Disabled on every pause, whatever the preference says.
        if (proximityHelper != null) {
            proximityHelper.disable();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Enabled only when the "proximitySensor" preference is true, and disabled otherwise.
        if (spPref.getBoolean("proximitySensor", false)) {
            if (proximityHelper != null) {
                proximityHelper.enable(0);
            }
        } else {
            if (proximityHelper != null) {
                proximityHelper.disable();
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged() called with: hasFocus = [" + hasFocus + "]");
        // Runs once, because the first focus change sets mapWidth from the map view's width.
        if (mapWidth == 0) {
            View dv = (FrameLayout) findViewById(R.id.test_map);
            mapWidth = dv.getWidth();
            dv.getHeight();
            // Start with the map selector moved below its place so it can slide in.
            mapSelectorPanel.setY(mapSelectorPanel.getY() + mapSelectorPanel.getHeight());
            // Made visible only after it has been moved below its place, so showMapSelector can
            // slide it up by its height.
            mapSelectorPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the map type of the clicked button.
     */
    public void setMapSelect(View v) {
        // Switches the type first, then marks the clicked button as the only selected one of the
        // four.
        setMapType(v.getId());
        for (int i = 0; i < mapTypeButtons.length; i++) {
            mapTypeButtons[i].setSelected(false);
        }
        v.setSelected(true);
    }

    /**
     * Display the Map Selection Panel
     */
    public void showMapSelector(View v) {
        // Does nothing while an animation runs or when the panel is already shown.
        Log.d(TAG, "showMapSelector() called with: isAni = [" + selectorAnimating + "], flagMapSelect = ["
                + selectorShown + "]");
        if (selectorAnimating) {
            return;
        }
        if (selectorShown) {
            return;
        }
        selectorShown = true;
        // Slides the panel up by its own height, undoing the offset from onWindowFocusChanged or
        // hideMapSelector.
        mapSelectorPanel.animate().translationYBy(-mapSelectorPanel.getHeight())
                .setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                selectorAnimating = true;
                // The open button is hidden as soon as the slide starts, and hideMapSelector shows
                // it again when its slide ends.
                findViewById(R.id.btn_show_map_selector).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                selectorAnimating = false;
            }
        }).start();
    }

    /**
     * Looks up a postal code for the current country with the Google Geocoding API and returns the
     * viewport of the match.
     */
    public final class GeocodeZipTask
            extends AsyncTask<String, Void, AreaSearchResult> {
        @Override
        public final AreaSearchResult doInBackground(String... params) {
            AreaSearchResult responseNodeItem = new AreaSearchResult();
            // The first parameter is the postal code; any further parameters are ignored.
            String zipCode = params[0];
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .e("https://maps.googleapis.com/maps/api/geocode/json?components=postal_code:" +
                            zipCode + "|country:" + countryCode + "&key=YOUR_API_KEY")
                    .a();
            try {
                // Parse the results into a JSONObject.
                String response = new Call(okHttpClient, request).a().g.g();
                JSONObject jsonObject = new JSONObject(response);
                JSONArray resultsArray = jsonObject.getJSONArray("results");
                // Only exactly one result gives a viewport; zero results, several results or any
                // exception return null.
                if (resultsArray.length() == 1) {
                    JSONObject geometryObject = resultsArray.getJSONObject(0).getJSONObject("geometry");
                    JSONObject viewport = geometryObject.getJSONObject("viewport");
                    JSONObject northEast = viewport.getJSONObject("northeast");
                    JSONObject southWest = viewport.getJSONObject("southwest");
                    String address = resultsArray.getJSONObject(0).getString("formatted_address");
                    Double eLatitude = northEast.getDouble("lat");
                    Double eLongitude = northEast.getDouble("lng");
                    Double sLatitude = southWest.getDouble("lat");
                    Double sLongitude = southWest.getDouble("lng");
                    responseNodeItem.address = address;
                    responseNodeItem.northeast = new LatLng(eLatitude, eLongitude);
                    responseNodeItem.southwest = new LatLng(sLatitude, sLongitude);
                    return responseNodeItem;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Walks the tile grid of an area from zoom 1 up to its zoom level on a background thread.
     * Tiles already on disk count as completed, and the missing ones are queued as image requests.
     */
    public final class TileDownloadTask
            extends AsyncTask<DownloadParams, Void, Void> {
        /**
         * These fields hold the bounds of the current zoom level and are overwritten on each pass
         * of the loop.
         */
        public int startZoom;
        public double sLatitude;
        public double eLatitude;
        public double sLongitude;
        public double eLongitude;
        public int zoomScale;
        public int minTileX;
        public int maxTileY;
        public int maxTileX;
        public int minTileY;

        @Override
        public final Void doInBackground(DownloadParams... params) {
            // Only the first parameter is used: start is the south-west corner and end the
            // north-east corner.
            DownloadParams dt = params[0];
            startZoom = dt.zoomLevel;
            sLatitude = dt.start.latitude;
            eLatitude = dt.end.latitude;
            sLongitude = dt.start.longitude;
            eLongitude = dt.end.longitude;
            // Uses the same formula as countTiles, so the tiles visited match the tileCount that
            // the progress dialog expects.
            for (int zoom = 1; zoom <= startZoom; zoom++) {
                // Slippy-map tile range of the area at this zoom level
                zoomScale = (int) Math.pow(2, zoom);
                minTileX = (int) Math.floor((sLongitude + 180) / 360 * zoomScale);
                double tanNorth = Math.tan(Math.toRadians(eLatitude));
                minTileY = (int) Math.floor((1 - (Math.log(1.0 / Math.cos(Math.toRadians(eLatitude)) + tanNorth) / Math.PI)) / 2 * zoomScale);
                maxTileX = (int) Math.floor((eLongitude + 180) / 360 * zoomScale);
                double tanSouth = Math.tan(Math.toRadians(sLatitude));
                maxTileY = (int) Math.floor((1 - (Math.log(1.0 / Math.cos(Math.toRadians(sLatitude)) + tanSouth) / Math.PI)) / 2 * zoomScale);
                for (int x = minTileX; x <= maxTileX; x++) {
                    // to create folder
                    File alldirs = new File(tileDirectory + zoom + "/" + x);
                    // Creates the column folder before any tile is fetched into it, so each tile
                    // path can be written directly.
                    if (!alldirs.exists()) {
                        alldirs.mkdirs();
                    }
                    for (int y = minTileY; y <= maxTileY; y++) {
                        String url = Utils.getTileUrl(CropMapActivityV2.this, zoom, x, y);
                        // Cancellation and connectivity are checked per tile; a skipped tile is
                        // neither counted nor requested.
                        if (!cancelled) {
                            if (Utils.isNetworkAvailable(CropMapActivityV2.this)) {
                                String filePath = tileDirectory + zoom + "/" + x + "/" + y + ".png";
                                File file = new File(filePath);
                                Log.d(TAG, "downloadTile() called with: filePath = [" + filePath + "]");
                                // Existing files are not fetched again: their size is added to
                                // downloadedBytes, and they count toward completion at once.
                                if (file.exists()) {
                                    downloadedBytes += file.length();
                                    // The count and the comparison with tileCount happen under the
                                    // class lock, so each increment is checked against tileCount
                                    // before another can run.
                                    synchronized (CropMapActivityV2.class) {
                                        completedTiles++;
                                        runOnUiThread(new ProgressUpdateRunnable(CropMapActivityV2.this));
                                        if (completedTiles == tileCount) {
                                            onDownloadFinished();
                                        }
                                    }
                                } else {
                                    //get the tile image
                                    TileImageRequest imgRequest = new TileImageRequest(url, new TileResponseListener(CropMapActivityV2.this, filePath),
                                            ImageView.ScaleType.MATRIX, new TileErrorListener(CropMapActivityV2.this));
                                    // Every tile request carries the tag "tile" in the shared
                                    // request queue.
                                    imgRequest.tag = "tile";
                                    RequestQueueHelper.getInstance(CropMapActivityV2.this).addToRequestQueue(imgRequest);
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Cancel button of the name dialog: it closes the dialog and frees the download button.
     */
    final class CancelDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dialog.dismiss();
            downloadBusy = false;
        }
    }

    /**
     * Save button of the name dialog: it starts the download of the visible area under the entered
     * name, or asks for a name when the field is empty.
     */
    final class SaveNameDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Cleared before the name check, so an empty name also frees the button for another
            // try.
            downloadBusy = false;
            if (alertBuilder.inputText.getText().toString().length() >= 1) {
                // Upper-right and lower-left corners of the visible region.
                LatLng tplg = googleMap.h().b().latLngBounds.northeast;
                LatLng bmlg = googleMap.h().b().latLngBounds.southwest;
                String title = alertBuilder.inputText.getText().toString();
                // Registration time in whole seconds since the epoch.
                double regdate = System.currentTimeMillis() / 1000;
                final double sLatitude = bmlg.latitude;
                final double eLatitude = tplg.latitude;
                final double sLongitude = bmlg.longitude;
                final double eLongitude = tplg.longitude;
                // The zoom field of googleMap.f() is truncated toward zero. For example, 15.7
                // gives 15, so tiles are counted and downloaded up to level 15.
                final int startZoomLevel = (int) googleMap.f().zoom;
                // Recounted up to this zoom, so the progress maximum matches the download, unlike
                // the count to level 18 shown while browsing.
                tileCount = countTiles(sLatitude, sLongitude, eLatitude, eLongitude, startZoomLevel);
                // Raw time-zone offset in seconds, for example 32,400 for UTC+9.
                final int gmtOffset = TimeZone.getDefault().getRawOffset() / 1000;
                CropMapActivityV2.startDownload2(CropMapActivityV2.this, title, regdate, sLatitude, sLongitude,
                        eLatitude, eLongitude, startZoomLevel, gmtOffset);
                // The name dialog is closed after the progress dialog has been opened.
                dialog.dismiss();
            } else {
                Utils.showTitledAlert(CropMapActivityV2.this, R.string.alert, R.string.edit_alert_name, R.string.dialog_ok);
            }
        }
    }
}
