/*
 * Runs a device control panel: a RecyclerView of devices from the TrackingController model, a
 * level slider whose up and down buttons keep the level within 1–100, and tone, ecollar (nick or
 * continuous), beacon and locate buttons. Command presses become broadcasts limited to this app's
 * package. Outside Cat_Phone mode, tone, continuous and locate releases post to commandHandler,
 * which 250 ms later broadcasts a stop and clears the static sending flag; that flag keeps a
 * second command from starting. model.lastSelectedId and selectedIndex hold the selection, which
 * selectCollar and refreshSelection keep in step with the markers and level controls.
 */
package app.map;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.view.ContextThemeWrapper;
import app.adapter.DeviceListAdapter;
import app.db.DogDatabase;
import app.dialog.AppUtils;
import app.dialog.DialogResources;
import app.dialog.DialogViews;
import app.dialog.DividerItemDecoration;
import app.list.DogStateLayout;
import app.list.TitledDialogBuilder;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import androidx.core.view.GestureDetectorCompat;
import app.ui.PreferenceUtil;
import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.MainActivity2;
import com.zenvera.gspathfinder.customview.MyLinearLayoutManager;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Click listener for the lock and mode toggles and for the ib_list, ib_up and ib_down ids handled
 * in onClick. Item-touch listener for the recall list, so list taps reach the gesture detector.
 * Map-ready callback whose body is empty.
 */
public class TrackingFragment extends Fragment implements View.OnClickListener, RecyclerView.OnItemTouchListener, OnMapReadyCallback {

    /**
     * The host activity as ControlListener. It is set in onCreate, so it exists before
     * onCreateView wires the up and down buttons that call it.
     */
    public ControlListener controlListener;
    public ToggleButton lockToggle;
    public ToggleButton modeToggle;
    public ImageButton upButton;
    public ImageButton downButton;
    public ImageButton locateButton;
    public ImageButton ecollarButton;
    public ImageButton toneButton;

    public ToggleButton beaconToggle;
    /**
     * Written by the mode toggle in onClick. The ecollar touch listener reads it to choose the
     * nick or continuous path, and onResume restores the toggle and the button image from it.
     */
    public int controlMode = 0; // 0:nick, 1:continuous,
    public RecyclerView recallList;
    public Button mapListButton;
    public SeekBar levelSeekBar;
    public TextView levelText;
    public Context context;
    /**
     * The current level, which the up and down paths keep between 1 and 100. The seek bar shows it
     * as progress level - 1, so level 42 sits at progress 41, and onProgressChanged writes
     * progress + 1 back here.
     */
    public int level;
    public View miniDim;

    // Animation
    public ConstraintLayout topLayout;
    public Animation fadeInAnim;
    public Animation fadeOutAnim;

    // Data
    public TrackingController model;
    /**
     * True while the 500 ms map/list fade started from ib_list runs. It blocks a second flip and
     * the MOVE_MAP broadcast sent on ACCEL_SENSOR_CHANGED.
     */
    public boolean animating = false;
    /**
     * Static, so every instance shares it. It is true from the press that starts a command until
     * the release path or commandHandler clears it. The ACTION_DOWN paths of the locate, tone and
     * ecollar buttons start nothing while it is set, and the sensor branch of statusReceiver skips
     * MOVE_MAP.
     */
    public static boolean sending = false;
    public View dimOverlay;
    public DogDatabase collarSender;
    /**
     * Static. It is true between ACTION_DOWN and ACTION_UP on the up or down button and is passed
     * to controlListener.setControlsEnabled on each of their touch events.
     */
    public static boolean pressed = false;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Mirrors the "lock" preference: read once in onCreateView, then flipped and written back by
     * the lock toggle in onClick. While it is true, the dim overlay covers the controls.
     */
    public boolean locked;
    /**
     * Created once in onCreateView. showNotConnectedWarning shows it when BTConnectionService
     * reports STATE_CONNECTED.
     */
    public Toast warningToast;
    public ConstraintLayout notRegisterLayout;
    public TextView notRegisterText;
    public TextView bluetoothInfoButton;

    public MyLinearLayoutManager layoutManager;
    public GestureDetectorCompat gestureDetector;
    public TitledDialogBuilder pairingDialog;
    public View rootView;
    /**
     * onStart sets it and onStop, onPause and onDestroy clear it. onResume does its work only
     * while it is true, so the list tap sets it before calling onResume directly.
     */
    public boolean visible = true;
    /**
     * Static. It is true while the top control layout is shown and false after ib_list fades that
     * layout out. onCreateView resets it to true, and onResume chooses the map or list label from
     * it.
     */
    public static boolean mapMode = true;

    /**
     * Required by RecyclerView.OnItemTouchListener; nothing in this class depends on the disallow
     * request.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
    }

    /**
     * Records which button started the latest command: 0 for tone, 1 for continuous ecollar, 2 for
     * locate. The nick path leaves it unchanged.
     */
    public int pttSource = 0;

    /**
     * True only when the current nick press set sending itself. Its ACTION_UP then re-enables the
     * controls and clears sending without undoing a command started by another button.
     */
    private boolean nickSending = false;

