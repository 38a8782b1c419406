/*
 * Lets the user draw up to ten polygon geofences on a Google map, check that they do not overlap,
 * name them, persist them in default SharedPreferences and delete them again. The AddressFormatter
 * singleton holds parallel per-fence lists (corner markers, corner points, polygon options, drawn
 * polygons, title markers), and the field index points at the slot of the fence being edited,
 * which is also the count of saved fences. The usual flow is onCreate, then onAttachedToWindow
 * requesting the map, then onMapReady reloading saved fences and wiring listeners and buttons.
 * After that, long presses and marker drags edit the current fence, and the save dialog writes it
 * out and moves index to a fresh slot.
 */
package com.zenvera.gspathfinder.activity;

import app.dialog.DialogResources;
import app.dialog.DialogViews;
import app.dialog.AppUtils;
import app.dialog.DialogThemeTwoButtonListener;
import app.dialog.OfflineTileProvider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.ui.KeyguardBaseActivity;
import app.ui.GeofenceConfirmListener;
import app.ui.GeofenceBackListener;
import app.ui.GeofenceDeleteListener;
import app.ui.GeofenceCancelListener;
import app.ui.GeofenceLocationListener;

import com.zenvera.gspathfinder.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.viewpagerindicator.CirclePageIndicator;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import app.map.MapFragment;

import app.model.DogMarkerTracker;

import app.map2.TrackingController;

import app.map2.AddressFormatter;
import app.map2.ProximityController;
import app.list.TitledDialogBuilder;
import app.adapter.FencePagerAdapter;

/**
 * Besides the fence editor it redraws the tracked devices' markers and trails from the
 * TrackingController singleton and can put an offline tile overlay under the map.
 */
public class GeofenceActivity extends KeyguardBaseActivity implements View.OnClickListener, GoogleMap.OnMapLongClickListener, OnMapReadyCallback {
    /**
     * Page i of the info pager shows infoImages[i] while the text view shows infoTexts[i], so the
     * two arrays must stay the same length and order.
     */
    public int[] infoImages = {R.drawable.fence_info_1, R.drawable.fence_info_2, R.drawable.fence_info_anim, R.drawable.fence_info_4};
    public int[] infoTexts = {R.string.fence_info_1, R.string.fence_info_2, R.string.fence_info_3, R.string.fence_info_4};
    /**
     * Shared fence model; every list in it is indexed by fence position, and the entry at index is
     * the unsaved fence currently being drawn.
     */
    public AddressFormatter fenceModel;
    public SharedPreferences prefs7;
    /**
     * True between a marker drag start and drag end; while set, save, reset and back do nothing.
     */
    public boolean dragging = false;
    /**
     * Slot of the fence being edited; it starts at the saved fence_cnt and is bumped once each
     * time a fence is saved, so it equals the number of saved fences.
     */
    public int index = 0;
    /**
     * ProximityController.create may return null, so every use below is null-checked.
     */
    public ProximityController proximityMonitor = null;
    public TrackingController fenceStore;
    public TextView tv;
    public ViewPager vp;
    public OfflineTileProvider offlineTiles;
    public TileOverlay tileOverlay;
    public Toolbar toolbar;
    public ImageButton infoButton;
    /**
     * Static so the save dialog and listeners can reach the map; it is set in onMapReady and
     * cleared in onDetachedFromWindow.
     */
    public static GoogleMap googleMap;
    public FrameLayout fr;
    public Button btnSave;
    public Button btnReset;
    public CirclePageIndicator cpi;

