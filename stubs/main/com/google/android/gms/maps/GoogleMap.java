// Stand-in for Google Maps' GoogleMap (Play services is not on these machines): the map a
// SupportMapFragment shows. It keeps the shapes added to it, the camera, the map type, padding and
// the listeners set on it; camera moves happen at once and are reported on the main looper; taps,
// long presses and marker drags on the map view reach the listeners as the real map's would.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real GoogleMap, which throws IllegalStateException when called off the main thread,
 * this stub makes no thread check.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object> shapes = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextId;
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0.0f, 0.0f);
    private boolean movePending;
    private boolean animating;
    private int mapType = MAP_TYPE_NORMAL;
    private float maxZoomPreference = MAX_ZOOM;
    private final int[] padding = new int[4];
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private final LocationSource.OnLocationChangedListener myLocationListener = this::onMyLocation;
    private final LocationListener providerListener = this::onMyLocation;
    private Marker dragged;

    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraMoveCanceledListener onCameraMoveCanceledListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    GoogleMap(View view) {
        this.view = view;
        GestureDetector gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(new Point((int) e.getX(), (int) e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPress(new Point((int) e.getX(), (int) e.getY()));
            }
        });
        view.setOnTouchListener((v, e) -> {
            gestures.onTouchEvent(e);
            if (dragged != null) drag(e);
            return true;
        });
    }

    // ---- shapes

    public Marker addMarker(MarkerOptions options) {
        return new Marker(shapes, "m" + nextId++, options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(shapes, "pl" + nextId++, options);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon(shapes, "pg" + nextId++, options);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(shapes, "ci" + nextId++, options);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return new TileOverlay(shapes, "to" + nextId++, options);
    }

    /** Takes every marker, line, polygon, circle and tile overlay off the map. */
    public void clear() {
        for (Object shape : new ArrayList<>(shapes)) {
            if (shape instanceof Marker) ((Marker) shape).remove();
            else if (shape instanceof Polyline) ((Polyline) shape).remove();
            else if (shape instanceof Polygon) ((Polygon) shape).remove();
            else if (shape instanceof Circle) ((Circle) shape).remove();
            else ((TileOverlay) shape).remove();
        }
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update, false);
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update, true);
    }

    /**
     * The camera jumps at once; the listeners hear of the move on the main looper, as after a real
     * one. An animation not yet reported counts as running, so a new move cancels it.
     */
    private void applyCamera(CameraUpdate update, boolean animate) {
        CameraPosition next = update.move.apply(camera, getProjection());
        float zoom = next.zoom >= MIN_ZOOM ? Math.min(next.zoom, Math.min(maxZoomPreference, MAX_ZOOM)) : MIN_ZOOM;
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (animating && onCameraMoveCanceledListener != null) onCameraMoveCanceledListener.onCameraMoveCanceled();
        animating = animate;
        if (movePending) return;
        movePending = true;
        handler.post(() -> {
            movePending = false;
            animating = false;
            // The real map calls onCameraMove many times while the camera is moving. Here it is
            // called once for all the moves made before the posted task runs.
            if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
            if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        });
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), padding.clone(),
                view.getResources().getDisplayMetrics().density);
    }

    public float getMaxZoomLevel() {
        // Fixed at 21 in this stub. The real map's maximum depends on the map type and on the
        // place the camera shows.
        return MAX_ZOOM;
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        this.maxZoomPreference = maxZoomPreference;
        if (camera.zoom > maxZoomPreference) moveCamera(CameraUpdateFactory.zoomTo(maxZoomPreference));
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    // ---- map type, settings, picture

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        // Only stored in this stub. The real map changes the tiles it draws to match the type.
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Draws the map view into a bitmap and hands it to the callback on the main looper. */
    public void snapshot(SnapshotReadyCallback callback) {
        // The real snapshot holds the rendered map with its tiles and shapes. This one holds only
        // what the view itself draws.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }

    // ---- my location: from the LocationSource when one is set, else from Android's LocationManager

    public void setMyLocationEnabled(boolean enabled) {
        // The real map throws SecurityException when enabling without a granted location
        // permission. This stub checks no permission.
        if (enabled == myLocationEnabled) return;
        stopMyLocation();
        myLocationEnabled = enabled;
        startMyLocation();
    }

    public void setLocationSource(LocationSource source) {
        stopMyLocation();
        locationSource = source;
        startMyLocation();
    }

    private void startMyLocation() {
        if (!myLocationEnabled) return;
        if (locationSource != null) {
            locationSource.activate(myLocationListener);
        } else {
            LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0f, providerListener, Looper.getMainLooper());
        }
    }

    private void stopMyLocation() {
        if (!myLocationEnabled) return;
        if (locationSource != null) {
            locationSource.deactivate();
        } else {
            ((LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(providerListener);
        }
    }

    private void onMyLocation(Location location) {
        if (myLocationEnabled && onMyLocationChangeListener != null) onMyLocationChangeListener.onMyLocationChange(location);
    }

    // ---- listeners

    /** Nothing is drawn here, so no info window view is asked of the adapter. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        onCameraMoveCanceledListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    /** The map is drawn as soon as it is laid out, so the callback comes on the next main-looper turn. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) handler.post(callback::onMapLoaded);
    }

    // ---- touches on the map view. A marker's icon is taken as 48 dp square above its point, an
    // open info window as 160 x 64 dp above the icon.

    private void tap(Point point) {
        Projection projection = getProjection();
        for (int i = shapes.size() - 1; i >= 0; i--) {
            if (shapes.get(i) instanceof Marker) {
                Marker marker = (Marker) shapes.get(i);
                if (marker.isInfoWindowShown() && hits(projection, marker, point, 80, 112, 48)) {
                    if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
                    return;
                }
            }
        }
        Marker marker = markerAt(projection, point, false);
        if (marker != null) {
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                // The real map's default: open the info window (if there is a title) and centre the marker.
                if (marker.getTitle() != null) marker.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
            return;
        }
        for (int i = shapes.size() - 1; i >= 0; i--) {
            if (shapes.get(i) instanceof Polygon) {
                Polygon polygon = (Polygon) shapes.get(i);
                if (polygon.isVisible() && polygon.isClickable() && inside(projection, polygon.getPoints(), point)) {
                    if (onPolygonClickListener != null) onPolygonClickListener.onPolygonClick(polygon);
                    return;
                }
            }
        }
        for (Object shape : shapes) {
            if (shape instanceof Marker) ((Marker) shape).hideInfoWindow();
        }
        if (onMapClickListener != null) onMapClickListener.onMapClick(projection.fromScreenLocation(point));
    }

    private void longPress(Point point) {
        Projection projection = getProjection();
        dragged = markerAt(projection, point, true);
        if (dragged != null) {
            if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDragStart(dragged);
        } else if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(projection.fromScreenLocation(point));
        }
    }

    private void drag(MotionEvent e) {
        Marker marker = dragged;
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            marker.setPosition(getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
            if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDrag(marker);
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragged = null;
            if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDragEnd(marker);
        }
    }

    private Marker markerAt(Projection projection, Point point, boolean draggableOnly) {
        for (int i = shapes.size() - 1; i >= 0; i--) {
            if (shapes.get(i) instanceof Marker) {
                Marker marker = (Marker) shapes.get(i);
                if (marker.isVisible() && (!draggableOnly || marker.isDraggable()) && hits(projection, marker, point, 24, 48, 0)) {
                    return marker;
                }
            }
        }
        return null;
    }

    /** Whether the point is within halfWidth dp either side of the marker and from above to below dp over it. */
    private boolean hits(Projection projection, Marker marker, Point point, int halfWidth, int above, int below) {
        float density = projection.density;
        Point at = projection.toScreenLocation(marker.getPosition());
        return Math.abs(point.x - at.x) <= halfWidth * density
                && point.y >= at.y - above * density && point.y <= at.y - below * density;
    }

    /** Even-odd test of the point against the outline drawn on the screen. */
    private static boolean inside(Projection projection, List<LatLng> outline, Point point) {
        boolean inside = false;
        for (int i = 0, j = outline.size() - 1; i < outline.size(); j = i++) {
            Point a = projection.toScreenLocation(outline.get(i));
            Point b = projection.toScreenLocation(outline.get(j));
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (double) (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    // ---- callbacks and listeners the app implements

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /** @deprecated as in the real library: use OnCameraIdleListener. */
    @Deprecated
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    /** @deprecated as in the real library: use a LocationSource or the fused location client. */
    @Deprecated
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
}