    /**
     * Returns true for every event, so a view carrying it consumes all touches. Set on the dim
     * overlay, it keeps touches from reaching the controls underneath while locked.
     */
    public static class NoopTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return true;
        }

    }

    /**
     * Receives gestures from onInterceptTouchEvent. Only onSingleTapUp acts: it moves both the
     * adapter highlight and the model selection to the tapped row.
     */
    public class ListGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            View childUnder = recallList.findChildViewUnder(e.getX(), e.getY());
            int idx = recallList.getChildAdapterPosition(childUnder);
            // Only taps on a bound row go on; NO_POSITION means the tap hit no row or a row not
            // yet laid out.
            if (idx != RecyclerView.NO_POSITION) {
                // animateEnabled is cleared by the tone, locate and nick presses, and by
                // continuous presses outside Cat_Phone mode, and set again on their release. List
                // taps are therefore ignored while such a button is held.
                if (((MainActivity2) getActivity()).animateEnabled) {
                    // Move the adapter's highlight to the tapped row
                    DeviceListAdapter adapter = model.ecollarAdapter;
                    try {
                        // The old highlight is cleared only while selectedPosition is still a row.
                        // selectedPosition is a position in the key order of items.
                        if (adapter.selectedPosition >= 0 && adapter.selectedPosition < adapter.items.size()) {
                            adapter.items.get(adapter.items.keySet().toArray()[adapter.selectedPosition]).wasSelected = false;
                            adapter.items.get(adapter.items.keySet().toArray()[adapter.selectedPosition]).setSelected(false);
                            adapter.items.get(adapter.items.keySet().toArray()[adapter.selectedPosition]).refreshMarkerView();
                            adapter.notifyItemChanged(adapter.selectedPosition);
                        }
                        // Example: if the item keys run 12, 5, 30 and the third row is tapped, idx
                        // is 2, so selectedPosition becomes 2 and selectedId becomes 30. Only that
                        // item is marked and only its row is rebound.
                        adapter.selectedPosition = idx;
                        adapter.selectedId = (int) adapter.items.keySet().toArray()[idx];
                        adapter.items.get(adapter.selectedId).wasSelected = true;
                        adapter.items.get(adapter.selectedId).setSelected(true);
                        adapter.items.get(adapter.selectedId).refreshMarkerView();
                        adapter.notifyItemChanged(adapter.selectedPosition);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Select the tapped collar on the map and in the controls
                    try {
                        // selectedIndex still holds the previous row here, so its key names the
                        // marker to clear before selectedIndex moves to idx.
                        int prevIdx = (int) model.ecollarAdapter.items.keySet().toArray()[selectedIndex];
                        if (prevIdx != -1) {
                            model.lastSelectedId = -1;
                            model.devices.get(prevIdx).wasSelected = false;
                            model.devices.get(prevIdx).setSelected(false);
                            model.devices.get(prevIdx).refreshMarkerView();
                        }
                        selectedIndex = idx;
                        model.lastSelectedId = (int) model.ecollarAdapter.items.keySet().toArray()[idx];
                        DogMarkerTracker marker = model.devices.get(model.lastSelectedId);
                        marker.wasSelected = true;
                        marker.setSelected(true);
                        marker.refreshMarkerView();
                        // The marker's historyLimit becomes the level and the seek bar is set to
                        // level - 1. The color comes from the marker's type color, and the enabled
                        // state from its markerMode.
                        level = marker.historyLimit;
                        levelText.setText(String.valueOf(level));
                        levelSeekBar.setProgress(level - 1);
                        applyLevelColor(marker.markerType.color, marker.markerMode);
                        updateControls(marker);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Any failure while moving the selection leaves nothing selected and calls
                        // stopAll on the model.
                        model.lastSelectedId = -1;
                        model.stopAll();
                    }

                    // In Cat_Phone mode the tap also reruns onResume, with visible forced to true
                    // so its body runs, and refreshes the activity's device card.
                    if (prefs.getBoolean("Cat_Phone", false)) {
                        visible = true;
                        onResume();
                        ((MainActivity2) getActivity()).refreshDeviceCard();
                    }
                }
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }
    }

    // Handle messages from control buttons.
    public Handler commandHandler = new Handler() {
        // Runs the delayed stop step that the touch listeners post 250 ms after release. What 0
        // follows the tone button, 1 the continuous ecollar button and 2 the locate button. Each
        // case clears sending and broadcasts a stop action with the selected id as targetIdx.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent;
            switch (msg.what) {
                case 0: // Tone Button
                    toneButton.setImageResource(R.drawable.selector_tone_btn);
                    toneButton.setPressed(false);
                    sending = false;
                    lockToggle.setEnabled(true);
                    modeToggle.setEnabled(true);
                    mapListButton.setEnabled(true);
                    toneButton.setEnabled(true);
                    ecollarButton.setEnabled(true);
                    // Cases 0 and 1 send the same SEND_RECALL_C_STOP action. The target id is read
                    // when the message runs, not when the button was released.
                    intent = new Intent("com.zenvera.btle.action.SEND_RECALL_C_STOP");
                    intent.putExtra("targetIdx", model.lastSelectedId);
                    // setPackage keeps each of these broadcasts inside this app's package.
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                    break;
                case 1: // Continuous Button
                    ecollarButton.setImageResource(R.drawable.selector_ecollar_cont_btn);
                    ecollarButton.setPressed(false);
                    sending = false;
                    lockToggle.setEnabled(true);
                    modeToggle.setEnabled(true);
                    mapListButton.setEnabled(true);
                    ecollarButton.setEnabled(true);
                    toneButton.setEnabled(true);
                    intent = new Intent("com.zenvera.btle.action.SEND_RECALL_C_STOP");
                    intent.putExtra("targetIdx", model.lastSelectedId);
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                    break;
                // The locate release re-enables nothing, because the locate press disables
                // nothing.
                case 2: // Light Button
                    sending = false;
                    intent = new Intent("com.zenvera.btle.action.SEND_RECALL_L_C_STOP");
                    intent.putExtra("targetIdx", model.lastSelectedId);
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                    break;
            }
        }
    };

    /**
     * Registered in onCreateView for the actions in its filter and unregistered in onDestroy. Each
     * action is tested by its own if, so an intent runs only the branch for its action.
     */
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            if (i == null) {
                return;
            }
            if ("com.zenvera.btle.action.ACCEL_SENSOR_CHANGED".equals(i.getAction())) {
                // Shake handling runs only when the shakeControl preference reads 0 and the
                // activity is in viewMode 3. It is skipped while a command is being sent or the
                // map/list flip is running.
                if (PreferenceUtil.getIntPref(prefs, "shakeControl", "0") == 0) {
                    try {
                        if (MainActivity2.viewMode == 3) {
                            if (!sending && !animating) {
                                Intent intent = new Intent("com.zenvera.btle.action.MOVE_MAP");
                                intent.setPackage(context.getPackageName());
                                context.sendBroadcast(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if ("com.zenvera.btle.action.ACK_RECALL".equals(i.getAction())) {
            }

            if ("com.zenvera.btle.action.UPDATE_DOG_LIST".equals(i.getAction())) {
                // A dogId of -1, the default, names no single device and triggers a full resort
                // below.
                int updatedDogId = i.getIntExtra("dogId", -1);
                if (MainActivity2.viewMode == 3) {
                    // Emptiness is checked before showFiltered rebuilds the rows, so the first
                    // devices to appear also receive a selection.
                    boolean wasEmpty = model.ecollarAdapter.items.size() == 0;
                    model.ecollarAdapter.showFiltered(model.devices);

                    if (wasEmpty) {
                        refreshSelection();
                    }

                    // For a single device, only its row is rebound, and only while the adapter
                    // still has a sort pending.
                    if (updatedDogId == -1) {
                        model.ecollarAdapter.resortIfNeeded();
                    } else {
                        int idx = model.ecollarAdapter.indexOfKey(updatedDogId);
                        if (idx != -1 && model.ecollarAdapter.sortPending) {
                            model.ecollarAdapter.notifyItemChanged(idx);
                        }
                    }

                    // If no ECollars, show message
                    if (recallList.getAdapter().getItemCount() == 0) {
                        // Unlike the list-size branch, this branch leaves bluetoothInfoButton as
                        // it is and always uses the not_register_bt_disconn text when
                        // disconnected.
                        if (BTConnectionService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                            notRegisterText.setText(R.string.not_register_no_collar);
                            ((MainActivity2) getActivity()).setListMode("");
                        } else {
                            ((MainActivity2) getActivity()).setListMode("");
                            ((MainActivity2) getActivity()).cardShown = false;
                            notRegisterText.setText(R.string.not_register_bt_disconn);
                        }
                        notRegisterLayout.setVisibility(View.VISIBLE);
                    } else {
                        notRegisterLayout.setVisibility(View.GONE);
                        refreshSelection();
                    }
                } else {
                    // Outside viewMode 3 the update is only remembered in pendingFlag;
                    // flushPending replays it later.
                    pendingFlag = true;
                }
            }

            if ("com.zenvera.btle.action.DOG_CURRENT_LIST_SIZE_UPDATE".equals(i.getAction())) {
                // If no ECollars, show message
                int data = i.getIntExtra("dataSize", -1);
                // A dataSize of -1, meaning the extra is missing, is ignored. A size of 0 shows
                // the empty message, and any other count hides it.
                if (data != -1) {
                    if (data == 0) {
                        if (BTConnectionService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                            notRegisterText.setText(R.string.not_register_no_collar);
                            bluetoothInfoButton.setVisibility(View.GONE);
                            ((MainActivity2) getActivity()).setListMode("");
                        } else {
                            ((MainActivity2) getActivity()).setListMode("");
                            ((MainActivity2) getActivity()).cardShown = false;
                            // With no "hunter" preference stored, the plain disconnected text
                            // shows without the info button. With one stored, the second
                            // disconnected text shows along with the info button that opens
                            // pairingDialog.
                            if (prefs.getString("hunter", null) == null) {
                                notRegisterText.setText(R.string.not_register_bt_disconn);
                                bluetoothInfoButton.setVisibility(View.GONE);
                            } else {
                                notRegisterText.setText(R.string.popup_ble_disconnected2);
                                bluetoothInfoButton.setVisibility(View.VISIBLE);
                            }
                        }
                        notRegisterLayout.setVisibility(View.VISIBLE);
                    } else {
                        notRegisterLayout.setVisibility(View.GONE);
                    }
                }
            }

            // This action is matched ignoring case, unlike the others. The "fragment" extra names
            // the requester and defaults to 3, and both branches need a real dogId.
            if ("com.zenvera.btle.action.ECOLLAR_SELECT".equalsIgnoreCase(i.getAction())) {
                int dogId = i.getIntExtra("key", -1);
                int from = i.getIntExtra("fragment", 3);
                if (dogId != -1) {
                    if (from == 3) {
                        // For requester 3, a device that is in the recall list is selected in the
                        // adapter and through selectCollar, but only when AppUtils.isOfflineTile
                        // returns true for it.
                        if (model.ecollarAdapter.items.containsKey(dogId)) {
                            if (AppUtils.isOfflineTile(getActivity(), dogId)) {
                                model.ecollarAdapter.selectItem(dogId);
                                selectCollar(dogId);
                            }
                        } else {
                            // A known device that is missing from the list brings up the
                            // alert_not_ecollar dialog, unless it is model.selectedDevice.
                            if (model.devices.get(dogId) != null) {
                                if (model.devices.get(dogId).dogId != model.selectedDevice.dogId) {
                                    AppUtils.showDialogWithNegativeButton(getActivity(), R.string.alert, R.string.alert_not_ecollar, R.string.dialog_ok);
                                }
                                if (prefs.getBoolean("Cat_Phone", false)) {
                                    ((MainActivity2) getActivity()).refreshDeviceCard();
                                }
                            }
                        }
                    }

                    else if (from == 1) {

                        // For requester 1, the marker highlight and the selection ids move as in
                        // selectCollar. The level text, seek bar, colors and button states are
                        // left as they are.
                        if (model.ecollarAdapter.items.containsKey(dogId)) {

                            if (AppUtils.isOfflineTile(getActivity(), dogId)) {
                                model.ecollarAdapter.selectItem(dogId);
                                try {
                                    if (dogId != -1) {
                                        int prevIdx = model.lastSelectedId;
                                        if (prevIdx != -1) {
                                            model.lastSelectedId = -1;
                                            DogMarkerTracker previousMarker = model.devices.get(prevIdx);
                                            if (previousMarker != null) {
                                                previousMarker.wasSelected = false;
                                                previousMarker.setSelected(false);
                                                previousMarker.refreshMarkerView();
                                            }
                                        }
                                        // indexOfKey gives the row of dogId in the adapter's key
                                        // order, which keeps selectedIndex in step with
                                        // lastSelectedId.
                                        selectedIndex = model.ecollarAdapter.indexOfKey(dogId);
                                        model.lastSelectedId = dogId;
                                        model.devices.get(dogId).wasSelected = true;
                                        model.devices.get(model.lastSelectedId).setSelected(true);
                                        model.devices.get(model.lastSelectedId).refreshMarkerView();
                                    } else {
                                        model.stopAll();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A failure clears the selection and calls stopAll on the
                                    // model, as selectCollar does.
                                    model.lastSelectedId = -1;
                                    model.stopAll();
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * When connected, this shows the select-a-device toast. When disconnected, it shows the
     * disconnect dialog only if dialog is true; with false it shows nothing.
     */
    public static void showNotConnectedWarning(TrackingFragment instance, boolean dialog) {
        if (BTConnectionService.connectionState == BluetoothProfile.STATE_CONNECTED) {
            instance.warningToast.show();
        } else {
            if (dialog) {
                AppUtils.showDialogWithNegativeButton(instance.getActivity(), R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
            }
        }
    }

    /**
     * Called with true on the up button's ACTION_DOWN and with false on its ACTION_UP. True steps
     * the level and shows it; false stores the level on the selected device.
     */
    public static void increaseLevel(TrackingFragment instance, boolean fromUp) {
        if (fromUp) {
            // Example: 99 becomes 100, and at 100 the step gives 101, which is clamped back to
            // 100. DeferredReloadTask is then posted with this instance 250 ms later.
            instance.level += 1;
            if (instance.level > 100) instance.level = 100;
            instance.levelSeekBar.setProgress(instance.level - 1);
            instance.levelText.setText(String.valueOf(instance.level));
            new Handler().postDelayed(new DeferredReloadTask(instance), 250);
        } else {
            // The level is written to the device in model.devices, to its ecollarAdapter item and
            // to its statusAdapter entry, then saved through collarSender.saveLevel. Nothing
            // happens when there is no selection, and errors are only logged.
            try {
                if (instance.model.lastSelectedId != -1) {
                    instance.model.devices.get(instance.model.lastSelectedId).historyLimit = instance.level;
                    instance.model.ecollarAdapter.items.get(instance.model.lastSelectedId).historyLimit = instance.level;
                    instance.model.doglistAdapter.refreshItems(instance.model.devices);
                    // The chained assignment makes setMode equal to the level just stored, so
                    // saveLevel receives the level.
                    int setMode = instance.model.statusAdapter.dogs.get(instance.model.lastSelectedId).historyLimit = instance.level;
                    instance.collarSender.saveLevel(instance.model.lastSelectedId, setMode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like increaseLevel for the down button, with a lower bound of 1, and posts
     * ShowDialogRunnable instead.
     */
    public static void decreaseLevel(TrackingFragment instance, boolean fromUp) {
        if (fromUp) {
            instance.level -= 1;
            // Example: 2 becomes 1, while 1 would become 0 and is raised back to 1.
            if (instance.level <= 1) instance.level = 1;
            instance.levelSeekBar.setProgress(instance.level - 1);
            instance.levelText.setText(String.valueOf(instance.level));
            new Handler().postDelayed(new ShowDialogRunnable(instance), 250);
        } else {
            try {
                if (instance.model.lastSelectedId != -1) {
                    instance.model.devices.get(instance.model.lastSelectedId).historyLimit = instance.level;
                    instance.model.ecollarAdapter.items.get(instance.model.lastSelectedId).historyLimit = instance.level;
                    instance.model.doglistAdapter.refreshItems(instance.model.devices);
                    // As in increaseLevel, pushMode is the level itself.
                    int pushMode = instance.model.statusAdapter.dogs.get(instance.model.lastSelectedId).historyLimit = instance.level;
                    instance.collarSender.saveLevel(instance.model.lastSelectedId, pushMode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Colors both the progress layer and the thumb with SRC_ATOP, which keeps each drawable's
     * shape and alpha and replaces its color. The progress drawable's current state must be a
     * LayerDrawable with an android.R.id.progress layer; otherwise the cast or setColorFilter
     * throws.
     */
    public void tintSeekBar(SeekBar seekBar, int color) {
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        LayerDrawable progressDrawable = (LayerDrawable) seekBar.getProgressDrawable().getCurrent();
        Drawable progressLayer = progressDrawable.findDrawableByLayerId(android.R.id.progress);
        Drawable thumb = seekBar.getThumb();
        progressLayer.setColorFilter(new PorterDuffColorFilter(color, mode));
        thumb.setColorFilter(new PorterDuffColorFilter(color, mode));
        progressDrawable.setDrawableByLayerId(android.R.id.progress, progressLayer);
    }

    /**
     * Makes idx, a device key, the selection. It clears the old marker found at selectedIndex,
     * marks the new one, loads its level into the level controls, recolors them and updates the
     * button states. A key of -1 only calls stopAll on the model.
     */
    public void selectCollar(int idx) {
        try {
            if (idx != -1) {
                // selectedIndex still holds the previous row here; its key in the adapter's key
                // order gives the marker to clear.
                int prevIdx = (int) model.ecollarAdapter.items.keySet().toArray()[selectedIndex];
                if (prevIdx != -1) {
                    model.lastSelectedId = -1;
                    model.devices.get(prevIdx).wasSelected = false;
                    model.devices.get(prevIdx).setSelected(false);
                    model.devices.get(prevIdx).refreshMarkerView();
                }
                // The new row position is looked up by key, so selectedIndex and lastSelectedId
                // agree again.
                selectedIndex = model.ecollarAdapter.indexOfKey(idx);
                model.lastSelectedId = idx;
                DogMarkerTracker marker = model.devices.get(model.lastSelectedId);
                marker.wasSelected = true;
                marker.setSelected(true);
                marker.refreshMarkerView();
                // Example: a marker with historyLimit 30 shows level 30 at seek bar progress 29.
                TrackingFragment.this.level = marker.historyLimit;
                levelText.setText(String.valueOf(level));
                levelSeekBar.setProgress(TrackingFragment.this.level - 1);
                int currentColor = marker.markerType.color;
                int markerMode = marker.markerMode;
                applyLevelColor(currentColor, markerMode);
                updateControls(marker);
            } else {
                model.stopAll();
            }
            // In Cat_Phone mode the activity's dialogShown flag is reset before the device card is
            // rebuilt. This runs for a key of -1 as well.
            if (prefs.getBoolean("Cat_Phone", false)) {
                ((MainActivity2) TrackingFragment.this.getActivity()).dialogShown = false;
                ((MainActivity2) TrackingFragment.this.getActivity()).refreshDeviceCard();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure above leaves no selection and calls stopAll on the model.
            model.lastSelectedId = -1;
            model.stopAll();
        }
    }

    /**
     * markerMode 9 ignores currentColor and uses the dogInfo_delete_pressed color. Every other
     * mode uses the device's own color for the seek bar and the level text.
     */
    public void applyLevelColor(int currentColor, int markerMode) {
        try {
            if (markerMode == 9) {
                tintSeekBar(levelSeekBar, getContext().getColor(R.color.dogInfo_delete_pressed));
                levelText.setTextColor(getContext().getColor(R.color.dogInfo_delete_pressed));
            } else {
                tintSeekBar(levelSeekBar, currentColor);
                levelText.setTextColor(currentColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the selection after the list changes, then hands it to selectCollar. With no
     * selected id, the adapter's selected key is taken with index 0; with an id but no index, the
     * index is looked up.
     */
    public void refreshSelection() {
        if (model.lastSelectedId == -1) {
            model.lastSelectedId = model.ecollarAdapter.getSelectedKey();
            selectedIndex = 0;
        } else if (selectedIndex == -1) {
            selectedIndex = model.ecollarAdapter.indexOfKey(model.lastSelectedId);
        }

        if (model.lastSelectedId != -1) {
            try {
                // stopAll runs before the paused check, whether or not the selection changes.
                model.stopAll();

                // A paused device does not stay selected: its marker is cleared and the adapter's
                // selected key takes its place, again at index 0.
                if (model.ecollarAdapter.items.get(model.lastSelectedId).isPaused) {
                    int pausedId = model.lastSelectedId;
                    model.lastSelectedId = -1;
                    model.devices.get(pausedId).wasSelected = false;
                    model.devices.get(pausedId).setSelected(false);
                    model.devices.get(pausedId).refreshMarkerView();
                    model.lastSelectedId = model.ecollarAdapter.getSelectedKey();
                    selectedIndex = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // If lastSelectedId is still -1 here, selectCollar only calls stopAll on the model.
        TrackingFragment.this.selectCollar(model.lastSelectedId);
    }

    /**
     * Fits the controls to the marker's markerMode. Mode 9 disables the tone, ecollar, mode, seek
     * bar and level buttons and shows miniDim; other modes undo that. The tone button's enabled
     * state stands for the whole group, so the group switches only when that state disagrees with
     * the mode.
     */
    public final void updateControls(DogMarkerTracker marker) {
        if (marker.markerMode == 9) {
            if (toneButton.isEnabled()) {
                toneButton.setEnabled(false);
                ecollarButton.setEnabled(false);
                modeToggle.setEnabled(false);
                levelSeekBar.setEnabled(false);
                upButton.setEnabled(false);
                downButton.setEnabled(false);
                miniDim.setVisibility(View.VISIBLE);
            }
        } else {
            if (!toneButton.isEnabled()) {
                toneButton.setEnabled(true);
                ecollarButton.setEnabled(true);
                modeToggle.setEnabled(true);
                levelSeekBar.setEnabled(true);
                upButton.setEnabled(true);
                downButton.setEnabled(true);
                miniDim.setVisibility(View.GONE);
            }
        }
        // Modes 7 and 9 show the beacon toggle and the locate button, mode 11 shows only the
        // beacon toggle, and other modes show neither. Where the toggle is shown, it takes the
        // marker's isTracking state.
        switch (marker.markerMode) {
            case 7:
            case 9:
                beaconToggle.setChecked(marker.isTracking);
                beaconToggle.setVisibility(View.VISIBLE);
                locateButton.setVisibility(View.VISIBLE);
                break;
            case 11:
                beaconToggle.setChecked(marker.isTracking);
                beaconToggle.setVisibility(View.VISIBLE);
                locateButton.setVisibility(View.GONE);
                break;
            default:
                beaconToggle.setVisibility(View.GONE);
                locateButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Row of the selected device in the adapter's key order, or -1 when not known. selectCollar
     * and the list tap read it to find the previous marker before overwriting it.
     */
    public int selectedIndex = -1;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // controlListener is set here, before onCreateView wires the up and down buttons that call
        // it.
        controlListener = (ControlListener) getActivity();
    }

    /**
     * Inflates frag_ecollar, fetches preferences, the TrackingController model and DogDatabase,
     * registers statusReceiver, wires each control and returns the root view. Many listeners read
     * the model and prefs fields assigned at the top, so those assignments come first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerAct, Bundle b) {
        // Both fades are loaded once per view and reused by every ib_list flip.
        fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
        try {
            rootView = inflater.inflate(R.layout.frag_ecollar, containerAct, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }
        // context is the activity; commandHandler and the touch handlers use it to send broadcasts
        // scoped to its package.
        context = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        model = TrackingController.getInstance(context);
        collarSender = DogDatabase.getInstance(getActivity());
        try {
            // Markers that are already selected redraw their marker view, except those with
            // markerMode 1. An exception ends the loop but not the rest of the view setup.
            for (int id : model.devices.keySet()) {
                DogMarkerTracker marker = model.devices.get(id);
                if (marker.isSelected && marker.markerMode != 1) {
                    marker.refreshMarkerView();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Register the status receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvera.btle.action.UPDATE_DOG_LIST");
        filter.addAction("com.zenvera.btle.action.ACK_RECALL");
        filter.addAction("com.zenvera.btle.action.ECOLLAR_SELECT");
        filter.addAction("com.zenvera.btle.action.DOG_CURRENT_LIST_SIZE_UPDATE");
        filter.addAction("com.zenvera.btle.action.MOVE_ECOLLAR");
        filter.addAction("com.zenvera.btle.action.ACCEL_SENSOR_CHANGED");
        // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so only
        // broadcasts from this app reach it; older versions take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(statusReceiver, filter);
        }

        Toast toast = new Toast(getActivity());

        warningToast = Toast.makeText(getActivity(), R.string.dialog_alert_select_dog, Toast.LENGTH_SHORT);
        dimOverlay = rootView.findViewById(R.id.fr_dimm);
        // The overlay consumes every touch through NoopTouchListener; the lock toggle shows or
        // hides it.
        dimOverlay.setOnTouchListener(new NoopTouchListener());
        notRegisterLayout = rootView.findViewById(R.id.layout_not_register);
        notRegisterText = rootView.findViewById(R.id.tv_not_register);
        bluetoothInfoButton = rootView.findViewById(R.id.bluetooth_info_btn);
        // pairingDialog is built once with a Holo light dialog theme and filled in on each
        // info-button click.
        ContextThemeWrapper dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        pairingDialog = new TitledDialogBuilder(dialogContext);

        bluetoothInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pairing dialog opens only when a "hunter" preference is stored and the link
                // is not connected; otherwise the click does nothing.
                if (prefs.getString("hunter", null) !=null) {
                    if (BTConnectionService.connectionState != BluetoothProfile.STATE_CONNECTED) {

                        pairingDialog.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_disconnect_content);
                        pairingDialog.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        pairingDialog.setIconResource(R.drawable.alert_bluetooth);
                        pairingDialog.messageView.setText(R.string.new_pairing_text);
                        pairingDialog.checkBox.setVisibility(View.GONE);
                        pairingDialog.setNewPairingTitle();
                        // create is called on every click, so each click builds a new AlertDialog
                        // from the same builder.
                        AlertDialog dialog = pairingDialog.create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {

                                // The dialog's buttons exist only once it is shown, so the divider
                                // color, the negative button's colors and the hiding of the
                                // positive button are set in onShow. Failures on the buttons are
                                // logged and skipped.
                                int dividerId = DialogResources.getResourceId(dialog, "titleDivider", "id", "android");
                                View divider = DialogViews.findDialogView(dialog, dividerId);
                                divider.setBackgroundColor(requireContext().getColor(R.color.marker_text));

                                try {
                                    Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                    button.setTextColor(requireContext().getColor(R.color.marker_text));
                                    button.setBackgroundColor(Color.WHITE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    button.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                        // The dialog is shown only while getActivity() is non-null and not finishing.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            dialog.show();
                        }
                    }
                }
            }
        });

        topLayout = rootView.findViewById(R.id.layout_top);

        // Initialize Recall List
        model.ecollarAdapter.showFiltered(model.devices);
        // sortPending is set right before resortIfNeeded, which asks for a resort of the freshly
        // filtered rows.
        model.ecollarAdapter.sortPending = true;
        model.ecollarAdapter.resortIfNeeded();

        recallList = (RecyclerView) rootView.findViewById(R.id.rv_recall_list);
        layoutManager = new MyLinearLayoutManager(context);
        layoutManager.setOrientation(1); // vertical
        recallList.setLayoutManager(layoutManager);
        recallList.setAdapter(model.ecollarAdapter);
        // Registering this fragment as item-touch listener routes list touches into
        // onInterceptTouchEvent and from there to the gesture detector created below.
        recallList.addOnItemTouchListener(this);
        recallList.addItemDecoration(new DividerItemDecoration(getActivity(), null, true, true));
        gestureDetector = new GestureDetectorCompat(getActivity(), new ListGestureListener());

        lockToggle = (ToggleButton) rootView.findViewById(R.id.toggle_lock);
        lockToggle.setOnClickListener(this);
        // The lock toggle is shown inverted: checked means unlocked. When unlocked, the controls
        // are fitted to the device already selected, if any.
        locked = prefs.getBoolean("lock", false);
        if (locked) {
            dimOverlay.setVisibility(View.VISIBLE);
            lockToggle.setChecked(false);
        } else {
            if (model.lastSelectedId != -1) {
                updateControls(model.devices.get(model.lastSelectedId));
            }
            dimOverlay.setVisibility(View.GONE);
            lockToggle.setChecked(true);
        }
        // Each new view starts in map mode, with the top layout visible.
        mapMode = true;
        topLayout.setVisibility(View.VISIBLE);

        beaconToggle = (ToggleButton) rootView.findViewById(R.id.toggle_beacon);
        // The beacon toggle acts only on markerMode 7, 9 or 11. With no selection it does nothing,
        // and when the selected id has no marker the not-connected warning shows.
        beaconToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.lastSelectedId != -1) {
                    DogMarkerTracker marker = model.devices.get(model.lastSelectedId);
                    if (marker != null) {
                        if (marker.markerMode == 7 || marker.markerMode == 9|| marker.markerMode == 11) {

                            // lastStatus 3 is set for a beacon change. The other buttons set 0
                            // (tone), 1 (nick), 2 (continuous) and, in Cat_Phone mode, 4 (locate).
                            model.devices.get(marker.dogId).lastStatus = 3;

                            Intent intent;
                            boolean on = beaconToggle.isChecked();

                            // The toggle is disabled for 200 ms on the main looper, so a quick
                            // second tap cannot send again at once.
                            beaconToggle.setEnabled(false);

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    beaconToggle.setEnabled(true);
                                }
                            }, 200);

                            // The location's alarmOn and the marker's isTracking both take the new
                            // checked state before the command is sent, so updateControls shows
                            // that state next time.
                            marker.currentLocation.alarmOn = on;
                            marker.isTracking = on;

                            // Cat_Phone mode sends a PTT_CLICK_EVENT with action true and
                            // refreshes the card. Otherwise SEND_RECALL_L carries the target id,
                            // type 1 and the on state.
                            if (prefs.getBoolean("Cat_Phone", false)) {
                                intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
                                intent.putExtra("click", false);
                                intent.putExtra("action", true);
                                intent.setPackage(context.getPackageName());
                                context.sendBroadcast(intent);
                                ((MainActivity2) getActivity()).refreshDeviceCard();
                            } else {
                                intent = new Intent("com.zenvera.btle.action.SEND_RECALL_L");
                                intent.putExtra("targetIdx", model.lastSelectedId);
                                intent.putExtra("type", 1);
                                intent.putExtra("on", on);
                                intent.setPackage(context.getPackageName());
                                context.sendBroadcast(intent);
                            }
                        }
                    } else {
                        showNotConnectedWarning(TrackingFragment.this, true);
                    }
                }
            }
        });

        locateButton = (ImageButton) rootView.findViewById(R.id.ib_locate);
        // Locate works as push-and-hold for markerMode 7, 9 or 11. ACTION_DOWN starts
        // SEND_RECALL_L_C_START, or a PTT event in Cat_Phone mode, and ACTION_UP stops it.
        locateButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A move past the button's bounds, enlarged by the touch slop, sends a synthetic
                // ACTION_UP to the button and to the root view. The copy sent to the button comes
                // back into this listener and runs the release path, so the command stops.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    ViewConfiguration vc = ViewConfiguration.get(view.getContext());
                    // Example: for a 120 px wide button with a 16 px slop, the release fires once
                    // x drops below -16 or reaches 136.
                    int slop = vc.getScaledTouchSlop();
                    // Finger left the button: send a synthetic ACTION_UP
                    if ((int) motionEvent.getX() < 0 - slop || (int) motionEvent.getX() >= view.getWidth() + slop ||
                            (int) motionEvent.getY() < 0 - slop || (int) motionEvent.getY() >= view.getHeight() + slop) {
                        MotionEvent cancelEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis()+500,
                                MotionEvent.ACTION_UP, view.getX(), view.getY(), 0);
                        locateButton.dispatchTouchEvent(cancelEvent);
                        getView().dispatchTouchEvent(cancelEvent);
                    }
                } else {
                    if (model.lastSelectedId != -1) {
                        DogMarkerTracker marker = model.devices.get(model.lastSelectedId);
                        if (marker != null) {
                            // pttSource is set to 2 on every non-move locate event that has a
                            // marker, before the mode check.
                            pttSource = 2;
                            Intent intent;
                            if (marker.markerMode == 7 || marker.markerMode == 9 || marker.markerMode == 11) {
                                switch (motionEvent.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        ((MainActivity2) getActivity()).animateEnabled = false;

                                        // Only one command starts while sending is set; the
                                        // release branch below does not check it.
                                        if (!sending) {
                                            sending = true;
                                            if (prefs.getBoolean("Cat_Phone", false)) {
                                                model.devices.get(marker.dogId).lastStatus = 4;
                                                intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
                                                intent.putExtra("click", false);
                                                intent.putExtra("action", true);
                                                intent.setPackage(context.getPackageName());
                                                context.sendBroadcast(intent);
                                                ((MainActivity2) getActivity()).refreshDeviceCard();
                                            } else {
                                                intent = new Intent("com.zenvera.btle.action.SEND_RECALL_L_C_START");
                                                intent.putExtra("targetIdx", model.lastSelectedId);
                                                intent.putExtra("type", 1);
                                                intent.setPackage(context.getPackageName());
                                                context.sendBroadcast(intent);
                                            }
                                        }
                                        break;
                                    // Outside Cat_Phone mode the stop waits 250 ms in
                                    // commandHandler as what 2, which clears sending then.
                                    // Cat_Phone mode clears sending at once.
                                    case MotionEvent.ACTION_UP:
                                        ((MainActivity2) getActivity()).animateEnabled = true;
                                        if (prefs.getBoolean("Cat_Phone", false)) {
                                            sending = false;
                                            intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
                                            intent.putExtra("click", false);
                                            intent.putExtra("action", false);
                                            intent.setPackage(context.getPackageName());
                                            context.sendBroadcast(intent);
                                        } else {
                                            Message msg = commandHandler.obtainMessage();
                                            msg.what = 2;
                                            commandHandler.sendMessageDelayed(msg, 250);
                                        }
                                        break;
                                }
                            }
                        }
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // With no selection, pressing locate shows the warning and the release
                        // does nothing.
                        showNotConnectedWarning(TrackingFragment.this, true);
                    }
                }

                // Returns false for ACTION_DOWN and ACTION_UP, so the button's own touch handling
                // still shows the pressed state. Returns true for other events, so moves are
                // consumed here.
                return motionEvent.getAction() != MotionEvent.ACTION_DOWN && motionEvent.getAction() != MotionEvent.ACTION_UP;
            }
        });

        modeToggle = (ToggleButton) rootView.findViewById(R.id.toggle_mode);
        modeToggle.setOnClickListener(this);
        upButton = (ImageButton) rootView.findViewById(R.id.ib_up);
        // The up button acts on touch rather than on click: ACTION_DOWN steps the level at once
        // and ACTION_UP saves it, both through increaseLevel.
        upButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    pressed = true;
                    increaseLevel(TrackingFragment.this, true);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    pressed = false;
                    increaseLevel(TrackingFragment.this, false);
                }
                // Runs for every event, moves included, and passes pressed, so the activity sees
                // true for the whole hold.
                controlListener.setControlsEnabled(pressed);
                // Returning false lets the button handle the events as well.
                return false;
            }
        });

        downButton = (ImageButton) rootView.findViewById(R.id.ib_down);
        // Follows the same pattern as the up button, through decreaseLevel.
        downButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    pressed = true;
                    decreaseLevel(TrackingFragment.this, true);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    pressed = false;
                    decreaseLevel(TrackingFragment.this, false);
                }
                controlListener.setControlsEnabled(pressed);
                return false;
            }
        });

        toneButton = (ImageButton) rootView.findViewById(R.id.ib_tone);
        // Tone is push-and-hold for markerMode 3, 7 or 11, and uses the same slop-based release on
        // moves as the locate button.
        toneButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    ViewConfiguration vc = ViewConfiguration.get(view.getContext());
                    int slop = vc.getScaledTouchSlop();
                    if ((int) motionEvent.getX() < 0 - slop || (int) motionEvent.getX() >= view.getWidth() + slop ||
                            (int) motionEvent.getY() < 0 - slop || (int) motionEvent.getY() >= view.getHeight() + slop) {
                        MotionEvent cancelEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis()+500,
                                MotionEvent.ACTION_UP, view.getX(), view.getY(), 0);
                        toneButton.dispatchTouchEvent(cancelEvent);
                        getView().dispatchTouchEvent(cancelEvent);
                    }
                } else {
                    if (model.lastSelectedId != -1) {
                        try {
                            DogMarkerTracker marker = model.devices.get(model.lastSelectedId);
                            if (marker != null) {
                                if (marker.markerMode == 3 || marker.markerMode == 7 || marker.markerMode == 11) {
                                    pttSource = 0;
                                    Intent intent;
                                    switch (motionEvent.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            ((MainActivity2) getActivity()).animateEnabled = false;
                                            // The press shows the pressed tone image, sets sending
                                            // and disables the lock, mode, map/list and ecollar
                                            // controls, so no other command or mode change can
                                            // start during the tone.
                                            if (!sending) {
                                                toneButton.setImageResource(R.drawable.btn_ecollar_tone_p);
                                                sending = true;
                                                lockToggle.setEnabled(false);
                                                modeToggle.setEnabled(false);
                                                mapListButton.setEnabled(false);
                                                ecollarButton.setEnabled(false);
                                                model.devices.get(marker.dogId).lastStatus = 0;
                                                if (prefs.getBoolean("Cat_Phone", false)) {
                                                    intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
                                                    intent.putExtra("click", false);
                                                    intent.putExtra("action", true);
                                                    intent.setPackage(context.getPackageName());
                                                    context.sendBroadcast(intent);
                                                     ((MainActivity2) getActivity()).refreshDeviceCard();
                                                } else {
                                                    intent = new Intent("com.zenvera.btle.action.SEND_RECALL_T");
                                                    intent.putExtra("targetIdx", model.lastSelectedId);
                                                    intent.setPackage(context.getPackageName());
                                                    context.sendBroadcast(intent);
                                                }
                                            }
                                            break;
                                        // The release keeps the tone button pressed and disabled.
                                        // Cat_Phone mode restores everything at once; otherwise
                                        // commandHandler restores it 250 ms later as what 0 and
                                        // sends the stop broadcast.
                                        case MotionEvent.ACTION_UP:
                                            ((MainActivity2) getActivity()).animateEnabled = true;
                                            toneButton.setImageResource(R.drawable.btn_ecollar_tone_p);
                                            toneButton.setPressed(true);
                                            toneButton.setEnabled(false);
                                            if (prefs.getBoolean("Cat_Phone", false)) {
                                                toneButton.setImageResource(R.drawable.selector_tone_btn);
                                                toneButton.setPressed(false);
                                                sending = false;
                                                lockToggle.setEnabled(true);
                                                modeToggle.setEnabled(true);
                                                mapListButton.setEnabled(true);
                                                toneButton.setEnabled(true);
                                                ecollarButton.setEnabled(true);
                                                intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
                                                intent.putExtra("click", false);
                                                intent.putExtra("action", false);
                                                intent.setPackage(context.getPackageName());
                                                context.sendBroadcast(intent);
                                            } else {
                                                Message msg = commandHandler.obtainMessage();
                                                msg.what = 0;
                                                commandHandler.sendMessageDelayed(msg, 250);
                                            }
                                            break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        showNotConnectedWarning(TrackingFragment.this, true);
                    }
                }
                // Uses the same return rule as the locate button.
                return motionEvent.getAction() != MotionEvent.ACTION_UP && motionEvent.getAction() != MotionEvent.ACTION_DOWN;
            }
        });

        ecollarButton = (ImageButton) rootView.findViewById(R.id.ib_ecollar);
        // The ecollar button follows controlMode. Mode 1 sends while held and stops after a delay;
        // mode 0 sends one SEND_RECALL_N per press and posts no stop message.
        ecollarButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    ViewConfiguration vc = ViewConfiguration.get(view.getContext());
                    int slop = vc.getScaledTouchSlop();
                    if ((int) motionEvent.getX() < 0 - slop || (int) motionEvent.getX() >= view.getWidth() + slop ||
                            (int) motionEvent.getY() < 0 - slop || (int) motionEvent.getY() >= view.getHeight() + slop) {
                        MotionEvent cancelEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis()+500,
                                MotionEvent.ACTION_UP, view.getX(), view.getY(), 0);
                        ecollarButton.dispatchTouchEvent(cancelEvent);
                        getView().dispatchTouchEvent(cancelEvent);
                    }
                } else if (controlMode == 1) {
                    if (model.lastSelectedId != -1) {
                        try {
                            DogMarkerTracker marker = model.devices.get(model.lastSelectedId);
                            if (marker != null) {
                                // Continuous presses act only on markerMode 3, 7 or 11 and set
                                // pttSource to 1.
                                if (marker.markerMode == 3 || marker.markerMode == 7|| marker.markerMode == 11) {
                                    pttSource = 1;
                                    Intent intent;
                                    switch (motionEvent.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            // The ecollar button itself stays enabled during the
                                            // press, so its ACTION_UP still arrives; lock, mode,
                                            // map/list and tone are disabled.
                                            if (!sending) {
                                                ecollarButton.setImageResource(R.drawable.btn_ecollar_cont_p);
                                                model.devices.get(marker.dogId).lastStatus = 2;
                                                sending = true;
                                                lockToggle.setEnabled(false);
                                                modeToggle.setEnabled(false);
                                                mapListButton.setEnabled(false);
                                                toneButton.setEnabled(false);
                                                if (prefs.getBoolean("Cat_Phone", false)) {
                                                    intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
                                                    intent.putExtra("click", false);
                                                    intent.putExtra("action", true);
                                                    intent.setPackage(context.getPackageName());
                                                    context.sendBroadcast(intent);
                                                    ((MainActivity2) getActivity()).refreshDeviceCard();
                                                } else {
                                                    ((MainActivity2) getActivity()).animateEnabled = false;
                                                    intent = new Intent("com.zenvera.btle.action.SEND_RECALL_C_START");
                                                    intent.putExtra("targetIdx", model.lastSelectedId);
                                                    // The level (1 to 100) is scaled by 1.27 and
                                                    // truncated, so 100 gives 127, 50 gives 63 and 1
                                                    // gives 1. The result is sent as a string.
                                                    intent.putExtra("level", String.valueOf((int) (level * 1.27f)));
                                                    intent.setPackage(context.getPackageName());
                                                    context.sendBroadcast(intent);
                                                }
                                            }
                                            break;
                                        // The release shows the pressed continuous image with the
                                        // button disabled. Cat_Phone mode restores everything at
                                        // once; otherwise message 1 restores it 250 ms later and
                                        // sends the stop.
                                        case MotionEvent.ACTION_UP:
                                            ecollarButton.setImageResource(R.drawable.btn_ecollar_cont_p);
                                            ecollarButton.setEnabled(false);
                                            ecollarButton.setPressed(true);
                                            if (prefs.getBoolean("Cat_Phone", false)) {
                                                ecollarButton.setImageResource(R.drawable.selector_ecollar_cont_btn);
                                                ecollarButton.setPressed(false);
                                                sending = false;
                                                lockToggle.setEnabled(true);
                                                modeToggle.setEnabled(true);
                                                mapListButton.setEnabled(true);
                                                ecollarButton.setEnabled(true);
                                                toneButton.setEnabled(true);
                                                intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
                                                intent.putExtra("action", false);
                                                intent.putExtra("click", false);
                                                intent.setPackage(context.getPackageName());
                                                context.sendBroadcast(intent);
                                            } else {
                                                ((MainActivity2) getActivity()).animateEnabled = true;
                                                Message msg = commandHandler.obtainMessage();
                                                msg.what = 1;
                                                commandHandler.sendMessageDelayed(msg, 250);
                                            }
                                            break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        showNotConnectedWarning(TrackingFragment.this, true);
                    }
                } else if (controlMode == 0) {
                    // Nick mode acts on ACTION_DOWN, with the same markerMode 3, 7, 11 check and
                    // the same level scaling as the continuous path.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        ((MainActivity2) getActivity()).animateEnabled = false;
                        if (model.lastSelectedId != -1) {
                            try {
                                int markerMode = model.devices.get(model.lastSelectedId).markerMode;
                                if (!sending && (markerMode == 3 || markerMode == 7 || markerMode == 11)) {
                                    model.devices.get(model.lastSelectedId).lastStatus = 1;
                                    sending = true;
                                    // nickSending records that this press set sending, so the
                                    // release below undoes only this press's own lock-out.
                                    nickSending = true;
                                    lockToggle.setEnabled(false);
                                    modeToggle.setEnabled(false);
                                    mapListButton.setEnabled(false);
                                    toneButton.setEnabled(false);
                                    Intent intent;
                                    if (prefs.getBoolean("Cat_Phone", false)) {
                                        intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
                                        intent.putExtra("click", false);
                                        intent.putExtra("action", true);
                                        intent.setPackage(context.getPackageName());
                                        context.sendBroadcast(intent);
                                        ((MainActivity2) getActivity()).refreshDeviceCard();
                                    } else {
                                        intent = new Intent("com.zenvera.btle.action.SEND_RECALL_N");
                                        intent.putExtra("targetIdx", model.lastSelectedId);
                                        intent.putExtra("level", String.valueOf((int) (level * 1.27f)));
                                        intent.setPackage(context.getPackageName());
                                        context.sendBroadcast(intent);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            showNotConnectedWarning(TrackingFragment.this, true);
                        }
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // A release with no selection passes dialog false, so only the
                        // connected-state toast can appear.
                        if (model.lastSelectedId == -1) {
                            showNotConnectedWarning(TrackingFragment.this, false);
                        }
                        ((MainActivity2) getActivity()).animateEnabled = true;
                        // Nick has no delayed stop. The release clears the pressed look at once
                        // and, if this press started a send, re-enables the controls and clears
                        // sending.
                        ecollarButton.setPressed(false);
                        if (nickSending) {
                            nickSending = false;
                            sending = false;
                            lockToggle.setEnabled(true);
                            modeToggle.setEnabled(true);
                            mapListButton.setEnabled(true);
                            ecollarButton.setEnabled(true);
                            toneButton.setEnabled(true);
                        }
                    }
                }
                // Uses the same return rule as the tone and locate buttons.
                return motionEvent.getAction() != MotionEvent.ACTION_UP && motionEvent.getAction() != MotionEvent.ACTION_DOWN;
            }
        });

        // The level text uses a font bundled in the app's assets.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamNarrow-Medium.otf");
        levelText = (TextView) rootView.findViewById(R.id.tv_level);
        levelText.setTypeface(font);
        levelSeekBar = (SeekBar) rootView.findViewById(R.id.sb_ecollar);
        // The seek bar starts white; applyLevelColor recolors it once a device is selected.
        tintSeekBar(levelSeekBar, Color.WHITE);
        levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekProgressBar, int progressValue, boolean p2) {
                // This also fires for setProgress calls made in code, because the fromUser flag is
                // ignored, so every setProgress(level - 1) writes the same level back. Example:
                // progress 41 gives level 42.
                level = progressValue + 1;
                levelText.setText(String.valueOf(level));
            }

            @Override
            public void onStartTrackingTouch(SeekBar p1) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekProgressBar) {
                // The level is stored only when the user lets go of the thumb. It goes to the same
                // three copies as on an up or down release and is then saved; Cat_Phone mode also
                // refreshes the card.
                try {
                    if (model.lastSelectedId != -1) {
                        model.devices.get(model.lastSelectedId).historyLimit = level;
                        model.ecollarAdapter.items.get(model.lastSelectedId).historyLimit = level;
                        model.doglistAdapter.refreshItems(model.devices);
                        int sendMode = model.statusAdapter.dogs.get(model.lastSelectedId).historyLimit = level;
                        collarSender.saveLevel(model.lastSelectedId, sendMode);
                        if (prefs.getBoolean("Cat_Phone", false)) {
                            ((MainActivity2) getActivity()).refreshDeviceCard();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The initial level comes from the layout's progress, before any device is selected.
        level = levelSeekBar.getProgress() + 1;
        levelText.setText(String.valueOf(level));

        miniDim = rootView.findViewById(R.id.trx_mini_dim);

        // Chooses the disconnected message shown for an empty list according to whether a "hunter"
        // preference is stored.
        if (prefs.getString("hunter", null) == null) {
            notRegisterText.setText(R.string.not_register_bt_disconn);
            bluetoothInfoButton.setVisibility(View.GONE);
        } else {
            notRegisterText.setText(R.string.popup_ble_disconnected2);
            bluetoothInfoButton.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        visible = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        visible = false;
        super.onStop();
    }

    /**
     * Unregisters the receiver that onCreateView registered on the activity and turns the
     * adapter's filter mode off.
     */
    @Override
    public void onDestroy() {
        visible = false;
        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
        }
        model.ecollarAdapter.inFilterMode = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Clears the filter mode that onResume turned on. With visible false, a later onResume
        // skips its work until onStart sets visible again.
        visible = false;
        model.ecollarAdapter.inFilterMode = false;
        super.onPause();
    }

    /**
     * Set to true whenever the body of onResume runs; never cleared in this class.
     */
    public boolean resumeHandled = false;

    /**
     * Refreshes the panel, but only while animateEnabled and visible are both true. It restores
     * the mode visuals from controlMode and refilters the list with filter mode on. It then either
     * shows the empty-list message and clears the selection, or, in viewMode 3, rebuilds the
     * selection. The list tap also calls it directly.
     */
    @Override
    public void onResume() {
        if (((MainActivity2) getActivity()).animateEnabled) {
            if (visible) {
                if (MainActivity2.viewMode == 3) {
                    ((MainActivity2) getActivity()).bottomBar2.setVisibility(View.VISIBLE);
                }
                resumeHandled = true;
                if (controlMode == 0) {
                    modeToggle.setChecked(true);
                    ecollarButton.setImageResource(R.drawable.selector_ecollar_nick_btn);
                } else {
                    modeToggle.setChecked(false);
                    ecollarButton.setImageResource(R.drawable.selector_ecollar_cont_btn);
                }
                model.ecollarAdapter.showFiltered(model.devices);
                model.ecollarAdapter.sortPending = true;
                // Filter mode stays on until onPause or onDestroy clears it.
                model.ecollarAdapter.inFilterMode = true;
                if (mapListButton != null) {
                    if (mapMode) {
                        mapListButton.setText(R.string.ecollar_map);
                    } else {
                        mapListButton.setText(R.string.ecollar_list);
                    }
                }

                // If no ECollars, show message
                if (recallList.getAdapter().getItemCount() == 0) {
                    if (BTConnectionService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                        bluetoothInfoButton.setVisibility(View.GONE);
                        notRegisterText.setText(R.string.not_register_no_collar);
                        ((MainActivity2) getActivity()).setListMode("");
                    } else {
                        ((MainActivity2) getActivity()).setListMode("");
                        ((MainActivity2) getActivity()).cardShown = false;
                        if (prefs.getString("hunter", null) == null) {
                            notRegisterText.setText(R.string.not_register_bt_disconn);
                            bluetoothInfoButton.setVisibility(View.GONE);
                        } else {
                            notRegisterText.setText(R.string.popup_ble_disconnected2);
                            bluetoothInfoButton.setVisibility(View.VISIBLE);
                        }
                    }
                    notRegisterLayout.setVisibility(View.VISIBLE);
                    // An empty list leaves nothing selected, and stopAll runs on the model.
                    model.lastSelectedId = -1;
                    model.stopAll();
                } else {
                    // A non-empty list rebuilds the selection only in viewMode 3.
                    if (MainActivity2.viewMode == 3) {
                        notRegisterLayout.setVisibility(View.GONE);
                        refreshSelection();
                    }
                }
                // resortIfNeeded runs after sortPending was set above, on the freshly filtered
                // rows.
                model.ecollarAdapter.resortIfNeeded();
            }
        }
        super.onResume();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView ev1, MotionEvent ev2) {
        // Each list touch goes to the gesture detector. Returning false keeps the RecyclerView
        // scrolling and its rows receiving the event, while taps surface in ListGestureListener.
        gestureDetector.onTouchEvent(ev2);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView ev1, MotionEvent ev2) {
    }

    /**
     * Handles clicks for the views that registered this fragment, dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toggle_lock:
                // The lock state flips from the field, not from the toggle's checked state, and is
                // then written with commit, which writes synchronously.
                if (locked) {
                    dimOverlay.setVisibility(View.GONE);
                    locked = false;
                } else {
                    dimOverlay.setVisibility(View.VISIBLE);
                    locked = true;
                }
                prefsEditor.putBoolean("lock", locked);
                prefsEditor.commit();
                if (prefs.getBoolean("Cat_Phone", false)) {
                    if (recallList.getAdapter().getItemCount() != 0) {
                        DogStateLayout layout = ((MainActivity2) getActivity()).catPhoneHelper;
                        // The card's mode text reads the lock preference just committed: yellow
                        // "LOCK" when locked, and only a black color when unlocked.
                        if (layout.preferences.getBoolean("lock", false)) {
                            layout.modeText.setText("LOCK");
                            layout.modeText.setTextColor(Color.parseColor("#FFDD00"));
                        } else {
                            layout.modeText.setTextColor(Color.parseColor("#000000"));
                        }
                        ((MainActivity2) getActivity()).refreshDeviceCard();
                    }
                }
                // After a lock change, the controls are fitted again to the selected device's
                // markerMode.
                if (model.lastSelectedId != -1) {
                    try {
                        DogMarkerTracker marker = model.devices.get(model.lastSelectedId);
                        updateControls(marker);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.toggle_mode:
                // Checked means nick (controlMode 0) and unchecked means continuous (1), matching
                // what onResume restores. In Cat_Phone mode the selected device's lastStatus
                // becomes 1 or 2, the values the nick and continuous presses set.
                if (modeToggle.isChecked()) {
                    ecollarButton.setImageResource(R.drawable.selector_ecollar_nick_btn);
                    controlMode = 0;
                    if (prefs.getBoolean("Cat_Phone", false)) {
                        if (model.lastSelectedId != -1) {
                            DogMarkerTracker marker = model.devices.get(model.lastSelectedId);
                            model.devices.get(marker.dogId).lastStatus = 1;
                            ((MainActivity2) getActivity()).refreshDeviceCard();
                        }
                    }
                } else {
                    ecollarButton.setImageResource(R.drawable.selector_ecollar_cont_btn);
                    controlMode = 1;
                    if (prefs.getBoolean("Cat_Phone", false)) {
                        if (model.lastSelectedId != -1) {
                            DogMarkerTracker marker = model.devices.get(model.lastSelectedId);
                            model.devices.get(marker.dogId).lastStatus = 2;
                            ((MainActivity2) getActivity()).refreshDeviceCard();
                        }
                    }
                }
                break;

            case R.id.ib_list:
                // animating blocks another flip until the 500 ms runnable clears it. mapMode flips
                // at once, while the label and the top layout's visibility change only when the
                // runnable runs.
                if (!animating) {
                    animating = true;
                    // Going from map to list broadcasts FLIP_ANIMATION, fades the top layout out,
                    // then hides it and shows the list label.
                    if (mapMode) {
                        Intent intent = new Intent("com.zenvera.btle.action.FLIP_ANIMATION");
                        intent.setPackage(getActivity().getPackageName());
                        getActivity().sendBroadcast(intent);
                        topLayout.setAnimation(fadeOutAnim);
                        fadeOutAnim.start();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mapListButton.setText(R.string.ecollar_list);
                                topLayout.setVisibility(View.GONE);
                                animating = false;
                            }
                        }, 500);
                        mapMode = false;
                    } else {
                        // Going from list to map does the same in reverse: the layout fades in and
                        // the map label is shown.
                        Intent intent = new Intent("com.zenvera.btle.action.FLIP_ANIMATION");
                        intent.setPackage(getActivity().getPackageName());
                        getActivity().sendBroadcast(intent);
                        topLayout.setAnimation(fadeInAnim);
                        fadeInAnim.start();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mapListButton.setText(R.string.ecollar_map);
                                topLayout.setVisibility(View.VISIBLE);
                                animating = false;
                            }
                        }, 500);
                        mapMode = true;
                    }
                }
                break;
            // A click on the up id steps and clamps like increaseLevel, but stores the level at
            // once, with no delay and no posted task.
            case R.id.ib_up:
                level += 1;
                if (level > 100) {
                    level = 100;
                }
                levelText.setText(String.valueOf(level));
                levelSeekBar.setProgress(level - 1);
                try {
                    if (model.lastSelectedId != -1) {
                        model.devices.get(model.lastSelectedId).historyLimit = level;
                        model.ecollarAdapter.items.get(model.lastSelectedId).historyLimit = level;
                        model.doglistAdapter.refreshItems(model.devices);
                        int countMode = model.statusAdapter.dogs.get(model.lastSelectedId).historyLimit = level;
                        collarSender.saveLevel(model.lastSelectedId, countMode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ib_down:
                level -= 1;
                // Example: level 1 goes to 0 and is reset to 1, so the floor matches
                // decreaseLevel.
                if (level <= 0) {
                    level = 1;
                }
                levelText.setText(String.valueOf(level));
                levelSeekBar.setProgress(level - 1);
                try {
                    if (model.lastSelectedId != -1) {
                        model.devices.get(model.lastSelectedId).historyLimit = level;
                        model.ecollarAdapter.items.get(model.lastSelectedId).historyLimit = level;
                        model.doglistAdapter.refreshItems(model.devices);
                        int enterMode = model.statusAdapter.dogs.get(model.lastSelectedId).historyLimit = level;
                        collarSender.saveLevel(model.lastSelectedId, enterMode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Set when a dog list update arrives while the recall panel is hidden. MainActivity2 calls
     * flushPending once the panel is shown again.
     */
    public boolean pendingFlag = false;

    /**
     * Replays a dog-list update that arrived outside viewMode 3. The rows are refiltered first so
     * refreshSelection sees them, and the resort comes last.
     */
    public void flushPending() {
        pendingFlag = false;
        model.ecollarAdapter.showFiltered(model.devices);
        refreshSelection();
        model.ecollarAdapter.resortIfNeeded();
    }

    /**
     * The selected collar got a new colour: the level controls take it and the rows are redrawn.
     * In Cat_Phone mode the card shows the name again.
     */
    public void updateDogColor(int color, String name) {
        // Expects a selection: lastSelectedId must name a device in model.devices. That device's
        // markerMode decides whether color or the fixed mode-9 color is used, and every row is
        // then rebound.
        applyLevelColor(color, model.devices.get(model.lastSelectedId).markerMode);
        model.ecollarAdapter.notifyDataSetChanged();
        if (prefs.getBoolean("Cat_Phone", false)) {
            ((MainActivity2) getActivity()).catPhoneHelper.nameText.setText(name);
        }
    }

    /**
     * The object returned by getActivity() must implement this interface, or the cast in onCreate
     * throws.
     */
    public interface ControlListener {
        /**
         * enable is the static pressed flag: true from ACTION_DOWN to ACTION_UP on the up or down
         * button, and false otherwise.
         */
        void setControlsEnabled(boolean enable);
    }
}