    /**
     * toggleSoftInput flips the keyboard state, so this shows it when hidden and hides it when
     * shown.
     */
    public static void showKeyboard(GeofenceActivity a) {
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Confirms deletion of the saved fence whose title is given; the OK listener receives that
     * title, and the Holo light wrapper themes the dialog.
     */
    public static void showFenceDialog(GeofenceActivity a, String title) {
        String msg = a.getString(R.string.delete_geofence);
        String ok = a.getString(R.string.dialog_ok);
        DialogInterface.OnClickListener okListener = new GeofenceDeleteListener(a, title);

        Context context = new ContextThemeWrapper(a, android.R.style.Theme_Holo_Light_Dialog);
        String cancel = a.getString(R.string.cancel);
        GeofenceCancelListener cancelListener = new GeofenceCancelListener(a);
        AlertDialog dialog = new TitledDialogBuilder(context, title, msg).setPositiveButton(ok, okListener)
                .setNegativeButton(cancel, cancelListener).create();
        // Button and divider styling is applied in the show listener because the dialog's views
        // only exist once it is shown.
        dialog.setOnShowListener(new DialogThemeTwoButtonListener(dialog, a));
        dialog.show();
    }

    // The current fence is valid when its edges cross no edge of any fence
    // and no fence has a corner inside another fence.
    public final boolean isFenceLayoutValid() {
        // A fence needs at least four stored points in its drawn polygon before any overlap check
        // runs; fewer always counts as invalid.
        if (fenceModel.polygons.get(index) != null && fenceModel.polygons.get(index).getPoints() != null
                && fenceModel.polygons.get(index).getPoints().size() >= 4) {
            LatLng latLng2;
            LatLng latLng4;
            // Phase one compares every edge of the current fence against every edge of every fence
            // in polygonOptionsList, including the current fence itself.
            int fenceCount = fenceModel.polygonOptionsList.size();
            // Edges wrap around: the edge from the last point closes back to point 0, here and in
            // the inner loop.
            List<LatLng> position = fenceModel.getPolygonOptions(index, this).getPoints();
            List<LatLng> position2;
            int bd = 0;
            int l = position.size();
            if (l > 1) {
                for (int i = 0; i < l; i++) {
                    LatLng latLng = position.get(i);
                    if (i == l - 1) {
                        latLng2 = position.get(0);
                    } else {
                        latLng2 = position.get(i + 1);
                    }

                    // The Log.d calls in this method only trace sizes and do not change the
                    // result.
                    for (int j = 0; j < fenceCount; j++) {
                        position2 = fenceModel.polygonOptionsList.get(j).getPoints();
                        bd = position2.size();
                        Log.d("Dev ", j + "is data size (1) : " + bd + " i : " + j + " fc : " + fenceCount);
                        for (int k = 0; k < bd; k++) {
                            LatLng latLng3b = position2.get(k);
                            if (k == bd - 1) {
                                latLng4 = position2.get(0);
                            } else {
                                latLng4 = position2.get(k + 1);
                            }
                            // Comparison with the last list entry is treated as a self-check: an
                            // edge shares a vertex with its own neighbours, and a shared vertex
                            // gives an intersection parameter of exactly 0 or 1, which would count
                            // as a crossing. So the edge itself, the edges one before and after
                            // it, and the wrap-around pair between the first and last edge are
                            // skipped. If that entry has fewer than four points, its edges are not
                            // compared at all.
                            if (j == fenceCount - 1) {
                                Log.d("Dev ", j + "is data size (2) : " + bd);
                                if (bd < 4) {
                                    break;
                                }
                                // skip the edge itself and its neighbours
                                if ((i == 0 && k == bd - 1) || i == k - 1 || i == k || i == k + 1 || i == l - 1 && k == 0) {
                                    continue;
                                }
                            }
                            // segment intersection test
                            double d2 = latLng.longitude;
                            double d3 = latLng.latitude;
                            double d4 = latLng2.longitude;
                            double d5 = latLng2.latitude;
                            double d6 = latLng3b.longitude;
                            double d7 = latLng3b.latitude;
                            double d8 = latLng4.longitude;
                            double d9 = latLng4.latitude;
                            // d10/d11 is the direction of the first edge, d12/d13 that of the
                            // second, and d14/d15 the offset between their start points, all in
                            // longitude/latitude degrees.
                            double d10 = d4 - d2;
                            double d11 = d5 - d3;
                            double d12 = d8 - d6;
                            double d13 = d9 - d7;
                            double d14 = d2 - d6;
                            double d15 = d3 - d7;
                            // d16 is the cross product of the two directions; for parallel edges
                            // it is 0, the divisions give infinity or NaN, and both fail the range
                            // test, so parallel edges never count as crossing.
                            double d16 = (d10 * d13) + (-d12 * d11);
                            double d17 = ((d10 * d15) + (-d11 * d14)) / d16;
                            double d18 = ((d12 * d15) - (d13 * d14)) / d16;
                            // d17 and d18 are the fractions along each edge where the lines meet;
                            // both in [0,1] means the segments touch. Example: edge (lng 0, lat 0)
                            // to (2,2) against (0,2) to (2,0) gives d16 = -8, d17 = -4 / -8 = 0.5
                            // and d18 = 0.5, so the method returns false.
                            boolean b = d17 >= 0.0d && d17 <= 1.0d && d18 >= 0.0d && d18 <= 1.0d;

                            if (b) {
                                Log.d("Dev ", j + "is data size (3) : " + bd);
                                return false;
                            }
                        }
                    }
                }
                Log.d("Dev ", "is data size (4) : " + bd);

                // Phase two: every corner of every fence must lie outside all the other fences,
                // which catches a fence wholly inside another where no edges cross.
                for (int i = 0; i < fenceCount; i++) {
                    List<LatLng> b = fenceModel.polygonOptionsList.get(i).getPoints();
                    int y2 = b.size();
                    for (int j = 0; j < y2; j++) {
                        LatLng e = b.get(j);
                        if (!isPointOutsideOtherFences(fenceCount, i, e)) {
                            Log.d("Dev ", "is data size (5) : " + bd);
                            return false;
                        }
                    }
                }
                // Reached only when no edge pair crossed and no corner lay inside another fence.
                return true;
            }
            return false;
        }
        return false;
    }

    // Ray casting: a point is inside a fence when it crosses an odd number of its edges.
    public final boolean isPointOutsideOtherFences(int fenceCount, int index, LatLng position) {
        // The parameter index is the fence to skip, shadowing the field; onMapLongClick passes -1
        // so that no fence is skipped. Returns false as soon as the point is inside any other
        // fence.
        for (int j = 0; j < fenceCount; j++) {
            if (index == j) {
                Log.d("Dev ", "is data size (6) : " + index);
            } else {
                List<LatLng> fence = fenceModel.polygonOptionsList.get(j).getPoints();
                int z = fence.size();
                Log.d("Dev ", "is data size (7) : " + fence.size());
                int crossings = 0;
                for (int k = 0; k < z; k++) {
                    double y;
                    double x;
                    double y2;
                    double x2;
                    LatLng latLng3;
                    LatLng latLng4 = fence.get(k);
                    if (k == z - 1) {
                        latLng3 = fence.get(0);
                    } else {
                        latLng3 = fence.get(k + 1);
                    }
                    double x3 = position.longitude;
                    double y3 = position.latitude;

                    // (x, y) is the upper end of the edge, (x2, y2) the lower end
                    if (latLng4.latitude > latLng3.latitude) {
                        x = latLng4.longitude;
                        y = latLng4.latitude;
                        x2 = latLng3.longitude;
                        y2 = latLng3.latitude;
                    } else {
                        x = latLng3.longitude;
                        y = latLng3.latitude;
                        x2 = latLng4.longitude;
                        y2 = latLng4.latitude;
                    }
                    // The edge ends are shifted by 360 where needed so they lie within 180 of the
                    // point and of each other, keeping fences across the ±180 line contiguous. For
                    // example, 179.5 becomes -180.5, next to -179.5.
                    if (x2 - x3 > 180.0) {
                        x2 -= 360.0;
                    } else if (x2 - x3 < -180.0) {
                        x2 += 360.0;
                    }
                    if (x - x2 > 180.0) {
                        x -= 360.0;
                    } else if (x - x2 < -180.0) {
                        x += 360.0;
                    }
                    // A point level with an edge end would be counted for both edges meeting at
                    // that vertex, so its latitude is nudged up by 1e-8 to fall strictly on one
                    // side.
                    if (y3 == y2 || y3 == y) {
                        y3 += 0.00000001;
                    }
                    boolean intersect;
                    // The ray runs east from the point. An edge whose latitude span misses the
                    // point, or that lies wholly west of it, cannot be hit, and one wholly east of
                    // it always is.
                    if ((y3 > y || y3 < y2) || x3 > Math.max(x2, x)) {
                        intersect = false;
                    } else if (x3 < Math.min(x2, x)) {
                        intersect = true;
                    } else {
                        // Between the edge's longitude extremes, the slope from the lower end to
                        // the point is compared with the edge's slope; equal longitudes use
                        // Double.MAX_VALUE as a vertical slope. Example: square corners (lng,lat)
                        // (0,0),(2,0),(2,2),(0,2) and point (1,1): only the edge from (2,0) to
                        // (2,2) is hit, by the wholly-east rule, so crossings is 1.
                        double blueslope = (x2 != x ? (y - y2) / (x - x2) : Double.MAX_VALUE);
                        double red = (x2 != x3 ? (y3 - y2) / (x3 - x2) : Double.MAX_VALUE);
                        if (red >= blueslope) {
                            intersect = true;
                        } else {
                            intersect = false;
                        }
                    }

                    if (intersect) {
                        crossings++;
                    }
                }
                // An odd count means inside, so the point is rejected; in the square example 1 % 2
                // == 1 gives false.
                if (crossings % 2 == 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Disabled buttons are drawn at half opacity with the off background; enabled ones get full
     * opacity and the selector background.
     */
    public final void setButtonEnabled(Button bt, boolean enabled) {
        bt.setEnabled(enabled);
        if (enabled) {
            bt.setAlpha(1f);
            bt.setBackgroundResource(R.drawable.selector_geofence);
        } else {
            bt.setAlpha(0.5f);
            bt.setBackgroundResource(R.drawable.geo_button_off);
        }
    }

    /**
     * Names the current fence and saves it. OK runs the save path; Cancel only closes the dialog
     * and toggles the keyboard.
     */
    public void showSaveDialog() {
        View v = this.getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        Context context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
        AlertDialog.Builder builder = new TitledDialogBuilder(context, R.string.input_geo_fence_title);

        builder.setView(v);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // With no drawn polygon in the current slot there is nothing to save, so the slot
                // is cleared unless a drag is in progress.
                if (fenceModel.polygons.get(index) == null) {
                    if (!dragging) {
                        clearCurrentFence();
                    }
                } else {
                    // Static flag on the model marking that a fence has been saved.
                    AddressFormatter.fenceSaved = true;
                    SharedPreferences.Editor pref = prefs7.edit();
                    EditText editText = ((EditText) ((Dialog) dialog).findViewById(R.id.edit_txt));
                    // "/" joins the stored titles, so it is replaced in a new title.
                    String fenceTitle = editText.getText().toString().replace("/", "-");

                    // A blank title aborts the save without writing anything.
                    if (TextUtils.isEmpty(fenceTitle)) {
                        showKeyboard(GeofenceActivity.this);
                        return;
                    }
                    // Titles are kept as one "/"-joined string, and its order matches the fence
                    // order used when reloading in onMapReady.
                    String fence_titles = prefs7.getString("fence_titles", "");
                    List<String> fti = new LinkedList<String>(Arrays.asList(fence_titles.split("/")));
                    // A duplicate title would make the per-title preference keys collide, so the
                    // save is refused and a separate overlap message is shown instead.
                    if (fti.contains(fenceTitle)) {
                        dialog.dismiss();
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(GeofenceActivity.this, R.style.AlertDialogStyle);
                        builder.setMessage(R.string.geo_fence_title_overlap);
                        DialogInterface.OnClickListener onClickListener2 = new GeofenceConfirmListener(GeofenceActivity.this);
                        builder.setPositiveButton("OK", onClickListener2);
                        builder.show();
                        return;
                    }

                    if (TextUtils.isEmpty(fence_titles)) {
                        fence_titles = fenceTitle;
                    } else {
                        fence_titles += "/" + fenceTitle;
                    }
                    // The fence count is written as index + 1, so the new title must be the (index
                    // + 1)th in fence_titles for the reload to pair counts, titles and points
                    // correctly.
                    int markerCount = fenceModel.fenceMarkers.get(index).size();
                    pref.putInt("fence_cnt", index + 1);
                    pref.putString("fence_titles", fence_titles);
                    // Each fence stores its corner count and each corner's latitude and longitude
                    // under keys built from the title and corner number.
                    pref.putInt("fence_" + fenceTitle + "_size", markerCount);
                    for (int i = 0; i < markerCount; i++) {
                        // SharedPreferences has no double type, so coordinates are stored as their
                        // raw 64-bit patterns and read back with Double.longBitsToDouble.
                        pref.putLong("fence_" + fenceTitle + "_lat_" + i, Double.doubleToRawLongBits(fenceModel.fencePoints.get(index).get(i).latitude));
                        pref.putLong("fence_" + fenceTitle + "_lon_" + i, Double.doubleToRawLongBits(fenceModel.fencePoints.get(index).get(i).longitude));
                    }
                    // commit writes synchronously, so the fence is on disk before the map objects
                    // are updated.
                    pref.commit();
                    // The title label is placed at the average of the fence's points, rendered
                    // from the fence_title layout into a bitmap icon.
                    LatLng latLng = AppUtils.averageLocation(fenceModel.getPolygonOptions(index, GeofenceActivity.this).getPoints());
                    LayoutInflater inflator = (LayoutInflater) GeofenceActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = inflator.inflate(R.layout.fence_title, null);
                    TextView textView = (TextView) v.findViewById(R.id.tv_fence_title);
                    textView.setText(fenceTitle);
                    GoogleMap googleMap = GeofenceActivity.googleMap;
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(latLng);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(AppUtils.viewToBitmap(GeofenceActivity.this, v)));
                    Marker marker = googleMap.addMarker(markerOptions);
                    // Tagging the title marker and polygon with the title lets the click listeners
                    // open the delete dialog for this fence.
                    marker.setTag(fenceTitle);
                    fenceModel.titleMarkers.add(marker);
                    Polygon polygon = fenceModel.polygons.get(index);
                    polygon.setTag(fenceTitle);
                    fenceModel.polygons.get(index).setClickable(true);
                    // A saved fence's corners can no longer be dragged.
                    for (Marker marker1 : fenceModel.fenceMarkers.get(index)) {
                        marker1.setDraggable(false);
                    }
                    // Moving index on and appending empty marker and point lists starts a new
                    // fence slot for the next long press.
                    index++;
                    fenceModel.fenceMarkers.add(new ArrayList<Marker>());
                    fenceModel.fencePoints.add(new ArrayList<LatLng>());
                }
                // Both buttons are disabled after either path because the current slot is now
                // empty.
                setButtonEnabled(btnReset, false);
                setButtonEnabled(btnSave, false);

                dialog.dismiss();
                showKeyboard(GeofenceActivity.this);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                showKeyboard(GeofenceActivity.this);
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The divider view is found by looking up the name titleDivider of type id in the
                // android package, then recoloured to match the buttons.
                int dividerId = DialogResources.getResourceId(alertDialog, "titleDivider", "id", "android");
                View divider = DialogViews.findDialogView(alertDialog, dividerId);
                divider.setBackgroundColor(getColor(R.color.marker_text));

                Button nButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button pButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                nButton.setTextColor(getColor(R.color.marker_text));
                nButton.setBackgroundColor(Color.WHITE);
                pButton.setTextColor(getColor(R.color.marker_text));
                pButton.setBackgroundColor(Color.WHITE);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED raises the keyboard as the dialog opens so the title can be typed at
                // once.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
            }
        });
        alertDialog.show();
    }

    /**
     * Empties the slot at index: removes its corner markers from the map and clears its stored
     * markers, points and polygon option points.
     */
    public void clearCurrentFence() {
        for (Marker marker : fenceModel.fenceMarkers.get(index)) {
            marker.setVisible(false);
            marker.remove();
        }
        fenceModel.fenceMarkers.get(index).clear();
        fenceModel.fencePoints.get(index).clear();
        // The options, title marker and polygon lists may be shorter than index + 1 for a fence
        // not yet drawn or saved, so each is size-checked before access.
        if (fenceModel.polygonOptionsList.size() > index) {
            fenceModel.polygonOptionsList.get(index).getPoints().clear();
        }
        if (fenceModel.titleMarkers.size() > index) {
            fenceModel.titleMarkers.get(index).setVisible(false);
            fenceModel.titleMarkers.get(index).remove();
        }
        if (fenceModel.polygons.size() > index) {
            fenceModel.polygons.get(index).remove();
        }
        // With no corners left there is nothing to reset or save.
        setButtonEnabled(btnReset, false);
        setButtonEnabled(btnSave, false);
    }

    @Override
    public void onMapLongClick(LatLng point) {
        // index counts saved fences, so a tenth saved fence blocks adding any more corners.
        if (index >= 10) {
            AppUtils.showDialogWithNegativeButton(GeofenceActivity.this, R.string.alert, R.string.geo_fence_ten_over, R.string.dialog_ok);
            return;
        }

        // Appends empty marker and point lists when the lists are at least index long, so that
        // position index exists for the get calls below.
        if (fenceModel.fenceMarkers.size() >= index) {
            fenceModel.fenceMarkers.add(new ArrayList<Marker>());
            fenceModel.fencePoints.add(new ArrayList<LatLng>());
        }
        if (fenceModel.polygons.size() < index) {
            clearCurrentFence();
        }

        // Passing -1 checks the point against all fences, so a long press inside any existing
        // fence adds nothing and leaves the buttons unchanged.
        if (!isPointOutsideOtherFences(fenceModel.polygonOptionsList.size(), -1, point)) {
            return;
        }
        int markerCount = fenceModel.fenceMarkers.get(index).size();
        // A fence holds at most 15 corners; the sixteenth long press only shows an alert.
        if (markerCount >= 15) {
            AppUtils.showDialogWithNegativeButton(GeofenceActivity.this,
                    R.string.alert, R.string.geofence_not_add_more, R.string.dialog_ok);
        } else {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.geofence_marker_not);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(icon);
            markerOptions.position(point);
            markerOptions.title("fence");
            markerOptions.draggable(true);
            // New corners start with the not-valid icon and are draggable; the icon is replaced
            // below once validity is known.
            Marker marker = googleMap.addMarker(markerOptions);
            fenceModel.fenceMarkers.get(index).add(marker);
            fenceModel.fencePoints.get(index).add(point);
            // The point is kept in three places (markers, fencePoints and the polygon options)
            // that must stay in step.
            fenceModel.getPolygonOptions(index, this).getPoints().add(point);
            // The old polygon for this slot is removed from the map and the list before a new one
            // is drawn from the updated options.
            if (fenceModel.polygons.size() > index) {
                fenceModel.polygons.get(index).remove();
                fenceModel.polygons.remove(index);
            }
            // The polygon is drawn before validation because isFenceLayoutValid reads the drawn
            // polygon's point count.
            fenceModel.setPolygon(googleMap.addPolygon(fenceModel.getPolygonOptions(index, this)), index);
            // Valid fences get the right colours and marker icon; invalid ones, or any check made
            // during a drag, get the fail colours.
            if (!dragging && isFenceLayoutValid()) {
                PolygonOptions rectOptions = fenceModel.getPolygonOptions(index, this);
                rectOptions.strokeColor(getColor(R.color.geofence_right));
                rectOptions.fillColor(getColor(R.color.geofence_right_fill));
                BitmapDescriptor icon1 = BitmapDescriptorFactory.fromResource(R.drawable.geofence_marker);
                for (Marker marker1 : fenceModel.fenceMarkers.get(index)) {
                    marker1.setIcon(icon1);
                }
            } else {
                PolygonOptions rectOptions = fenceModel.getPolygonOptions(index, this);
                rectOptions.strokeColor(getColor(R.color.geofence_fail));
                rectOptions.fillColor(getColor(R.color.geofence_fail_fill));
                BitmapDescriptor icon1 = BitmapDescriptorFactory.fromResource(R.drawable.geofence_marker_not);
                for (Marker marker1 : fenceModel.fenceMarkers.get(index)) {
                    marker1.setIcon(icon1);
                }
            }
            // The colours were set on the options after the polygon was drawn, so it is removed
            // and drawn again to show them.
            if (fenceModel.polygons.get(index) != null) {
                fenceModel.polygons.get(index).remove();
            }
            fenceModel.setPolygon(googleMap.addPolygon(fenceModel.getPolygonOptions(index, this)), index);
        }

        // Reset needs at least one corner; save needs a valid layout and no drag in progress.
        if (fenceModel.fenceMarkers.get(index).size() != 0) {
            setButtonEnabled(btnReset, true);
        } else {
            setButtonEnabled(btnReset, false);
        }
        if (!dragging && isFenceLayoutValid()) {
            setButtonEnabled(btnSave, true);
        } else {
            setButtonEnabled(btnSave, false);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored statically for the save dialog and other listeners; the map and model are then
        // cleared so reloading starts empty.
        GeofenceActivity.googleMap = googleMap;
        googleMap.clear();
        fenceModel.clear();
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.geofence_marker);
        // fence_cnt is the number of saved fences and becomes the slot for the next new fence.
        index = prefs7.getInt("fence_cnt", 0);

        String fence_titles = prefs7.getString("fence_titles", "");
        // Titles are split in saved order, so fti.get(i) names the fence at position i.
        List<String> fti = Arrays.asList(fence_titles.split("/"));

        if (index != 0) {
            try {
                for (int i = 0; i < index; i++) {
                    PolygonOptions rectOptions = new PolygonOptions();
                    rectOptions.strokeColor(getColor(R.color.geofence_right));
                    rectOptions.fillColor(getColor(R.color.geofence_right_fill));
                    // A missing size key gives 0 corners for that title.
                    int q = prefs7.getInt("fence_" + fti.get(i) + "_size", 0);
                    ArrayList<Marker> markers = new ArrayList<Marker>();
                    ArrayList<LatLng> pots = new ArrayList<LatLng>();
                    for (int j = 0; j < q; j++) {
                        // Each coordinate falls back to 0 when its key is missing, otherwise it is
                        // decoded from the stored bit pattern.
                        LatLng latLng = new LatLng(prefs7.contains("fence_" + fti.get(i) + "_lat_" + j) ?
                                Double.longBitsToDouble(prefs7.getLong("fence_" + fti.get(i) + "_lat_" + j, 0)) : 0, prefs7.contains("fence_" + fti.get(i) + "_lon_" + j) ?
                                Double.longBitsToDouble(prefs7.getLong("fence_" + fti.get(i) + "_lon_" + j, 0)) : 0);
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.icon(icon);
                        markerOptions.position(latLng);
                        markerOptions.title("fence");
                        markerOptions.draggable(false);
                        Marker marker = googleMap.addMarker(markerOptions);
                        markers.add(marker);
                        pots.add(latLng);
                        rectOptions.getPoints().add(latLng);
                    }

                    // Reloaded fences get the same title marker and tags as in the save path, so
                    // they are clickable and deletable.
                    LatLng markerPosition = AppUtils.averageLocation(rectOptions.getPoints());
                    LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = inflator.inflate(R.layout.fence_title, null);
                    TextView textView = (TextView) v.findViewById(R.id.tv_fence_title);
                    textView.setText(fti.get(i));
                    MarkerOptions titleOptions = new MarkerOptions();
                    titleOptions.position(markerPosition);
                    titleOptions.icon(BitmapDescriptorFactory.fromBitmap(AppUtils.viewToBitmap(this, v)));
                    Marker amarker = googleMap.addMarker(titleOptions);
                    // The model lists are appended in fence order, so position i in each list
                    // refers to the same fence.
                    amarker.setTag(fti.get(i));

                    fenceModel.fenceMarkers.add(markers);
                    fenceModel.fencePoints.add(pots);
                    fenceModel.polygonOptionsList.add(rectOptions);
                    fenceModel.titleMarkers.add(amarker);

                    Polygon polygon = googleMap.addPolygon(fenceModel.getPolygonOptions(i, this));
                    polygon.setTag(fti.get(i));
                    polygon.setClickable(true);
                    fenceModel.setPolygon(polygon, i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Tracker drawing runs only when a device is selected; the selected device is drawn
        // separately after the others.
        if (fenceStore.devices != null && fenceStore.devices.size() != 0) {
            if (fenceStore.selectedDevice != null) {
                try {
                    //for each tracker in the collection / polyline
                    for (Integer dog : fenceStore.devices.keySet()) {
                        DogMarkerTracker dmt = fenceStore.devices.get(dog);

                        //make sure we don't draw the connected trackers position here first (handled below)
                        if (fenceStore.selectedDevice.dogId != dmt.dogId) {

                            // The activity draws its own copies: secondaryMarker from the
                            // tracker's markerOptions and secondTrail from the trail's points,
                            // width 5 and the same colour, geodesic.
                            Polyline dogPolyline = dmt.trail;
                            if (dmt.mainMarker != null) {
                                dmt.secondaryMarker = googleMap.addMarker(dmt.markerOptions);
                                dmt.secondaryMarker.setVisible(true);
                            }
                            if (dogPolyline != null) {
                                PolylineOptions polylineOptions = new PolylineOptions();
                                polylineOptions.width(5.0f);
                                int color = dogPolyline.getColor();
                                polylineOptions.color(color);
                                polylineOptions.geodesic(true);
                                polylineOptions.addAll(dogPolyline.getPoints());
                                dmt.secondTrail = googleMap.addPolyline(polylineOptions);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    //now paint the connected trackers position
                    DogMarkerTracker dmt = fenceStore.selectedDevice;
                    Polyline dogPolyline = dmt.trail;
                    if (dmt.mainMarker != null) {
                        dmt.secondaryMarker = googleMap.addMarker(dmt.markerOptions);
                        fenceStore.selectedDevice.secondaryMarker.setVisible(true);
                    }
                    if (dogPolyline != null) {
                        dmt = fenceStore.selectedDevice;
                        PolylineOptions polylineOptions = new PolylineOptions();
                        polylineOptions.width(5.0f);
                        int color = dogPolyline.getColor();
                        polylineOptions.color(color);
                        polylineOptions.geodesic(true);
                        polylineOptions.addAll(dogPolyline.getPoints());
                        dmt.secondTrail = googleMap.addPolyline(polylineOptions);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Click, long-press and drag listeners are registered here, so no fence editing happens
        // until the map is ready.
        if (googleMap != null) {
            googleMap.setOnMarkerClickListener(new MarkerClickListener());
            googleMap.setOnPolygonClickListener(new PolygonClickListener());
            googleMap.setOnMapLongClickListener(this);
            googleMap.setOnMarkerDragListener(new MarkerDragListener());
            // Copies the main map's type; type 0 means no base map, so offline tiles are layered
            // in instead.
            googleMap.setMapType(MapFragment.map.getMapType());
            if (googleMap.getMapType() == 0) {
                int mapType = prefs7.getInt("mapType", 0);
                try {
                    // The tile provider is built around the last known location; if that fails it
                    // falls back to latitude and longitude 0 at the current zoom.
                    offlineTiles = AppUtils.createTileInfo(this, false, MainActivity2.lastLocation2.position.latitude, MainActivity2.lastLocation2.position.longitude,
                            (int) googleMap.getCameraPosition().zoom);
                } catch (Exception e) {
                    e.printStackTrace();
                    offlineTiles = AppUtils.createTileInfo(this, false, 0, 0,
                            (int) googleMap.getCameraPosition().zoom);
                }
                TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
                tileOverlayOptions.tileProvider(offlineTiles);
                tileOverlay = googleMap.addTileOverlay(tileOverlayOptions);
                // A z-index of -1 keeps the tiles under the fences and markers, and clearing the
                // tile cache drops any tiles already held.
                tileOverlay.setZIndex(-1);
                tileOverlay.clearTileCache();
                // The cache directory depends on the saved mapType; other values set none here.
                switch (mapType) {
                    case 6:
                        offlineTiles.setCacheDir(getFilesDir() + "/map/gs_salellite/");
                        break;
                    case 7:
                        offlineTiles.setCacheDir(getFilesDir() + "/map/gs_terrin/");
                        break;
                    case 5:
                        offlineTiles.setCacheDir(getFilesDir() + "/map/gs_normal/");
                        break;
                    case 3:
                        offlineTiles.setCacheDir(getFilesDir() + "/map/outdoors/");
                        break;
                }
            }

            // Starts from the main map's camera position so this screen opens on the same view.
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(MapFragment.map.getCameraPosition()));
            UiSettings settings = googleMap.getUiSettings();
            settings.setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            // Shows the my-location dot without its button; the location listener gets this
            // activity.
            googleMap.setMyLocationEnabled(true);

            try {
                googleMap.setOnMyLocationChangeListener(new GeofenceLocationListener(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // btnSave and btnReset are assigned only here, so any setButtonEnabled call with them
        // relies on onMapReady having run.
        btnSave = (Button) findViewById(R.id.bt_save);
        btnSave.setOnClickListener(this);
        setButtonEnabled(btnSave, false);
        btnReset = (Button) findViewById(R.id.bt_reset);
        btnReset.setOnClickListener(this);
        setButtonEnabled(btnReset, false);

        // smaller text for Spanish (Spain)
        if (this.getApplicationContext().getResources().getConfiguration().locale.equals(new Locale("es", "ES"))) {
            btnSave.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.5f);
            btnReset.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.5f);
        } else {
            btnSave.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
            btnReset.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // The toolbar title, info and cancel buttons are wired here and routed through onClick.
        toolbar = (Toolbar) findViewById(R.id.toolbar1);
        String title = GeofenceActivity.this.getResources().getString(R.string.menu_geoFence);
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleTextView.setText(title);

        infoButton = (ImageButton) toolbar.findViewById(R.id.btn_info);
        infoButton.setBackgroundColor(Color.TRANSPARENT);
        infoButton.setImageResource(R.drawable.info_icon);
        infoButton.setOnClickListener(this);
        infoButton.setVisibility(View.VISIBLE);

        Button btnCancel = (Button) toolbar.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.back_btn);
        toolbar.setNavigationOnClickListener(new GeofenceBackListener(this));

        // getMapAsync calls back onMapReady on this activity, which loads fences and sets up the
        // buttons.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.test_map);
        mapFragment.getMapAsync(GeofenceActivity.this);

        // Starts or unregisters the proximity monitor according to the saved setting, as onCreate
        // also does.
        if (prefs7.getBoolean("proximitySensor", false)) {
            if (proximityMonitor != null) {
                proximityMonitor.start(0);
            }
        } else {
            if (proximityMonitor != null) {
                proximityMonitor.sensorManager.unregisterListener(proximityMonitor);
            }
        }

        super.onAttachedToWindow();

    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a corner is being dragged.
        if (!dragging) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel hides the info panel and the info button shows it; save and reset are ignored
        // during a drag.
        switch (v.getId()) {
            case R.id.btn_cancel:
                toggleInfoPanel(false);
                break;

            case R.id.btn_info:
                toggleInfoPanel(true);
                break;

            case R.id.bt_save:
                if (!dragging) {
                    showSaveDialog();
                }
                break;

            case R.id.bt_reset:
                if (!dragging) {
                    clearCurrentFence();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads preferences, sets up the proximity monitor, gets both singletons and builds the
        // info pager panel.
        super.onCreate(savedInstanceState);
        // Records this activity's class name in the static label on TrackingController.
        TrackingController.label = getClass().getSimpleName();
        this.getWindow().setWindowAnimations(0);
        this.setContentView(R.layout.ac_geofence);
        prefs7 = PreferenceManager.getDefaultSharedPreferences(this);

        // create may return null, so both branches null-check before use.
        proximityMonitor = ProximityController.create(this, getWindow());
        if (prefs7.getBoolean("proximitySensor", false)) {
            if (proximityMonitor != null) {
                proximityMonitor.start(0);
            }
        } else {
            if (proximityMonitor != null) {
                proximityMonitor.sensorManager.unregisterListener(proximityMonitor);
            }
        }

        fenceStore = TrackingController.getInstance(this);
        fenceModel = AddressFormatter.getInstance(GeofenceActivity.this);


        ImageButton button = (ImageButton) findViewById(R.id.btn_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fr.setVisibility(View.GONE);
            }
        });
        vp = (ViewPager) findViewById(R.id.pager);
        tv = (TextView) findViewById(R.id.tv_message);
        // The text starts on page 0 and follows the pager on each page change.
        tv.setText(infoTexts[0]);
        final FencePagerAdapter fencePagerAdapter = new FencePagerAdapter(GeofenceActivity.this, infoImages);
        vp.setAdapter(fencePagerAdapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tv.setText(infoTexts[position]);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Returning false leaves touch handling, and so swiping, to the pager itself.
        vp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // The circle indicator is centred with a 15dp gap and follows the pager.
        cpi = (CirclePageIndicator) findViewById(R.id.indicator);
        cpi.setCentered(true);
        cpi.setGapWidth(AppUtils.dpToPx(this, 15));
        cpi.setFillColor(Color.GRAY);
        cpi.setViewPager(vp);
        fr = (FrameLayout) findViewById(R.id.fr_info);
        // Static flag on the model marking that the geofence screen has been opened.
        AddressFormatter.geofenceOpened = true;
    }

    /**
     * Showing the panel always resets it to its first page and text.
     */
    public final void toggleInfoPanel(boolean s) {
        if (s) {
            tv.setText(infoTexts[0]);
            vp.setCurrentItem(0);
            fr.setVisibility(View.VISIBLE);
        } else {
            fr.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregisters the proximity listener and drops the static map reference once the window is
        // gone; MarkerDragListener checks googleMap for null before drawing.
        if (proximityMonitor != null) {
            proximityMonitor.sensorManager.unregisterListener(proximityMonitor);
        }
        googleMap = null;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only when Cat_Phone is set and ptt is on (ptt defaults to true) do key codes 288 and 294
        // broadcast a PTT click with action true and close the activity.
        if (prefs7.getBoolean("Cat_Phone", false)) {
            if (prefs7.getBoolean("ptt", true)) {
                if (keyCode == 288 || keyCode == 294) {
                    Log.i("XXX", "Long press PTT DOWN");
                    Intent intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
                    intent.putExtra("action", true);
                    GeofenceActivity.this.sendBroadcast(intent);
                    GeofenceActivity.this.finish();
                }
            }
        }
        // The key event is always passed on to the superclass, even after a broadcast.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // With fences present, the camera is fitted to every point of every drawn polygon with
        // 80dp padding, and the tracker framing below is skipped.
        if (fenceModel.polygons.size() > 0) {
            if (fenceModel.polygons.get(0) != null) {
                try {
                    LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
                    for (int i = 0; i < fenceModel.polygons.size(); i++) {
                        List<LatLng> list = fenceModel.polygons.get(i).getPoints();
                        for (LatLng latLng : list) {
                            if (latLng != null) {
                                latLngBounds.include(latLng);
                            }
                        }
                    }
                    // build throws when no point was included; that exception is caught, printed,
                    // and the method returns.
                    LatLngBounds latLngBounds2 = latLngBounds.build();
                    int p = AppUtils.dpToPx(this, 80);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds2, p));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        // Without fences, the camera frames the positions of trackers that have a main marker and
        // are not paused.
        try {
            LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
            if (fenceStore.devices != null && fenceStore.devices.size() != 0) {
                //for each tracker in the collection / polyline
                for (Integer dog : fenceStore.devices.keySet()) {
                    DogMarkerTracker dmt = fenceStore.devices.get(dog);
                    if (dmt.mainMarker != null) {
                        if (dmt.isPaused == false) {
                            latLngBounds.include(dmt.mainMarker.getPosition());
                        }
                    }
                }
            }
            // The selected device is added in its own try block so that a missing device or marker
            // does not stop the framing.
            try {
                if (fenceStore.selectedDevice.isPaused == false) {
                    latLngBounds.include(fenceStore.selectedDevice.mainMarker.getPosition());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With no tracker positions, build throws and the outer catch leaves the camera as it
            // is.
            LatLngBounds latLngBounds2 = latLngBounds.build();
            int p = AppUtils.dpToPx(this, 80);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds2, p));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class PolygonClickListener implements GoogleMap.OnPolygonClickListener {

        @Override
        public void onPolygonClick(Polygon polygon) {
            // Only saved fences carry a tag (their title), so clicking the fence still being drawn
            // does nothing.
            Object object = polygon.getTag();
            if (object != null) {
                Object tag = polygon.getTag();
                GeofenceActivity.showFenceDialog(GeofenceActivity.this, String.valueOf(tag));
            }
        }
    }

    public class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
        public MarkerClickListener() {
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Title markers carry the fence title as tag, while corner markers have none.
            if (marker.getTag() != null) {
                GeofenceActivity.showFenceDialog(GeofenceActivity.this, String.valueOf(marker.getTag()));
            }
            // Returning true consumes every marker click, so the map's default marker click
            // behaviour never runs.
            return true;
        }
    }

    /**
     * Tracks a corner drag of the current fence; its own index field is the corner's position
     * within that fence and shadows the activity's index.
     */
    public class MarkerDragListener implements GoogleMap.OnMarkerDragListener {
        public int index = 0;

        public MarkerDragListener() {
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            // Clears the drag flag first so the validity check below can enable save, then snaps
            // the marker to the last point recorded by onMarkerDrag.
            dragging = false;
            marker.setPosition(fenceModel.fencePoints.get(GeofenceActivity.this.index).get(index));

            if (!dragging && isFenceLayoutValid()) {
                setButtonEnabled(btnSave, true);
            } else {
                setButtonEnabled(btnSave, false);
            }
        }

        @Override
        public void onMarkerDragStart(Marker marker) {
            // The dragged corner is identified by matching its start position against the current
            // fence's markers; with equal positions the last match wins.
            dragging = true;
            LatLng latLng = marker.getPosition();
            int q = fenceModel.fenceMarkers.get(GeofenceActivity.this.index).size();

            for (int i = 0; i < q; i++) {
                if (fenceModel.fenceMarkers.get(GeofenceActivity.this.index).get(i).getPosition().equals(latLng)) {
                    index = i;
                }
            }
        }

        @Override
        public void onMarkerDrag(Marker marker) {
            // Each move writes the new position into the polygon options and fencePoints at the
            // dragged corner's position, then redraws the polygon.
            int q = fenceModel.fenceMarkers.get(GeofenceActivity.this.index).size();

            if (q == 0) {
                return;
            } else {
                if (q < 3) {
                    fenceModel.getPolygonOptions(GeofenceActivity.this.index, GeofenceActivity.this).getPoints().set(index, marker.getPosition());
                    fenceModel.fencePoints.get(GeofenceActivity.this.index).set(index, marker.getPosition());
                } else {
                    fenceModel.getPolygonOptions(GeofenceActivity.this.index, GeofenceActivity.this).getPoints().set(index, marker.getPosition());
                    fenceModel.fencePoints.get(GeofenceActivity.this.index).set(index, marker.getPosition());
                }

                // The old polygon is hidden, removed from the map and dropped from the list before
                // a new one is drawn at the same slot.
                if (fenceModel.polygons.get(GeofenceActivity.this.index) != null) {
                    fenceModel.polygons.get(GeofenceActivity.this.index).setVisible(false);
                    fenceModel.polygons.get(GeofenceActivity.this.index).remove();
                    fenceModel.polygons.remove(GeofenceActivity.this.index);
                }

                // Nothing is drawn when the fence has no points or the map has been released.
                if (fenceModel.getPolygonOptions(GeofenceActivity.this.index, GeofenceActivity.this).getPoints().size() != 0) {
                    if (googleMap != null) {
                        fenceModel.setPolygon(googleMap.addPolygon(fenceModel.getPolygonOptions(GeofenceActivity.this.index, GeofenceActivity.this)), GeofenceActivity.this.index);
                    }
                }

                // Colours and corner icons follow validity as in onMapLongClick, but here the
                // check runs even though dragging is true.
                if (isFenceLayoutValid()) {
                    PolygonOptions rectOptions = fenceModel.getPolygonOptions(GeofenceActivity.this.index, GeofenceActivity.this);
                    rectOptions.strokeColor(getColor(R.color.geofence_right));
                    rectOptions.fillColor(getColor(R.color.geofence_right_fill));
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.geofence_marker);
                    for (Marker marker1 : fenceModel.fenceMarkers.get(GeofenceActivity.this.index)) {
                        marker1.setIcon(icon);
                    }
                } else {
                    PolygonOptions rectOptions = fenceModel.getPolygonOptions(GeofenceActivity.this.index, GeofenceActivity.this);
                    rectOptions.strokeColor(getColor(R.color.geofence_fail));
                    rectOptions.fillColor(getColor(R.color.geofence_fail_fill));
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.geofence_marker_not);
                    for (Marker marker1 : fenceModel.fenceMarkers.get(GeofenceActivity.this.index)) {
                        marker1.setIcon(icon);
                    }
                }
            }
        }
    }

}
