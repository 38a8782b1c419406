/*
 * Shows one recorded hunt on a map and replays it. onCreateView reads the hunt's id and time range
 * from the arguments and sizes a seek bar of 10-unit steps. onMapReady loads stickers and builds,
 * per dog, a tracker in dogPolylines and a row in statisticsItems, in the same order so one index
 * addresses both. After LoadGpsTask fills the tracks it starts playback. Each step runs
 * PlaybackRunnable on a new thread to fetch every dog's latest row at the step's time, applies it
 * on the UI thread and lets PlaybackHandler post the next step. The screen also renames and
 * deletes the hunt and exports KML and GPX files.
 */
package app.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.BaseApplication;
import com.zenvera.gspathfinder.activity.MainActivity2;
import com.zenvera.gspathfinder.service.BTConnectionService;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import app.adapter.DogStatusAdapter;
import app.db.DogDatabase;
import app.dialog.AppUtils;
import app.dialog.GpxWriter;
import app.dialog.KmlExporter;
import app.dialog.OfflineTileProvider;
import app.list.ScaleBarView;
import app.list.TouchFrameLayout;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import app.model.RouteProgress;
import app.model.TrackPoint;
import app.touch.TouchTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnMapReadyCallback because onCreateView passes this fragment to getMapAsync. Setup
 * that needs the map, including enabling the playback controls, waits for onMapReady.
 */
public class HistoryMapFragment extends Fragment implements OnMapReadyCallback {
    public static final int ZERO_INDEX = 0;

    /**
     * Each empty message 0 on this handler runs one playback step. It is created in onCreateView,
     * and every path that starts or stops playback posts to it or clears it.
     */
    public PlaybackHandler playbackHandler;
    public RelativeLayout relLayoutEdit;
    public TextView tvTitle;
    public TextView tvLocation;
    public TextView tvStart;
    public TextView tvEnd;
    public FrameLayout frName;
    /**
     * Full-screen loading overlay whose touch listener swallows touches. Seeking, rewinding,
     * fast-forwarding, loading and file saving show it, and the code that finishes that work hides
     * it.
     */
    public FrameLayout pbLoading;
    public EditText etEditName;
    public LatLng lastLatLng;
    public TextView tvCompetition;
    public LoadGpsTask loadDogTask;
    public ScaleBarView scaleBarView;
    public TextView tvScale;
    public ImageView ivScale;
    public FrameLayout frMapParent;
    public Menu menu;
    public HistoryCallbacks callbacks;
    /**
     * Thread running the latest PlaybackRunnable. It is replaced on every step and interrupted
     * when playback stops or the position jumps.
     */
    public Thread playbackThread;
    public GoogleMap googleMap;
    /**
     * The most recent step. Older runnables compare themselves with this field and drop their
     * results once a newer step has been created.
     */
    public PlaybackRunnable playbackRunnable;
    public TouchFrameLayout mapContainer;
    public Context context;
    public DogDatabase dbHelper;
    /**
     * Shared TrackingController instance; sticker icons and the length and speed units are read
     * from it.
     */
    public TrackingController colorSettings;
    /**
     * Set only in onMapReady, when the map type is 0 and a last location is known; tileOverlay is
     * set in the same case.
     */
    public OfflineTileProvider tileProvider;
    public TileOverlay tileOverlay;
    public ListView listStatistics;
    public DogStatusAdapter statisticsAdapter;
    /**
     * One row per tracked dog, in the same order as dogPolylines. Playback and updateMarkers
     * update row i for the i-th tracker, so the two collections must gain and lose entries
     * together.
     */
    public ArrayList<RouteProgress> statisticsItems;
    /**
     * Trackers keyed by dogId. LinkedHashMap keeps the order in which onMapReady read the
     * HUNTING_DOG rows, and the statistics index relies on that order. Set to null in onDestroy.
     */
    public LinkedHashMap<Integer, DogMarkerTracker> dogPolylines;
    /**
     * Dogs switched off in the statistics list. The playback UI update skips them, so their marker
     * and trail stay as the row click left them.
     */
    public ArrayList<Integer> hiddenDogIds;
    /**
     * Raw map from dogId to an ArrayList of TrackPoint. onMapReady puts an empty list for each
     * tracked dog, and LoadGpsTask appends every GPS row to it, so addStartEndMarkers and the
     * exporters see the whole track.
     */
    public HashMap dogGpsMap;
    public View rootView;
    public SupportMapFragment mapFragment;
    public ConstraintLayout layoutStatistics;
    public SeekBar seekBarHistory;
    public ImageButton btPlay;
    public ImageButton btPrev;
    public ImageButton btNext;
    /**
     * Primary key of the hunt, from the hid argument. Every query, snapshot path and export file
     * name in this class uses it.
     */
    public int historyId = 0;
    public int position = 0;
    /**
     * Playback times are offsets added to this value. A step at offset t shows the rows with
     * regdate at or below startTime + t.
     */
    public double startTime = 0.0d;
    public double endTime = 0.0d;
    /**
     * Passed to every time formatter. Playback and LoadGpsTask also copy it into each tracker's
     * sequence field.
     */
    public int gmtOffset = 0;
    public int competitionMode = 0;
    public String locationName = "";
    public HashMap<Integer, TrackPoint> latestPoints = new HashMap<>();
    /**
     * Playback flag. setPlaying takes the current value and does the opposite action without
     * changing it, so every caller calls setPlaying(playing) and then flips this flag itself.
     */
    public boolean playing = false;
    /**
     * Offset from startTime of the current step. Every path that moves the seek bar keeps it equal
     * to progress times 10.
     */
    public long currentPlaybackTime = 0;
    /**
     * Number of steps computed in onCreateView. PlaybackHandler stops once the seek bar's progress
     * passes this value.
     */
    public int maxProgress = 0;
    /**
     * One MarkerOptions reused for all stickers in onMapReady. Each row overwrites the position,
     * and for known types the snippet and icon, before addMarker is called.
     */
    public MarkerOptions stickerMarkerOptions = new MarkerOptions();
    /**
     * Set while the KML/GPX thread runs. It is cleared when the edit-back broadcast arrives while
     * the overlay is still showing.
     */
    public boolean savingFile = false;
    /**
     * When true, onResume clears the menu once and resets the flag.
     */
    public boolean pendingMenuReset = false;
    /**
     * Chooses what onCreateOptionsMenu inflates: true gives the map menu, false gives the
     * name-edit menu.
     */
    public boolean editMenuMode = true;
    /**
     * LoadGpsTask checks this between rows and while drawing, so setting it stops loading early.
     */
    public boolean cancelled = false;
    /**
     * PNG bytes of the first map snapshot. They are filled once and reused by later snapshot
     * callbacks.
     */
    public byte[] snapshotBytes = null;
    public int snapshotQuality = 110;
    public File kmlFile = null;
    public File gpxFile = null;
    /**
     * Lets background threads toggle the loading overlay: message 1 shows it, message 2 hides it,
     * and other codes are ignored. The no-argument Handler binds to the Looper of the thread that
     * constructs the fragment.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1:
                    HistoryMapFragment.this.pbLoading.setVisibility(View.VISIBLE);
                    return;
                case 2:
                    HistoryMapFragment.this.pbLoading.setVisibility(View.GONE);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Handles the two back actions registered in onCreateView and unregistered in onDestroy.
     * HISTORY_EDIT_BACK closes the edit panel; HISTORY_NAME_BACK closes the rename panel.
     */
    public final BroadcastReceiver historyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("com.zenvera.btle.action.HISTORY_EDIT_BACK".equals(intent.getAction())) {
                    // If the save thread's overlay is still up, going back also ends the saving
                    // state.
                    if (pbLoading.isShown()) {
                        savingFile = false;
                        pbLoading.setVisibility(View.GONE);
                    }
                    relLayoutEdit.setVisibility(View.GONE);
                    tvTitle.setSelected(false);
                    tvLocation.setSelected(false);
                    tvStart.setSelected(false);
                    tvEnd.setSelected(false);
                    // The menu is rebuilt only when a host listens. Setting editMenuMode to true
                    // makes later onCreateOptionsMenu calls inflate the map menu as well.
                    if (callbacks != null) {
                        menu.clear();
                        editMenuMode = true;
                        HistoryMapFragment.this.setHasOptionsMenu(true);
                        HistoryMapFragment.this.getActivity().getMenuInflater().inflate(R.menu.menu_history_map, menu);
                        callbacks.onEditCancelled();
                    }
                }
                if ("com.zenvera.btle.action.HISTORY_NAME_BACK".equals(intent.getAction())) {
                    ((InputMethodManager) HistoryMapFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etEditName.getWindowToken(), 0);
                    // Waits 100 ms after hiding the keyboard before sliding the name panel out.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Both axes use type 1 (RELATIVE_TO_SELF). X moves from 0 to 1.0 of
                            // the panel's own width while Y stays at 0, so the panel slides out to
                            // the right.
                            TranslateAnimation animate = new TranslateAnimation(1, 0.0f, 1, 1.0f, 1, 0.0f, 1, 0.0f);
                            animate.setDuration(100);
                            frName.setAnimation(animate);
                            frName.setVisibility(View.GONE);
                            if (callbacks != null) {
                                menu.clear();
                                HistoryMapFragment.this.getActivity().getMenuInflater().inflate(R.menu.menu_history_map, HistoryMapFragment.this.menu);
                                // findItem returns null for an item the inflated menu lacks. Each
                                // try block keeps one missing item from stopping the remaining
                                // steps.
                                try {
                                    HistoryMapFragment.this.menu.findItem(R.id.action_edit).setVisible(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    HistoryMapFragment.this.menu.findItem(R.id.action_save).setVisible(false);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                                HistoryMapFragment.this.setHasOptionsMenu(false);
                                callbacks.onNameEditCancelled();
                            }
                        }
                    }, 100);
                }
            }
        }
    };
    /**
     * Opens the rename panel. It slides in from the right (X from 1.0 to 0 of its width), shows
     * the current name as hint with empty text, and swaps to the name menu with save visible.
     * editMenuMode false makes later menu rebuilds keep the name menu.
     */
    public View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TranslateAnimation animationShow = new TranslateAnimation(1, 1.0f, 1, 0.0f, 1, 0.0f, 1, 0.0f);
            animationShow.setDuration(100);
            etEditName.setHint(locationName);
            etEditName.setText("");
            frName.setVisibility(View.VISIBLE);
            frName.setAnimation(animationShow);
            editMenuMode = false;
            HistoryMapFragment.this.setHasOptionsMenu(true);
            menu.clear();
            HistoryMapFragment.this.getActivity().getMenuInflater().inflate(R.menu.menu_history_name, menu);
            try {
                menu.findItem(R.id.action_save).setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (HistoryMapFragment.this.callbacks != null) {
                HistoryMapFragment.this.callbacks.onNameEditStarted();
            }
        }
    };
    /**
     * Asks for confirmation before deleting. NoOpDialogListener handles one button, and
     * RefreshClickListener, which receives this fragment, handles the other.
     */
    public View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppUtils.showDialogWithPositiveNegativeIds(HistoryMapFragment.this.getActivity(), R.string.alert, R.string.history_delete_message, R.string.cancel, R.string.edit_delete, new NoOpDialogListener(), new RefreshClickListener(HistoryMapFragment.this));
        }
    };
    /**
     * Checks storage access before sharing. On API 33 and up all three media read permissions must
     * be granted; below that, both external storage permissions must be granted. Missing access
     * triggers a request with code 7, and onRequestPermissionsResult then repeats the share step.
     */
    public View.OnClickListener exportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean permissionGranted;
            Fragment fragment = HistoryMapFragment.this;
            if (Build.VERSION.SDK_INT >= 33) {
                permissionGranted = ContextCompat.checkSelfPermission(fragment.getActivity(), "android.permission.READ_MEDIA_IMAGES") == 0 && ContextCompat.checkSelfPermission(fragment.getActivity(), "android.permission.READ_MEDIA_AUDIO") == 0 && ContextCompat.checkSelfPermission(fragment.getActivity(), "android.permission.READ_MEDIA_VIDEO") == 0;
            } else {
                permissionGranted = ContextCompat.checkSelfPermission(fragment.getActivity(), "android.permission.READ_EXTERNAL_STORAGE") == 0 && ContextCompat.checkSelfPermission(fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
            }
            if (!permissionGranted) {
                if (Build.VERSION.SDK_INT >= 33) {
                    HistoryMapFragment.this.requestPermissions(new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO"}, 7);
                } else {
                    HistoryMapFragment.this.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 7);
                }
            } else {
                // Playback is stopped first, using the setPlaying(playing) then flip pattern, so
                // no step runs while the share thread works.
                if (HistoryMapFragment.this.playing) {
                    HistoryMapFragment.this.setPlaying(HistoryMapFragment.this.playing);
                    HistoryMapFragment.this.playing = !HistoryMapFragment.this.playing;
                }
                new KmlShareThread(HistoryMapFragment.this).start();
            }
        }
    };
    /**
     * Destination of the export document the user picked, opened in onActivityResult. Both this
     * stream and parcelFd are closed there after the copy.
     */
    public FileOutputStream outputStream = null;
    public ParcelFileDescriptor parcelFd = null;

    /**
     * Implemented by the host activity, which onAttach casts to this interface. The fragment
     * reports attach and detach, entering and leaving the edit panel, a saved title, and starting
     * and cancelling a rename.
     */
    public interface HistoryCallbacks {
        void onEditCancelled();

        void onEditMode();

        void onEditSaved();

        void onHostAttached();

        void onHostPaused();

        void onNameEditCancelled();

        void onNameEditStarted();
    }

    /**
     * Does nothing when pressed; used as one of the delete dialog's button listeners.
     */
    public static class NoOpDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /** Swallows touches so the map cannot be used while loading. */
    public static class ConsumeTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return true;
        }
    }

    /**
     * Static, with only a WeakReference to the fragment, so queued delayed messages do not hold
     * the fragment. Once the fragment has been collected, messages are ignored.
     */
    public static class PlaybackHandler extends Handler {
        public final WeakReference<HistoryMapFragment> fragmentRef;

        public PlaybackHandler(HistoryMapFragment activity) {
            fragmentRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HistoryMapFragment activity = fragmentRef.get();
            if (activity != null) {
                // Steps continue while progress is at most maxProgress. Example: with maxProgress
                // 11, the steps at progress 0 through 11 run and progress reaches 12, the bar's
                // max, so the next message takes the reset branch.
                if (activity.seekBarHistory.getProgress() <= activity.maxProgress) {
                    // The step uses the time before the increment, so progress p shows the state
                    // at startTime + 10 * p. The current wall clock is passed so the step can pace
                    // the next message.
                    activity.startPlayback(activity.currentPlaybackTime, System.currentTimeMillis());
                    activity.currentPlaybackTime = (long) (((double) activity.currentPlaybackTime) + 10.0d);
                    activity.seekBarHistory.setProgress(activity.seekBarHistory.getProgress() + 1);
                } else {
                    // Playback has passed the end. Time returns to 0, and the rest of the reset
                    // runs on the UI thread through DeferredResetRunnable.
                    activity.currentPlaybackTime = 0;
                    if (activity.getActivity() != null) {
                        activity.getActivity().runOnUiThread(new DeferredResetRunnable(activity));
                    }
                }
            }
        }
    }

    /**
     * Adds a start marker and a stop marker for one dog, at the first and last points of its list
     * in dogGpsMap. The dog must have a list there, which onMapReady creates for each tracker.
     * With an empty list both markers go on the tracker's current location, and nothing is added
     * if that has no position. The Start and Stop snippets are shown by the info window adapter
     * set in onMapReady.
     */
    public static void addStartEndMarkers(HistoryMapFragment activity, int dogId, DogMarkerTracker polylineInfo) {
        ArrayList<TrackPoint> gpsList = (ArrayList<TrackPoint>) activity.dogGpsMap.get(dogId);
        LatLng startPoint;
        LatLng endPoint;
        if (gpsList.size() == 0) {
            startPoint = polylineInfo.currentLocation.position;
            if (startPoint == null) {
                return;
            }
            endPoint = startPoint;
        } else {
            startPoint = gpsList.get(0).position;
            // With a single point both branches pick index 0, so the two markers share one spot.
            endPoint = gpsList.size() == 1 ? gpsList.get(0).position : gpsList.get(gpsList.size() - 1).position;
        }
        MarkerOptions startOption = new MarkerOptions();
        startOption.position(startPoint);
        startOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.history_start_marker));
        startOption.snippet("Start");
        activity.googleMap.addMarker(startOption);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(endPoint);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.history_end_marker));
        markerOptions.snippet("Stop");
        activity.googleMap.addMarker(markerOptions);
    }

    /**
     * Moves the camera so the trackers are in view with 80 dp padding. A tracker with a trail adds
     * its first point unless paused; one without a trail adds its current position. If nothing was
     * included, build() throws IllegalStateException, the catch logs it, and the camera stays
     * where it was.
     */
    public final void fitMapBounds() {
        try {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            if (this.dogPolylines != null && this.dogPolylines.size() != 0) {
                for (Integer intValue : this.dogPolylines.keySet()) {
                    int key = intValue;
                    DogMarkerTracker status = this.dogPolylines.get(key);
                    Polyline trail = status.trail;
                    if (trail != null) {
                        if (trail.getPoints() != null && trail.getPoints().size() != 0 && !status.isPaused) {
                            boundsBuilder.include((LatLng) trail.getPoints().get(0));
                        }
                        continue;
                    }
                    boundsBuilder.include(status.currentLocation.position);
                }
            }
            final LatLngBounds latLngBounds = boundsBuilder.build();
            final int padding = AppUtils.dpToPx(getActivity(), 80);
            // newLatLngBounds with explicit width and height needs a measured view. Before the
            // first layout the size is 0, so the move is deferred to a global layout listener that
            // removes itself after running once.
            if (this.mapFragment.getView().getWidth() != 0 && this.mapFragment.getView().getHeight() != 0) {
                this.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, this.mapFragment.getView().getWidth(), this.mapFragment.getView().getHeight(), padding));
            } else {
                this.mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver viewTreeObserver = mapFragment.getView().getViewTreeObserver();
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, mapFragment.getView().getWidth(), mapFragment.getView().getHeight(), padding));
                        viewTreeObserver.removeGlobalOnLayoutListener(this);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A fresh map is used for every call, so points from the previous position never carry over.
     * A new runnable is created with the inputs and started on a new thread each time.
     */
    public final void startPlayback(long playbackPosition, long startInterval) {
        // Example: startTime 1000 and playbackPosition 120 give a cutoff of 1120, so each dog is
        // drawn at its last row at or before 1120.
        double specificTime = this.startTime + ((double) playbackPosition);
        HashMap<Integer, TrackPoint> gmPointsMap = new HashMap<>();
        this.playbackRunnable = new PlaybackRunnable(this.dogPolylines, gmPointsMap, specificTime, startInterval);
        // An older thread that is still running is interrupted. Whether or not it stops, its UI
        // update is dropped, because playbackRunnable already points at the new runnable.
        if (this.playbackThread != null && this.playbackThread.isAlive()) {
            this.playbackThread.interrupt();
            this.playbackRunnable.running = false;
            this.playbackThread = new Thread(this.playbackRunnable);
            this.playbackThread.start();
        } else {
            this.playbackRunnable.running = false;
            this.playbackThread = new Thread(this.playbackRunnable);
            this.playbackThread.start();
        }
    }

    /**
     * Takes the current playing state and acts against it. true stops playback by clearing every
     * queued step, interrupting the worker and showing the play icon. false shows the pause icon,
     * rewinds the bar to 0 if it is past the end, and sends the first step. The playing field
     * itself is left to the caller.
     */
    public final void setPlaying(boolean playing2) {
        if (playing2) {
            this.playbackHandler.removeMessages(0);
            this.playbackHandler.removeCallbacks(this.playbackRunnable);
            this.playbackHandler.removeCallbacksAndMessages(null);
            if (this.playbackThread != null) {
                this.playbackThread.interrupt();
            }
            this.btPlay.setImageResource(R.drawable.history_play_icon);
        } else {
            this.btPlay.setImageResource(R.drawable.history_pause_icon);
            if (this.seekBarHistory.getProgress() > this.maxProgress) {
                this.seekBarHistory.setProgress(0);
            }
            this.playbackHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Applies one position map to every tracker in dogPolylines order. A dog with a point gets its
     * marker moved and its statistics row updated; a dog without one loses its marker and trail.
     * The index advances for every tracker, so index i matches the i-th statistics row.
     */
    public final void updateMarkers(HashMap<Integer, TrackPoint> positionDataMap) {
        if (this.dogPolylines != null && this.dogPolylines.size() != 0) {
            int positionIndex = 0;
            for (Integer intValue : this.dogPolylines.keySet()) {
                int key = intValue;
                DogMarkerTracker markerTracker = this.dogPolylines.get(key);
                TrackPoint positionData = positionDataMap.get(key);
                if (positionData == null) {
                    if (this.dogPolylines.get(key).mainMarker != null) {
                        this.dogPolylines.get(key).mainMarker.remove();
                        this.dogPolylines.get(key).mainMarker = null;
                    }
                    if (this.dogPolylines.get(key).trail != null) {
                        this.dogPolylines.get(key).trail.remove();
                        this.dogPolylines.get(key).trail = null;
                    }
                } else {
                    this.dogPolylines.get(key).updateMarker(this.googleMap, positionData.position, positionData.mode, markerTracker.markerMode, markerTracker.markerView);
                    this.statisticsItems.get(positionIndex).update(positionData.mode, positionData.valid, positionData.altitude, positionData.radius, positionData.command);
                }
                positionIndex++;
            }
            this.statisticsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Finishes the two-stage export on API 30 and up: code 43 is the document picked for the KML
     * file and 44 the one for the GPX file. The temporary file is copied into the picked document
     * and everything is closed. After the KML stage the GPX save picker opens with code 44. A
     * result other than RESULT_OK, such as a cancelled picker, ends the chain.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if ((requestCode == 43 || requestCode == 44) && resultCode == Activity.RESULT_OK) {
            Uri uri = resultData.getData();
            try {
                // Mode "w" opens the chosen document for writing as a file descriptor, which the
                // FileOutputStream then wraps.
                this.parcelFd = getContext().getContentResolver().openFileDescriptor(uri, "w");
                this.outputStream = new FileOutputStream(this.parcelFd.getFileDescriptor());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // If the KML destination cannot be opened, the flow still moves on to the GPX
                // picker; a GPX destination that cannot be opened just ends the export.
                if (requestCode == 43) {
                    startActivityForResult(new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("text/gpx").putExtra("android.intent.extra.TITLE", this.gpxFile.getName()), 44);
                }
                return;
            }
            FileChannel outputChannel = null;
            FileChannel inputChannel = null;
            try {
                if (requestCode == 43) {
                    inputChannel = new FileInputStream(this.kmlFile).getChannel();
                } else {
                    inputChannel = new FileInputStream(this.gpxFile).getChannel();
                }
                outputChannel = this.outputStream.getChannel();
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
            }
            try {
                // transferTo copies the whole temporary file starting at offset 0. If the temporary
                // file could not be opened above, the channel is still null and this line throws.
                inputChannel.transferTo(0, inputChannel.size(), outputChannel);
                try {
                    inputChannel.close();
                    outputChannel.close();
                    this.outputStream.close();
                    this.parcelFd.close();
                    // Only the KML stage chains on to the GPX picker, whose result comes back here
                    // with code 44.
                    if (requestCode == 43) {
                        startActivityForResult(new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("text/gpx").putExtra("android.intent.extra.TITLE", this.gpxFile.getName()), 44);
                    }
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            } catch (IOException e4) {
                e4.printStackTrace();
                try {
                    inputChannel.close();
                    outputChannel.close();
                    this.outputStream.close();
                    this.parcelFd.close();
                    // The same closing and chaining also run after a failed copy, and in the
                    // Throwable branch below before the error is rethrown.
                    if (requestCode == 43) {
                        startActivityForResult(new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("text/gpx").putExtra("android.intent.extra.TITLE", this.gpxFile.getName()), 44);
                    }
                } catch (IOException e5) {
                    e5.printStackTrace();
                }
            } catch (Throwable th) {
                try {
                    inputChannel.close();
                    outputChannel.close();
                    this.outputStream.close();
                    this.parcelFd.close();
                    if (requestCode == 43) {
                        startActivityForResult(new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("text/gpx").putExtra("android.intent.extra.TITLE", this.gpxFile.getName()), 44);
                    }
                } catch (IOException e6) {
                    e6.printStackTrace();
                }
                throw th;
            }
            Log.d("Dev ", " uri : " + uri.getPath() + "putExtra(Intent.EXTRA_TITLE, file.getName()) : " + resultData.getData());
        }
    }

    @Override
    public void onAttach(Context context2) {
        // Whatever getActivity() returns must implement HistoryCallbacks, otherwise this cast throws.
        this.callbacks = (HistoryCallbacks) getActivity();
        this.callbacks.onHostAttached();
        super.onAttach(context2);
    }

    @Override
    public void onCreate(Bundle state) {
        // Both singletons are fetched with the host activity as context. Every query in this class
        // goes through the helper's database field.
        this.context = getActivity();
        this.colorSettings = TrackingController.getInstance(this.context);
        this.dbHelper = DogDatabase.getInstance(this.context);
        super.onCreate(state);
    }

    /**
     * Clears and rebuilds the menu according to editMenuMode each time. The instance is kept in
     * the menu field so the listeners and the receiver can clear and re-inflate it later.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu2, MenuInflater menuInflater) {
        menu2.clear();
        if (this.editMenuMode) {
            menuInflater.inflate(R.menu.menu_history_map, menu2);
        } else {
            menuInflater.inflate(R.menu.menu_history_name, menu2);
        }
        this.menu = menu2;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A root view kept from an earlier call is detached from its old parent, and the previous
        // map child fragment is removed, before inflating again.
        View oldRoot = this.rootView;
        if (oldRoot != null) {
            ViewGroup parent = (ViewGroup) oldRoot.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }
        }
        if (this.mapFragment != null) {
            getChildFragmentManager().beginTransaction().remove(this.mapFragment).commit();
        }
        try {
            // If inflation fails, the exception is only logged and rootView keeps its previous
            // value.
            this.rootView = layoutInflater.inflate(R.layout.fragment_gmaps, viewGroup, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvera.btle.action.HISTORY_EDIT_BACK");
        filter.addAction("com.zenvera.btle.action.HISTORY_NAME_BACK");
        // Paired with unregisterReceiver in onDestroy.
        this.context.registerReceiver(this.historyReceiver, filter);
        // The arguments supply hid, position, start, end, gmt, competition and location. Start and
        // end are truncated to whole numbers by the cast to long.
        this.historyId = getArguments().getInt("hid");
        this.position = getArguments().getInt("position");
        this.startTime = (double) ((long) getArguments().getDouble("start"));
        this.endTime = (double) ((long) getArguments().getDouble("end"));
        Cursor cursor = this.dbHelper.database.rawQuery("SELECT max(regdate) FROM HUNTING_GPS WHERE hid = " + this.historyId + ";", null);
        cursor.moveToFirst();
        try {
            // When end lies before start, the latest regdate recorded for this hunt replaces it.
            if (this.endTime < this.startTime) {
                this.endTime = cursor.getDouble(0);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            cursor.close();
        }
        double startTime1 = this.startTime;
        double endTime1 = this.endTime;
        // Counts steps of 10, or of 1 when the hunt spans less than 10, from start up to end, plus
        // one. Example: start 1000 and end 1100 run the loop at 1000, 1010 ... 1090, ten times, so
        // maxProgress is 11. Start 1000 and end 1005 use delta 1 and give 6; equal times give 1.
        long delta = 10;
        if (endTime1 - startTime1 < ((double) 10)) {
            delta = 1;
        }
        int size = 1;
        for (double time = startTime1; time < endTime1; time += (double) delta) {
            size++;
        }
        this.maxProgress = size;
        this.gmtOffset = getArguments().getInt("gmt");
        this.competitionMode = getArguments().getInt("competition");
        this.locationName = getArguments().getString("location");
        this.frMapParent = (FrameLayout) this.rootView.findViewById(R.id.fr_map_parent);
        this.layoutStatistics = (ConstraintLayout) this.rootView.findViewById(R.id.layout_statistics);
        this.listStatistics = (ListView) this.rootView.findViewById(R.id.list_statistics);
        this.tvScale = (TextView) this.rootView.findViewById(R.id.tv_scale);
        this.ivScale = (ImageView) this.rootView.findViewById(R.id.iv_scale);
        this.dogGpsMap = new HashMap<>();
        this.hiddenDogIds = new ArrayList<>();
        this.statisticsItems = new ArrayList<>();
        this.editMenuMode = true;
        setHasOptionsMenu(true);
        this.seekBarHistory = (SeekBar) this.rootView.findViewById(R.id.sb_history);
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        // Tints the progress layer of the bar's LayerDrawable and the thumb with marker_text.
        // SRC_ATOP keeps each drawable's own alpha shape.
        LayerDrawable layer = (LayerDrawable) this.seekBarHistory.getProgressDrawable().getCurrent();
        Drawable progress = layer.findDrawableByLayerId(android.R.id.progress);
        Drawable thumb = this.seekBarHistory.getThumb();
        Context context2 = getActivity();
        progress.setColorFilter(new PorterDuffColorFilter(context2.getColor(R.color.marker_text), mode));
        thumb.setColorFilter(new PorterDuffColorFilter(getActivity().getColor(R.color.marker_text), mode));
        layer.setDrawableByLayerId(android.R.id.progress, progress);
        this.tvCompetition = (TextView) this.rootView.findViewById(R.id.tv_competition);
        // Mode 0 hides the label. Mode 1 shows the tracking-only text in history_main_color, and
        // any other value shows the ukc_mode text with a fixed color.
        if (this.competitionMode == 0) {
            this.tvCompetition.setVisibility(View.GONE);
        } else {
            if (this.competitionMode == 1) {
                this.tvCompetition.setText(R.string.tracking_only_mode);
                this.tvCompetition.setTextColor(getActivity().getColor(R.color.history_main_color));
            } else {
                this.tvCompetition.setText(R.string.ukc_mode);
                this.tvCompetition.setTextColor(-65536);
            }
            this.tvCompetition.setVisibility(View.VISIBLE);
        }
        ((TextView) this.rootView.findViewById(R.id.tv_current_time)).setText(AppUtils.formatTimeOfDay(this.startTime, this.gmtOffset));
        ((TextView) this.rootView.findViewById(R.id.tv_total_time)).setText(AppUtils.formatTimeOfDay(this.endTime, this.gmtOffset));
        this.pbLoading = (FrameLayout) this.rootView.findViewById(R.id.pb_loading);
        // Swallowing touches on the overlay keeps the map and controls beneath it from reacting
        // while work runs.
        this.pbLoading.setOnTouchListener(new ConsumeTouchListener());
        this.playbackHandler = new PlaybackHandler(this);
        this.relLayoutEdit = (RelativeLayout) this.rootView.findViewById(R.id.rel_edit);
        ((FrameLayout) this.rootView.findViewById(R.id.fr_title)).setOnClickListener(this.editClickListener);
        ((FrameLayout) this.rootView.findViewById(R.id.fr_email)).setOnClickListener(this.exportClickListener);
        ((FrameLayout) this.rootView.findViewById(R.id.fr_file_create)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the KML and GPX files on a worker thread, after stopping playback with
                // the setPlaying(playing) then flip pattern.
                if (HistoryMapFragment.this.playing) {
                    HistoryMapFragment.this.setPlaying(HistoryMapFragment.this.playing);
                    HistoryMapFragment.this.playing = !HistoryMapFragment.this.playing;
                }
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        HistoryMapFragment.this.savingFile = true;
                        // Message 1 shows the overlay from this worker thread; message 2 at the
                        // end of run hides it.
                        HistoryMapFragment.this.uiHandler.sendEmptyMessage(1);
                        String strStartDateTime = AppUtils.formatIsoTime(HistoryMapFragment.this.startTime, HistoryMapFragment.this.gmtOffset);
                        String strEndDateTime = AppUtils.formatIsoTime(HistoryMapFragment.this.endTime, HistoryMapFragment.this.gmtOffset);
                        // Colons from the ISO time are replaced with underscores so the string
                        // fits in file names. The same regDate is passed to GpxWriter.
                        String regDate = strStartDateTime.replaceAll(":", "_");
                        int sdkInt = Build.VERSION.SDK_INT;
                        File file;
                        // From API 30 on, the file goes to the app's private tmp directory and is
                        // later copied into a document the user picks. Below that, it goes to a
                        // folder named after the app on external storage.
                        if (sdkInt >= 30) {
                            file = new File(HistoryMapFragment.this.context.getDir("tmp", 0).getPath() + "/", "Acme_pathfinder_" + HistoryMapFragment.this.historyId + "_" + regDate + ".kml");
                        } else {
                            file = new File(Environment.getExternalStorageDirectory() + "/" + HistoryMapFragment.this.context.getResources().getString(R.string.app_name), "Acme_pathfinder_" + HistoryMapFragment.this.historyId + "_" + regDate + ".kml");
                        }
                        // A file with the same name that already exists is reused rather than
                        // regenerated.
                        if (!file.exists()) {
                            file = new KmlExporter(HistoryMapFragment.this.context, HistoryMapFragment.this.dogPolylines, HistoryMapFragment.this.dogGpsMap, HistoryMapFragment.this.lastLatLng, HistoryMapFragment.this.historyId, strStartDateTime, strEndDateTime, HistoryMapFragment.this.gmtOffset).writeKml();
                        }
                        // Opens the document picker with code 43. onActivityResult copies kmlFile
                        // into the picked document and then asks for the GPX destination.
                        if (sdkInt >= 30) {
                            HistoryMapFragment.this.kmlFile = file;
                            HistoryMapFragment.this.startActivityForResult(new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("text/kml").putExtra("android.intent.extra.TITLE", file.getName()), 43);
                        }
                        // The GpxWriter instance is not kept. On API 30 and up, the written file
                        // is read from its static gpxFile field.
                        new GpxWriter(HistoryMapFragment.this.context, HistoryMapFragment.this.dogPolylines, HistoryMapFragment.this.dogGpsMap, HistoryMapFragment.this.historyId, regDate, HistoryMapFragment.this.gmtOffset);
                        if (sdkInt >= 30) {
                            HistoryMapFragment.this.gpxFile = GpxWriter.gpxFile;
                        }
                        Activity host = HistoryMapFragment.this.getActivity();
                        // The information dialog appears only when a KML file exists and the
                        // fragment still has a host activity.
                        if (file != null && host != null) {
                            host.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(HistoryMapFragment.this.getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog).setMessage("KML and GPS files will be saved in the PATHFINDER folder under the Internal Storage.").setTitle("Save file").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setCancelable(false).show();
                                }
                            });
                        }
                        HistoryMapFragment.this.uiHandler.sendEmptyMessage(2);
                    }
                }.start();
            }
        });
        this.tvTitle = (TextView) this.rootView.findViewById(R.id.tv_title);
        this.tvTitle.setText(this.locationName);
        this.tvLocation = (TextView) this.rootView.findViewById(R.id.tv_location);
        this.tvStart = (TextView) this.rootView.findViewById(R.id.tv_start);
        this.tvStart.setText(AppUtils.formatDateTime(getActivity(), this.startTime, this.gmtOffset));
        this.tvEnd = (TextView) this.rootView.findViewById(R.id.tv_end);
        this.tvEnd.setText(AppUtils.formatDateTime(getActivity(), this.endTime, this.gmtOffset));
        ((Button) this.rootView.findViewById(R.id.btn_delete)).setOnClickListener(this.deleteClickListener);
        this.frName = (FrameLayout) this.rootView.findViewById(R.id.fr_name);
        this.etEditName = (EditText) this.rootView.findViewById(R.id.et_edit_name);
        this.etEditName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the field makes it editable again after Enter has turned focus off.
                etEditName.setFocusable(true);
                etEditName.setFocusableInTouchMode(true);
            }
        });
        this.etEditName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only key-down (action 0) of Enter (keycode 66) is consumed: the keyboard is
                // hidden and the field stops taking focus. All other keys go on to the field.
                if (event.getAction() != 0 || keyCode != 66) {
                    return false;
                }
                ((InputMethodManager) HistoryMapFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etEditName.getWindowToken(), 0);
                etEditName.setFocusable(false);
                etEditName.setFocusableInTouchMode(false);
                return true;
            }
        });
        this.etEditName.setHintTextColor(-7829368);
        this.etEditName.setHint(this.locationName);
        // The bar and the three buttons stay disabled until onMapReady has built the trackers.
        this.seekBarHistory.setEnabled(false);
        // Max is maxProgress + 1 so the bar can go one step past the last playable step, which is
        // how PlaybackHandler detects the end.
        this.seekBarHistory.setMax(this.maxProgress + 1);
        this.seekBarHistory.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sets the time from the released position (progress times 10), clears queued
                // steps and runs one step there. playing is not changed, so when it is true the
                // step's UI update schedules the next one and playback continues from the new
                // spot.
                currentPlaybackTime = (long) (seekBar.getProgress() * 10);
                pbLoading.setVisibility(View.VISIBLE);
                playbackHandler.removeMessages(0);
                playbackHandler.removeCallbacks(playbackRunnable);
                playbackHandler.removeCallbacksAndMessages(null);
                if (playbackThread != null) {
                    playbackThread.interrupt();
                }
                startPlayback(currentPlaybackTime, System.currentTimeMillis());
            }
        });
        this.btPlay = (ImageButton) this.rootView.findViewById(R.id.bt_play);
        this.btPlay.setEnabled(false);
        this.btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setPlaying acts on the current state and the flag is flipped afterwards, so one
                // tap starts playback and the next stops it.
                setPlaying(playing);
                playing = !playing;
            }
        });
        this.btPrev = (ImageButton) this.rootView.findViewById(R.id.bt_prev);
        this.btPrev.setEnabled(false);
        this.btPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rewinds to the start: cancels queued steps, hides every trail, runs the step for
                // time 0, then updates markers and fits the camera to the trackers.
                pbLoading.setVisibility(View.VISIBLE);
                currentPlaybackTime = 0;
                playbackHandler.removeMessages(0);
                playbackHandler.removeCallbacks(playbackRunnable);
                playbackHandler.removeCallbacksAndMessages(null);
                if (playbackThread != null) {
                    playbackThread.interrupt();
                }
                seekBarHistory.setProgress(0);
                for (Integer intValue : dogPolylines.keySet()) {
                    int key = intValue;
                    DogMarkerTracker markerPositions = dogPolylines.get(key);
                    try {
                        Polyline trail = markerPositions.trail;
                        if (trail != null) {
                            trail.setVisible(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                startPlayback(currentPlaybackTime, System.currentTimeMillis());
                try {
                    updateMarkers(latestPoints);
                    fitMapBounds();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.btNext = (ImageButton) this.rootView.findViewById(R.id.bt_next);
        this.btNext.setEnabled(false);
        // Fast-forward. ACTION_DOWN (0) cancels queued steps and adds two steps; each ACTION_MOVE
        // (2) adds two more. On ACTION_UP (1) the time is set from the final progress and one step
        // runs. Example: a press with three move events adds 8 steps, that is 80 time units.
        // Returning false leaves the event to the button's normal handling.
        this.btNext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == 0) {
                    playbackHandler.removeMessages(0);
                    playbackHandler.removeCallbacks(playbackRunnable);
                    playbackHandler.removeCallbacksAndMessages(null);
                    if (playbackThread != null) {
                        playbackThread.interrupt();
                    }
                    event.getEventTime();
                    seekBarHistory.setProgress(seekBarHistory.getProgress() + 2);
                } else if (event.getAction() == 1) {
                    event.getEventTime();
                    pbLoading.setVisibility(View.VISIBLE);
                    currentPlaybackTime = (long) (seekBarHistory.getProgress() * 10);
                    playbackHandler.removeMessages(0);
                    playbackHandler.removeCallbacks(playbackRunnable);
                    playbackHandler.removeCallbacksAndMessages(null);
                    if (playbackThread != null) {
                        playbackThread.interrupt();
                    }
                    startPlayback(currentPlaybackTime, System.currentTimeMillis());
                } else if (event.getAction() == 2) {
                    seekBarHistory.setProgress(seekBarHistory.getProgress() + 2);
                }
                return false;
            }
        });
        ((ImageButton) this.rootView.findViewById(R.id.bt_statistics)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the statistics panel between VISIBLE and GONE.
                if (layoutStatistics.getVisibility() == View.GONE) {
                    layoutStatistics.setVisibility(View.VISIBLE);
                } else {
                    layoutStatistics.setVisibility(View.GONE);
                }
            }
        });
        // The map child fragment comes from the inflated layout; onMapReady runs once its map is
        // available.
        this.mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        this.mapFragment.getMapAsync(this);
        // Pauses playback while the map is touched and resumes it on release
        TouchTarget touchTarget = new TouchTarget() {
            @Override
            public void onTouchTarget(boolean off, MotionEvent motionEvent) {
                // Only touches whose Y lies within the map's parent frame count. When off is true
                // during playback, queued steps are cleared through setPlaying(true) without
                // flipping playing. When off is false and progress is before the end,
                // setPlaying(false) sends a new step, so playback continues.
                if (motionEvent.getY() >= ((float) frMapParent.getTop()) && motionEvent.getY() <= ((float) frMapParent.getBottom())) {
                    if (!off) {
                        if (seekBarHistory.getProgress() < maxProgress && playing) {
                            setPlaying(false);
                        }
                    } else {
                        if (playing) {
                            setPlaying(true);
                        }
                    }
                }
            }
        };
        // The inflated layout is wrapped in a TouchFrameLayout that reports touches to the target
        // above, and that wrapper is returned as the fragment's view.
        this.mapContainer = new TouchFrameLayout(getActivity(), touchTarget);
        this.mapContainer.addView(this.rootView);
        return this.mapContainer;
    }

    @Override
    public void onDestroy() {
        // historyReceiver is final and assigned at construction, so the receiver registered in
        // onCreateView is unregistered here. The dog maps are then dropped.
        if (this.historyReceiver != null) {
            this.context.unregisterReceiver(this.historyReceiver);
        }
        if (this.dogPolylines != null) {
            this.dogPolylines = null;
        }
        if (this.hiddenDogIds != null) {
            this.hiddenDogIds = null;
        }
        if (this.dogGpsMap != null) {
            this.dogGpsMap = null;
        }
        super.onDestroy();
    }

    /**
     * Tells the host it is losing this fragment before the detach completes.
     */
    @Override
    public void onDetach() {
        this.callbacks.onHostPaused();
        super.onDetach();
    }

    /**
     * action_edit opens the edit panel unless the loading overlay is showing, stopping playback
     * first. action_save stores the new title. Any other item returns false so the host can handle
     * it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_edit) {
            if (!this.pbLoading.isShown()) {
                if (this.playing) {
                    setPlaying(this.playing);
                    this.playing = !this.playing;
                }
                this.relLayoutEdit.setVisibility(View.VISIBLE);
                this.tvTitle.setSelected(true);
                this.tvLocation.setSelected(true);
                this.tvStart.setSelected(true);
                this.tvEnd.setSelected(true);
                if (this.callbacks != null) {
                    this.menu.findItem(R.id.action_edit).setVisible(false);
                    this.callbacks.onEditMode();
                }
            }
            return true;
        } else if (id != R.id.action_save) {
            return false;
        } else {
            // An empty name shows an alert and leaves the rename panel open.
            if (this.etEditName.getText().length() == 0) {
                AppUtils.showDialogWithNegativeButton(getActivity(), R.string.alert, R.string.edit_alert_name, R.string.dialog_ok);
            } else {
                // Hiding the keyboard uses flag 2 (HIDE_NOT_ALWAYS).
                String title = this.etEditName.getText().toString();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.etEditName.getWindowToken(), 2);
                ContentValues values = new ContentValues();
                values.put("title", title);
                // Writes the title to the HUNTING row whose idx is this hunt's id, then updates
                // the cached name and the title view.
                this.dbHelper.database.update("HUNTING", values, "idx=?", new String[]{String.valueOf(this.historyId)});
                this.locationName = title;
                this.tvTitle.setText(title);
                TranslateAnimation animate = new TranslateAnimation(1, 0.0f, 1, 1.0f, 1, 0.0f, 1, 0.0f);
                animate.setDuration(100);
                this.frName.setAnimation(animate);
                this.frName.setVisibility(View.GONE);
                this.relLayoutEdit.setVisibility(View.VISIBLE);
                this.tvTitle.setSelected(true);
                this.tvLocation.setSelected(true);
                this.tvStart.setSelected(true);
                this.tvEnd.setSelected(true);
                // Both menu items are hidden, and the host is told first about edit mode and then
                // about the save.
                if (this.callbacks != null) {
                    try {
                        this.menu.findItem(R.id.action_edit).setVisible(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        this.menu.findItem(R.id.action_save).setVisible(false);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    this.callbacks.onEditMode();
                    this.callbacks.onEditSaved();
                }
            }
            return true;
        }
    }

    /**
     * Stops playback when the fragment pauses, so the handler does not keep stepping; playing ends
     * false.
     */
    @Override
    public void onPause() {
        if (this.playing) {
            setPlaying(this.playing);
            this.playing = !this.playing;
        }
        super.onPause();
    }

    /**
     * Handles request code 7 from the export button, and the first grant result decides the
     * outcome. On success playback is stopped and the share thread started; otherwise a storage
     * permission dialog is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        if (requestCode == 7) {
            if (grantResult.length > 0 && grantResult[0] == 0) {
                if (this.playing) {
                    setPlaying(this.playing);
                    this.playing = !this.playing;
                }
                new KmlShareThread(this).start();
            } else {
                AppUtils.showCancelableNegativeDialogWithFlag(getActivity(), R.string.permission_storage_pop_title, R.string.permission_storage_pop_message, R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, false);
            }
        }
    }

    /**
     * A reset requested earlier clears the menu once, on the next resume.
     */
    @Override
    public void onResume() {
        if (this.pendingMenuReset) {
            this.pendingMenuReset = false;
            this.menu.clear();
        }
        super.onResume();
    }

    /**
     * Runs once the map exists. It styles the map, places stickers, and builds one tracker and one
     * statistics row per dog. It then wires the statistics list, info windows, offline tiles,
     * scale text and snapshot, and enables the playback controls. A LayoutReadyListener with the
     * hunt id is registered on the map view.
     */
    @Override
    public void onMapReady(GoogleMap googleMap2) {
        this.googleMap = googleMap2;
        float density = getResources().getDisplayMetrics().density;
        // Scale bar size is 150 x 24 dp, with rule 8 (ALIGN_PARENT_BOTTOM), rule 14
        // (CENTER_HORIZONTAL) and a 48 dp bottom margin. Example: at density 2.0 that is 300 x 48
        // px with a 96 px margin.
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams((int) (150.0f * density), (int) (density * 24.0f));
        llp.addRule(8);
        llp.addRule(14);
        llp.setMargins(0, 0, 0, (int) (getResources().getDisplayMetrics().density * 48.0f));
        this.scaleBarView = new ScaleBarView(this.context, this.googleMap, this.googleMap.getCameraPosition().zoom);
        this.scaleBarView.setLayoutParams(llp);
        UiSettings uiSettings = this.googleMap.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);
        // Copies the map type of MapFragment's main map when that map exists; otherwise uses type
        // 1 (normal).
        GoogleMap mainMap = MapFragment.map;
        if (mainMap != null) {
            this.googleMap.setMapType(mainMap.getMapType());
        } else {
            this.googleMap.setMapType(1);
        }
        if (this.dogPolylines == null) {
            this.dogPolylines = new LinkedHashMap<>();
        }
        try {
            // Each sticker row adds a marker. Types 1 to 5 pick an icon from colorSettings; any
            // other type keeps the snippet and icon left in the shared options by the previous
            // row. Any exception ends sticker loading without a log.
            Cursor cursor2 = this.dbHelper.database.rawQuery("SELECT idx, description, latitude, longitude, regdate, stickerType FROM HUNTING_STICKER", null);
            while (cursor2.moveToNext()) {
                int sticker = cursor2.getInt(cursor2.getColumnIndex("stickerType"));
                double stickerLat = cursor2.getDouble(cursor2.getColumnIndex("latitude"));
                double stickerLng = cursor2.getDouble(cursor2.getColumnIndex("longitude"));
                LatLng latLng = new LatLng(stickerLat, stickerLng);
                this.stickerMarkerOptions.position(latLng);
                String desc = cursor2.getString(cursor2.getColumnIndex("description"));
                switch (sticker) {
                    case 1:
                        this.stickerMarkerOptions.snippet(desc);
                        this.stickerMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(this.colorSettings.runIcon));
                        break;
                    case 2:
                        this.stickerMarkerOptions.snippet(desc);
                        this.stickerMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(this.colorSettings.pointIcon));
                        break;
                    case 3:
                        this.stickerMarkerOptions.snippet(desc);
                        this.stickerMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(this.colorSettings.barkIcon));
                        break;
                    case 4:
                        this.stickerMarkerOptions.snippet(desc);
                        this.stickerMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(this.colorSettings.treedIcon));
                        break;
                    case 5:
                        this.stickerMarkerOptions.snippet(desc);
                        this.stickerMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(this.colorSettings.runIconSelected));
                        break;
                }
                this.googleMap.addMarker(this.stickerMarkerOptions);
            }
            cursor2.close();
        } catch (Exception e) {
        }
        int id = this.historyId;
        if (this.dogPolylines == null) {
            this.dogPolylines = new LinkedHashMap<>();
        }
        LinkedHashMap<Integer, DogMarkerTracker> devicePositions = this.dogPolylines;
        HashMap gpshashmap = this.dogGpsMap;
        try {
            // Only dogs with recorded points, or with dogType 1, get a tracker. Each such dog also
            // gets an empty list in dogGpsMap and a statistics row, both keyed by its dogId.
            Cursor cursor3 = this.dbHelper.database.rawQuery("SELECT dogId, dogName, dogType, colorCode, gpsCount, avgSpeed, topSpeed, totalDistance FROM HUNTING_DOG WHERE hid = '" + id + "' COLLATE NOCASE;", null);
            while (cursor3.moveToNext()) {
                DogMarkerTracker dogPolyline = new DogMarkerTracker(this.context);
                int gpsCount = cursor3.getInt(cursor3.getColumnIndex("gpsCount"));
                int mode = cursor3.getInt(cursor3.getColumnIndex("dogType"));
                if (gpsCount != 0 || mode == 1) {
                    dogPolyline.dogId = cursor3.getInt(cursor3.getColumnIndex("dogId"));
                    dogPolyline.label = cursor3.getString(cursor3.getColumnIndex("dogName"));
                    dogPolyline.markerMode = mode;
                    // colorCode indexes TrackingController.deviceColors to pick the tracker's
                    // color set.
                    dogPolyline.markerType = TrackingController.deviceColors.get(cursor3.getInt(cursor3.getColumnIndex("colorCode")));
                    dogPolyline.moveCount = gpsCount;
                    dogPolyline.totalDistance = cursor3.getDouble(cursor3.getColumnIndex("avgSpeed"));
                    dogPolyline.maxSpeed = cursor3.getDouble(cursor3.getColumnIndex("topSpeed"));
                    // Recomputed from this dog's GPS rows by computeDistance, one extra query per
                    // dog.
                    dogPolyline.totalLegDistance = computeDistance(cursor3.getInt(cursor3.getColumnIndex("dogId")));
                    dogPolyline.applyMarkerStyle(dogPolyline.markerMode);
                    devicePositions.put(dogPolyline.dogId, dogPolyline);
                    gpshashmap.put(dogPolyline.dogId, new ArrayList<>());
                    RouteProgress item = new RouteProgress(dogPolyline.dogId, dogPolyline.label, dogPolyline.markerType.color, 0, 0, dogPolyline.totalLegDistance, 0.0d, dogPolyline.maxSpeed, 0.0d, 0.0d);
                    // Assigns the same list object held in dogGpsMap, so points that LoadGpsTask
                    // appends later also appear in the statistics row.
                    item.points = (ArrayList) this.dogGpsMap.get(dogPolyline.dogId);
                    this.statisticsItems.add(item);
                }
            }
            cursor3.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        if (this.mapFragment != null && this.mapFragment.getView() != null) {
            this.mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(new LayoutReadyListener(this, id));
        }
        this.statisticsAdapter = new DogStatusAdapter(getActivity(), R.layout.list_item_statistics, this.statisticsItems, this.colorSettings.lengthUnit, this.colorSettings.speedUnit);
        this.listStatistics.setAdapter(this.statisticsAdapter);
        // With more than four dogs the list height is capped at four and a half rows. Example: a
        // 60 px row gives 30 + 240 = 270 px, so half of the fifth row shows.
        if (this.statisticsItems.size() > 4) {
            int viewSize = getResources().getDimensionPixelSize(R.dimen.history_list_item_statistics_size);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.listStatistics.getLayoutParams();
            params.height = (int) (((double) viewSize) * 0.5d + ((double) (viewSize * 4)));
            this.listStatistics.setLayoutParams(params);
        }
        // A click flips the row's finished flag. When it becomes true, the dog's marker and trail
        // are hidden and its id is added to hiddenDogIds so playback leaves it alone; when false,
        // both changes are reversed. routeId is the dogId used as key in dogPolylines.
        this.listStatistics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long rowId) {
                RouteProgress item = statisticsAdapter.items.get(index);
                boolean complete = item.finished = !item.finished;
                int dogId = item.routeId;
                if (complete) {
                    if (hiddenDogIds != null && !hiddenDogIds.contains(dogId)) {
                        hiddenDogIds.add(Integer.valueOf(dogId));
                    }
                    try {
                        dogPolylines.get(dogId).setSelected(true);
                        DogMarkerTracker polylineInfo = dogPolylines.get(dogId);
                        Marker mainMarker = polylineInfo.mainMarker;
                        if (mainMarker != null) {
                            mainMarker.setVisible(false);
                        }
                        Polyline trail = polylineInfo.trail;
                        if (trail != null) {
                            trail.setVisible(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (hiddenDogIds != null && hiddenDogIds.contains(dogId)) {
                        hiddenDogIds.remove(Integer.valueOf(dogId));
                    }
                    try {
                        dogPolylines.get(dogId).setSelected(false);
                        DogMarkerTracker polylineInfo2 = dogPolylines.get(dogId);
                        Marker mainMarker = polylineInfo2.mainMarker;
                        if (mainMarker != null) {
                            mainMarker.setVisible(true);
                        }
                        Polyline trail = polylineInfo2.trail;
                        if (trail != null) {
                            trail.setVisible(true);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                statisticsAdapter.notifyDataSetChanged();
            }
        });
        // The controls are enabled only now, after the trackers and statistics rows exist.
        this.seekBarHistory.setEnabled(true);
        this.btPlay.setEnabled(true);
        this.btPrev.setEnabled(true);
        this.btNext.setEnabled(true);
        // getInfoWindow returns null so the default window frame is kept. getInfoContents fills it
        // with the marker's snippet in a vertical layout.
        this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                LinearLayout info = new LinearLayout(HistoryMapFragment.this.getActivity());
                info.setOrientation(1);
                TextView title = new TextView(HistoryMapFragment.this.getActivity());
                title.setTextColor(-7829368);
                title.setText(marker.getSnippet());
                info.addView(title);
                return info;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
        });
        // Offline tiles are used only for map type 0 (MAP_TYPE_NONE) and only when MainActivity2
        // has a last location. The overlay sits at z-index -1, below other overlays, and its tile
        // cache is cleared after it is added.
        if (this.googleMap.getMapType() == 0 && MainActivity2.lastLocation2 != null) {
            LatLng lastPosition = MainActivity2.lastLocation2.position;
            this.tileProvider = AppUtils.createTileInfo(getActivity(), !MapFragment.mapDataMode, lastPosition.latitude, lastPosition.longitude, 19);
            TileOverlayOptions options = new TileOverlayOptions();
            options.tileProvider(this.tileProvider);
            this.tileOverlay = this.googleMap.addTileOverlay(options);
            this.tileOverlay.setZIndex(-1.0f);
            this.tileOverlay.clearTileCache();
            // statusCode 3, 5, 6 or 7 points the provider at the matching cache folder under
            // files/map; any other code sets no folder here.
            switch (BaseApplication.instance.statusCode) {
                case 3:
                    this.tileProvider.setCacheDir(getActivity().getFilesDir() + "/map/outdoors/");
                    break;
                case 5:
                    this.tileProvider.setCacheDir(getActivity().getFilesDir() + "/map/gs_normal/");
                    break;
                case 6:
                    this.tileProvider.setCacheDir(getActivity().getFilesDir() + "/map/gs_salellite/");
                    break;
                case 7:
                    this.tileProvider.setCacheDir(getActivity().getFilesDir() + "/map/gs_terrin/");
                    break;
            }
        }
        // Recomputes the scale label on every camera move. The left and right ends of ivScale are
        // projected to map coordinates, and the ground distance between them in meters is
        // formatted.
        this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                scaleBarView.setZoom(cameraPosition.zoom);
                scaleBarView.invalidate();
                ImageView scaleImage = ivScale;
                // lengthUnit 1 selects imperial units.
                boolean imperialForScale = colorSettings.lengthUnit == 1;
                Projection proj = googleMap.getProjection();
                LatLng p0 = proj.fromScreenLocation(new Point((int) scaleImage.getX(), (int) scaleImage.getY()));
                LatLng p1 = proj.fromScreenLocation(new Point(((int) scaleImage.getX()) + scaleImage.getWidth(), (int) scaleImage.getY()));
                Location l0 = new Location("ScaleBar location p1");
                Location l1 = new Location("ScaleBar location p2");
                l0.setLatitude(p0.latitude);
                l1.setLatitude(p1.latitude);
                l0.setLongitude(p0.longitude);
                l1.setLongitude(p1.longitude);
                double meterDistance = (double) l0.distanceTo(l1);
                String scaleText;
                // Imperial: 804.672 m (half a mile) and above shows miles with two decimals, 30.48
                // m (100 ft) and above whole yards, less than that whole feet; for example 500 m
                // gives 546 yd. Metric: 1000 m and above shows km with two decimals, so 2500 m
                // gives 2.50 km; otherwise whole meters.
                if (imperialForScale) {
                    if (meterDistance >= 804.672d) {
                        scaleText = String.format(Locale.US, "%.2f", meterDistance / 1609.34d) + " mi";
                    } else if (meterDistance >= 30.48d) {
                        scaleText = ((int) (meterDistance / 0.9144d)) + " yd";
                    } else {
                        scaleText = ((int) (meterDistance / 0.3048d)) + " ft";
                    }
                } else if (meterDistance >= 1000.0d) {
                    scaleText = String.format(Locale.US, "%.2f", meterDistance / 1000.0d) + " km";
                } else if (meterDistance > 100.0d) {
                    scaleText = ((int) meterDistance) + " m";
                } else {
                    scaleText = ((int) meterDistance) + " m";
                }
                tvScale.setText(scaleText);
            }
        });
        // After the map has loaded, a snapshot is taken only when no PNG exists yet for this hunt
        // under files/history.
        this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                try {
                    String path = String.format(HistoryMapFragment.this.getActivity().getFilesDir() + "/history/%d.png", Integer.valueOf(historyId));
                    if (!new File(path).exists()) {
                        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(Bitmap bitmap) {
                                // The callback can arrive after the fragment has gone, so it does
                                // nothing unless the fragment is still added.
                                if (HistoryMapFragment.this.isAdded()) {
                                    if (snapshotBytes == null) {
                                        // Encoded with snapshotQuality and kept in snapshotBytes;
                                        // later callbacks reuse the stored bytes instead of
                                        // encoding again.
                                        byte[] bytes = AppUtils.bitmapToPngBytes(bitmap, snapshotQuality);
                                        if (snapshotBytes != null) {
                                            snapshotBytes = null;
                                        }
                                        snapshotBytes = bytes;
                                    }
                                    // The PNG is written only when
                                    // BTConnectionService.connectionState equals 2. The directory
                                    // is created if it is missing, and the stored bytes are
                                    // decoded back into a bitmap for saving.
                                    if (BTConnectionService.connectionState == 2) {
                                        int id = historyId;
                                        byte[] bytes = snapshotBytes;
                                        if (bytes != null) {
                                            File dir = new File(HistoryMapFragment.this.getActivity().getFilesDir() + "/history");
                                            if (!dir.exists()) {
                                                dir.mkdirs();
                                            }
                                            AppUtils.saveBitmapAsPng(String.format(HistoryMapFragment.this.getActivity().getFilesDir() + "/history/%d.png", Integer.valueOf(id)), BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Sums the distances between consecutive points of one dog in this hunt, in query order.
     * Example: points A, B, C give d(A,B) + d(B,C); zero or one point gives 0.
     */
    public double computeDistance(int dogId) {
        Cursor cursor = this.dbHelper.database.rawQuery("SELECT dogId, latitude, longitude, altitude, regdate, count FROM HUNTING_GPS WHERE hid = " + this.historyId + " AND dogId = " + dogId + ";", null);
        LatLng last = null;
        ArrayList<LatLng> points = new ArrayList<>();
        while (cursor.moveToNext()) {
            double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            // A row is left out when either coordinate is -1, so a gap row adds no distance and
            // the points on either side of it are joined directly.
            if (latitude != -1.0d && longitude != -1.0d) {
                points.add(new LatLng(latitude, longitude));
            }
        }
        cursor.close();
        double distance = 0.0d;
        for (int p = 0; p < points.size(); p++) {
            if (last != null) {
                distance = AppUtils.distanceBetween(last, points.get(p)) + distance;
            }
            last = points.get(p);
        }
        return distance;
    }

    /**
     * One playback step. On its own thread it reads each dog's last GPS row at or before
     * cutoffTime into latestPoints, then applies them on the UI thread. startTime holds the wall
     * clock when the step was requested and is used to pace the next step.
     */
    public class PlaybackRunnable implements Runnable {
        /**
         * Set when run begins and cleared when the UI update finishes.
         */
        public boolean running = false;
        public long startTime;
        public LinkedHashMap<Integer, DogMarkerTracker> trackers;
        public HashMap<Integer, TrackPoint> latestPoints;
        public double cutoffTime;

        public PlaybackRunnable(LinkedHashMap<Integer, DogMarkerTracker> devicePositions, HashMap<Integer, TrackPoint> gmMarkerData, double ts, long time) {
            this.startTime = time;
            this.trackers = devicePositions;
            this.latestPoints = gmMarkerData;
            this.cutoffTime = ts;
        }

        @Override
        public void run() {
            this.running = true;
            LinkedHashMap<Integer, DogMarkerTracker> devicePositions = this.trackers;
            if (devicePositions == null) {
                return;
            }
            double maxTime = 0.0d;
            boolean gapFound = false;
            int dogId = 0;
            int gapDogId = 0;
            double gapTime = 0.0d;
            // One query per dog, newest row first with LIMIT 1, gives the dog's state at the
            // cutoff.
            for (Integer intValue : devicePositions.keySet()) {
                dogId = intValue;
                Cursor cur = dbHelper.database.rawQuery("SELECT latitude, longitude, altitude, regdate, dogState, count FROM HUNTING_GPS WHERE hid = " + historyId + " AND dogId = " + dogId + " AND regdate <= " + this.cutoffTime + " ORDER BY regdate DESC LIMIT 1;", null);
                if (cur != null && cur.moveToFirst()) {
                    maxTime = cur.getDouble(cur.getColumnIndex("regdate"));
                    DogMarkerTracker tracker = this.trackers.get(dogId);
                    // tracker.sequence receives gmtOffset and tracker.bearing the row's regdate.
                    if (tracker != null) {
                        tracker.sequence = HistoryMapFragment.this.gmtOffset;
                        tracker.bearing = maxTime;
                    }
                    double latitude = cur.getDouble(cur.getColumnIndex("latitude"));
                    double longitude = cur.getDouble(cur.getColumnIndex("longitude"));
                    double altitude = cur.getDouble(cur.getColumnIndex("altitude"));
                    // -1/-1 marks a gap without a position fix
                    if (latitude == -1.0d && longitude == -1.0d) {
                        // Only the last gap dog found is kept, and a dog at a gap gets no entry in
                        // latestPoints.
                        gapFound = true;
                        gapDogId = dogId;
                        gapTime = maxTime;
                        cur.close();
                        continue;
                    }
                    this.latestPoints.put(dogId, new TrackPoint(latitude, longitude, altitude, cur.getInt(cur.getColumnIndex("dogState")), maxTime, cur.getInt(cur.getColumnIndex("count"))));
                }
                cur.close();
            }
            // Only the newest step makes the gap jump, so a replaced thread cannot move the bar.
            if (gapFound && playbackRunnable == this) {
                // gapDogId and gapTime hold the dog and time of the gap row found in the loop
                // above.
                Cursor cursor = dbHelper.database.rawQuery("SELECT regdate FROM HUNTING_GPS WHERE hid = " + historyId + " AND dogId = " + gapDogId + " AND regdate > " + gapTime + " ORDER BY regdate ASC LIMIT 1;", null);
                if (cursor != null && cursor.moveToFirst()) {
                    // The gap is measured in whole seconds and converted to 10-second steps.
                    // Example: gapTime 1000 and the next sample at 1095 give 95, and 95 / 10 = 9
                    // steps forward; the playback time moves with the seek bar.
                    int skip = ((int) (cursor.getDouble(cursor.getColumnIndex("regdate")) - gapTime)) / 10;
                    seekBarHistory.setProgress(seekBarHistory.getProgress() + skip);
                    currentPlaybackTime = (long) (seekBarHistory.getProgress() * 10);
                }
                cursor.close();
            }
            Activity host = HistoryMapFragment.this.getActivity();
            if (host != null) {
                // Copied to a final local so the UI runnable can tell whether a gap was seen.
                final boolean doLastUpdate = gapFound;
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A newer step has replaced this one, so its results are discarded.
                        if (playbackRunnable != PlaybackRunnable.this) {
                            return;
                        }
                        LinkedHashMap<Integer, DogMarkerTracker> positions = trackers;
                        HashMap<Integer, TrackPoint> gmPointsMap = latestPoints;
                        long start = startTime;
                        int zeroIndex = HistoryMapFragment.ZERO_INDEX;
                        int markerIndex = 0;
                        for (Integer intValue : positions.keySet()) {
                            int key = intValue;
                            try {
                                DogMarkerTracker tracker = positions.get(key);
                                // Hidden dogs are skipped, keeping their marker and trail as the
                                // row click left them; markerIndex still advances for them below.
                                if (!hiddenDogIds.contains(tracker.dogId) && gmPointsMap != null) {
                                    TrackPoint gmp = gmPointsMap.get(key);
                                    if (gmp == null) {
                                        // No point at the cutoff. After a gap, the statistics row
                                        // is marked restarted and the marker kept. Otherwise the
                                        // dog has no row at or before this time, so its trail and
                                        // marker are removed.
                                        if (doLastUpdate) {
                                            statisticsItems.get(markerIndex).restarted = true;
                                        } else {
                                            Polyline trail = tracker.trail;
                                            if (trail != null) {
                                                trail.remove();
                                                tracker.trail = null;
                                            }
                                            Marker mainMarker = tracker.mainMarker;
                                            if (mainMarker != null && !doLastUpdate) {
                                                mainMarker.remove();
                                                tracker.mainMarker = null;
                                            }
                                        }
                                    } else {
                                        statisticsItems.get(markerIndex).update(gmp.mode, gmp.valid, gmp.altitude, gmp.radius, gmp.command);
                                        // command is the row's count column, compared below with
                                        // the number of recorded path points.
                                        int command = gmp.command;
                                        ArrayList<LatLng> pathPoints = tracker.pathPoints;
                                        int size = pathPoints.size();
                                        // Draw the path up to the current step, capped at the recorded points
                                        int end = command - 1;
                                        int last = size - 1;
                                        // Example: command 5 with 10 path points gives end 4,
                                        // drawing the first four points. Command 20 gives end 9.
                                        // Command 1 gives end 0 and takes the empty-trail branch.
                                        if (end >= last) {
                                            end = last;
                                        }
                                        if (end > 0) {
                                            List<LatLng> pointsList = pathPoints.subList(0, end);
                                            Polyline trail = tracker.trail;
                                            if (trail != null) {
                                                trail.setPoints(pointsList);
                                            } else {
                                                tracker.drawPath(googleMap, pointsList);
                                            }
                                            // A paused tracker keeps its trail hidden.
                                            if (tracker.isPaused) {
                                                tracker.trail.setVisible(false);
                                            } else {
                                                tracker.trail.setVisible(true);
                                            }
                                            if (gmp.position != null) {
                                                positions.get(key).updateMarker(googleMap, gmp.position, gmp.mode, tracker.markerMode, tracker.markerView);
                                            }
                                        } else {
                                            ArrayList<LatLng> emptyList = new ArrayList<>();
                                            Polyline trail = tracker.trail;
                                            if (trail != null) {
                                                trail.setPoints(emptyList);
                                            } else {
                                                tracker.drawPath(googleMap, emptyList);
                                            }
                                            tracker.trail.setVisible(true);
                                            if (gmp.position != null) {
                                                positions.get(key).updateMarker(googleMap, gmp.position, gmp.mode, tracker.markerMode, tracker.markerView);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            markerIndex++;
                        }
                        statisticsAdapter.notifyDataSetChanged();
                        // While playing, the next step is posted so that steps start at least 250
                        // ms apart. Example: a step that took 90 ms waits 160 ms more; one that
                        // took 300 ms posts at once. Each step covers 10 time units, so playback
                        // runs at up to 40 units per second.
                        if (playing) {
                            long period = System.currentTimeMillis() - start;
                            if (period < 250) {
                                playbackHandler.sendEmptyMessageDelayed(0, 250 - period);
                            } else {
                                playbackHandler.sendEmptyMessage(0);
                            }
                        }
                        // Hides the overlay shown by seek, rewind or fast-forward once the step is
                        // drawn.
                        if (pbLoading.isShown()) {
                            pbLoading.setVisibility(View.GONE);
                        }
                        PlaybackRunnable.this.running = false;
                    }
                });
            }
        }
    }

    /**
     * Deletes the hunt on a background thread. It removes the snapshot PNG, then the GPS, sticker
     * and dog rows, then the hunt row, and clears the statistics rows. It returns TRUE, so
     * onPostExecute shows the completion dialog, whose listener receives this task.
     */
    public class DeleteHistoryTask extends AsyncTask {
        public final HistoryMapFragment fragment = HistoryMapFragment.this;
        public File pngFile;

        @Override
        public Object doInBackground(Object[] params) {
            this.pngFile = new File(HistoryMapFragment.this.getActivity().getFilesDir() + "/history/" + historyId + ".png");
            if (this.pngFile.exists()) {
                this.pngFile.delete();
            }
            dbHelper.deleteGpsRows(historyId);
            dbHelper.deleteStickerRows(historyId);
            dbHelper.deleteDogRows(historyId);
            dbHelper.deleteHistoryRow(historyId);
            statisticsItems.clear();
            return Boolean.TRUE;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onPostExecute(Object result) {
            Boolean deleted = (Boolean) result;
            if (deleted) {
                AppUtils.showCancelableNegativeDialog(HistoryMapFragment.this.getActivity(), R.string.alert, R.string.dialog_delete_complete, R.string.dialog_ok, new HistoryDeleteListener(this), true);
            }
            super.onPostExecute(deleted);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Loads every GPS row of the hunt whose id is params[0], sorted by dogId then idx, and appends
     * each as a TrackPoint to the dog's list in dogGpsMap and to its tracker. onPostExecute then
     * redraws trails, adds start and stop markers for markerMode 1, and starts playback from 0
     * with the camera fitted.
     */
    public class LoadGpsTask extends AsyncTask {
        @Override
        public Object doInBackground(Object[] params) {
            int id = (Integer) params[0];
            Cursor cursor = dbHelper.database.rawQuery("SELECT dogId, latitude, longitude, altitude, regdate, count FROM HUNTING_GPS WHERE hid = " + id + " ORDER BY dogId, idx", null);
            // cancelled is checked before each row, so loading can stop between rows.
            while (cursor.moveToNext() && !cancelled) {
                try {
                    double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    TrackPoint p = new TrackPoint(latitude, longitude, cursor.getDouble(cursor.getColumnIndex("altitude")), cursor.getDouble(cursor.getColumnIndex("regdate")));
                    // The row's count becomes the point's command, which playback later compares
                    // with the path length.
                    p.command = cursor.getInt(cursor.getColumnIndex("count"));
                    p.priority = 2;
                    // Overwritten for every row, so it ends as the last row read; onPostExecute
                    // shows it as the location text.
                    lastLatLng = new LatLng(latitude, longitude);
                    int dogId = cursor.getInt(cursor.getColumnIndex("dogId"));
                    // Points are stored only after onMapReady has created the per-dog lists. A row
                    // for a dog without a list throws, and the outer catch logs it.
                    if (dogGpsMap != null && dogGpsMap.size() != 0) {
                        ((ArrayList) dogGpsMap.get(dogId)).add(p);
                    }
                    // Without trackers nothing can be drawn, so the cursor is closed and FALSE is
                    // returned, which makes onPostExecute skip all drawing.
                    if (dogPolylines == null || dogPolylines.size() == 0) {
                        cursor.close();
                        return Boolean.FALSE;
                    }
                    try {
                        dogPolylines.get(dogId).addPoint(googleMap, p, cursor.getInt(cursor.getColumnIndex("count")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            cursor.close();
            return Boolean.TRUE;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onPostExecute(Object result) {
            Boolean loaded = (Boolean) result;
            // Nothing is drawn when loading failed or was cancelled.
            if (loaded && !cancelled) {
                try {
                    // If formatting lastLatLng throws, the saved location name is shown instead.
                    tvLocation.setText(AppUtils.formatLatLngDms(lastLatLng));
                } catch (Exception e) {
                    e.printStackTrace();
                    tvLocation.setText(locationName);
                }
                try {
                    for (Integer intValue : HistoryMapFragment.this.dogPolylines.keySet()) {
                        if (cancelled) {
                            break;
                        }
                        int positionKey = intValue;
                        DogMarkerTracker markerTracker = HistoryMapFragment.this.dogPolylines.get(positionKey);
                        if (markerTracker != null) {
                            markerTracker.sequence = gmtOffset;
                        }
                        // Only trackers with a current location get their trail redrawn.
                        if (markerTracker.currentLocation != null) {
                            markerTracker.redrawTrail(googleMap);
                        }
                        if (markerTracker.markerMode == 1) {
                            HistoryMapFragment.addStartEndMarkers(HistoryMapFragment.this, markerTracker.dogId, markerTracker);
                        }
                    }
                    // Playback is stopped if running, reset to time 0 and drawn once, then the
                    // camera is fitted and the overlay hidden.
                    if (!cancelled) {
                        if (playing) {
                            setPlaying(playing);
                            playing = !playing;
                        }
                        currentPlaybackTime = 0;
                        seekBarHistory.setProgress(0);
                        startPlayback(currentPlaybackTime, System.currentTimeMillis());
                        fitMapBounds();
                        pbLoading.setVisibility(View.GONE);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    e2.toString();
                }
            }
            super.onPostExecute(loaded);
        }

        @Override
        public void onPreExecute() {
            // Shows the overlay so touches are blocked while rows load.
            pbLoading.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }
}
