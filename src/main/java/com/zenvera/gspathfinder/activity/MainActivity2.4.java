package com.zenvera.gspathfinder.activity;

import app.dialog.DialogResources;
import app.dialog.DialogViews;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.zenvera.gspathfinder.R;
import com.google.android.material.navigation.NavigationView;
import androidx.appcompat.view.ContextThemeWrapper;
import app.list.TitledDialogBuilder;
import app.list.DogStateLayout;
import java.util.ArrayList;
import map.MapFragment;
import map.TrackingFragment;

import app.model.DogTracker;

import manager.DogManager;

import app.ui.KeyguardBaseActivity;
import picker.ColorPicker;

public class MainActivity2 extends KeyguardBaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, RecyclerView.q_2, TrackingFragment.ControlListener {
	public static int compassModeCode = 2;
	public static ArrayList<DogTracker> dogList;
	public static boolean hasLoaded;

	public FrameLayout compFrame;
	public LinearLayout bottomBar3;
	public Toolbar toolbar;
	public Button compassTabButton;
	public ColorPicker colorPicker;
	public EditText noteInput;
	public LocationManager locationManager;
	public ConstraintLayout rootLayout;

	public MapFragment mapFragment;
	public TrackingFragment trackingFragment;
	public DogManager dogManager;


	public DrawerLayout drawerLayout;

	public Animation fadeOut;
	public Animation animationOut;
	public DogStateLayout catPhoneHelper;
	public Animator pulseAnimator = null;
	public float alphaValue = 0f;

	public boolean groupExpanded = false;
	public WindowManager.LayoutParams overlayParams;
	public Vibrator vibrator;
    public boolean animateEnabled = true;
	/**
	 * -1 means no dog selected.
	 */
	public int selectedIndex = -1;
	public boolean competitionEnabled = false;
	public int currentLevel = 0;
    public SharedPreferences prefs10;
    public boolean dialogShown = false;
    public boolean bleStarted = false;
    public boolean cardShown = false;

	public boolean isPending = false;
	public boolean connectPending = false;
	public boolean retryPending = false;
	public int retryCount = 0;

    /**
     * Handles a recall button press (isPress true) or release (false) for the selected dog.
     * isTracking is true when the call comes from the tracking screen. The guards run in order,
     * and any failed guard ends the call with at most a toast and a list reset. Once past them,
     * the device's lastStatus picks which broadcast is sent.
     */
    public void sendRecallCommand(boolean isPress, boolean isTracking) {
		// The camera mode flips between 1 and 2 on every call, before any guard, so it changes
		// even when the command is refused.
		if (mapFragment != null)
		{
			if (mapFragment.cameraMode == 2)
				mapFragment.setCameraMode(1, true,false);
			else
				mapFragment.setCameraMode(2, true,false);
		}
        // A visible toolbar title means the list is showing with no dog chosen; setListMode makes
        // it visible for every command except "ME".
        TextView titleLabel = toolbar.findViewById(R.id.toolbar_title);
        if (titleLabel.getVisibility() == View.VISIBLE) {
            Toast.makeText(this, R.string.p_key_none_select_text, Toast.LENGTH_SHORT).show();
            return;
        }
        if (dogManager == null) {
            Toast.makeText(this, R.string.p_key_none_receiver_text, Toast.LENGTH_SHORT).show();
            setListMode("");
            return;
        }
        // dialogShown is set only by setListMode("sticker"). cardShown must also be true before a
        // command can go out.
        if (dialogShown || !cardShown) {
            Toast.makeText(this, R.string.p_key_none_select_text, Toast.LENGTH_SHORT).show();
            return;
        }
        if (dogManager.devices == null || dogManager.devices.size() == 0) {
            setListMode("");
            Toast.makeText(this, R.string.p_key_none_receiver_text, Toast.LENGTH_SHORT).show();
            return;
        }
 		// selectedIndex is only assigned when a selected marker is found. Both checks break on the
 		// first selected marker, so the first one in keySet order wins whatever its markerMode.
 		for (int index : dogManager.devices.keySet()) {
			DogTracker marker = dogManager.devices.get(index);
            if (marker!=null && marker.isSelected) {
				if (marker.markerMode != 1) {
					selectedIndex = marker.dogId;
					break;
				}
			}
            if (marker.isSelected) {
                selectedIndex = marker.dogId;
                break;
            }
		}
        // Nothing selected: clear any press state left from an earlier press before refusing.
        if(selectedIndex==-1){
            animateInfoCard(false,currentLevel);
            if(bleStarted) {
                bleStarted = false;
            }
            vibrator.cancel();
            animateEnabled=true;
            if (trackingFragment!=null && trackingFragment.dimOverlay!=null) {
                if(isTracking) {
                    trackingFragment.dimOverlay.setVisibility(View.GONE);
                    trackingFragment.lockToggle.setEnabled(true);
                }
            }
            Toast.makeText(this, R.string.p_key_none_select_text, Toast.LENGTH_SHORT).show();
            return;
        }
		// Choosing the receiver's own entry switches the list to "ME" mode instead of sending
		// anything.
		if (selectedIndex == dogManager.selectedDevice.dogId) {
            setListMode("ME");
			Toast.makeText(this, R.string.p_key_me_text, Toast.LENGTH_SHORT).show();
			return;
		}
        if(dogManager.devices.get(selectedIndex)==null)
            return;
        // Only marker modes 3, 7, 9 and 11 accept recall. Mode 5 gets its own toast and every
        // other mode is reported as shared.
        if (dogManager.devices.get(selectedIndex).markerMode != 3 &&
                dogManager.devices.get(selectedIndex).markerMode != 7 &&
                dogManager.devices.get(selectedIndex).markerMode != 9 &&
                dogManager.devices.get(selectedIndex).markerMode != 11) {
			if (dogManager.devices.get(selectedIndex).markerMode == 5){
                Toast.makeText(this, R.string.p_key_trx_device_text, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this, R.string.p_key_shared_device_text, Toast.LENGTH_SHORT).show();
            }
            return;
		}
		if (dogManager.devices.get(selectedIndex).isOffline)
			return;
		if (prefs10.getBoolean("lock", false))
		{
			Toast.makeText(this, R.string.p_key_lock_mode_text, Toast.LENGTH_SHORT).show();
			return;
		}
		// bleStarted marks a press from outside the tracking screen. Until something clears it,
		// the tracking screen may only send when the status is 3.
		if (isPress && !isTracking) {
			bleStarted=true;
		}
		if (bleStarted && isTracking) {
            if(dogManager.devices.get(selectedIndex).lastStatus != 3){
                return;
            }
        }
        // Stop any running vibration pattern and restore the overlay before a new command, so
        // patterns do not overlap.
        vibrator.cancel();
        animateEnabled=true;
        if (trackingFragment!=null && trackingFragment.dimOverlay!=null) {
            if(isTracking) {
                trackingFragment.dimOverlay.setVisibility(View.GONE);
                trackingFragment.lockToggle.setEnabled(true);
            }
        }
		if (dogManager.devices.get(selectedIndex).lastStatus == 0) {// status 0: SEND_RECALL_T while held, stopped on release
			if (isPress) {
                // This short buzz is replaced by the repeating pattern below when the command is
                // actually sent.
                vibrator.vibrate(250);
                if (animateEnabled) {
                    animateInfoCard(true, 0);
                    animateEnabled = false;
                    Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_T");
                    l.putExtra("targetIdx", selectedIndex);
                    sendBroadcast(l);
                    // Values alternate off/on in milliseconds, starting with off. Repeat index 0
                    // loops the whole 3400 ms cycle until vibrator.cancel().
                    long[] pattern = new long[]{100, 1000, 100, 500, 100, 500, 100, 1000};
                    vibrator.vibrate(pattern, 0);
                    if (trackingFragment != null && trackingFragment.dimOverlay != null) {
                        if(isTracking) {
                            trackingFragment.dimOverlay.setVisibility(View.VISIBLE);
                            trackingFragment.lockToggle.setEnabled(false);
                        }
                    }
                }
			} else {
                vibrator.cancel();
                // The stop goes out 200 ms after release. selectedIndex is read when the runnable
                // runs, not when it is posted.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_C_STOP");
                        l.putExtra("targetIdx", selectedIndex);
                        sendBroadcast(l);
                        animateEnabled = true;
                        animateInfoCard(false, 0);
                        if(bleStarted) {
                            bleStarted = false;
                        }

                    }
                }, 200);
			}
		} else if (dogManager.devices.get(selectedIndex).lastStatus == 1) { // status 1: single SEND_RECALL_N with level

			if (isPress) {
                if (animateEnabled) {
                    if (trackingFragment != null && trackingFragment.dimOverlay != null) {
                        if(isTracking) {
                            trackingFragment.dimOverlay.setVisibility(View.VISIBLE);
                            trackingFragment.lockToggle.setEnabled(false);
                        }
                    }
                    animateInfoCard(true, 1);
                    vibrator.vibrate(250);
                    animateEnabled = false;
                    Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_N");
                    l.putExtra("targetIdx", selectedIndex);
                    // Level is historyLimit scaled by 1.27 and truncated, sent as a String. For
                    // example, 100 gives 127 and 50 gives 63.
                    l.putExtra("level",  String.valueOf((int)(dogManager.devices.get(selectedIndex).historyLimit * 1.27f)));
                    sendBroadcast(l);
                    // animateEnabled stays false for 300 ms, so presses inside that window send
                    // nothing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            animateEnabled = true;
                            animateInfoCard(false, 1);
                            if(bleStarted) {
                                bleStarted = false;
                            }
                        }
                    }, 300);

                }
            }
		}else if (dogManager.devices.get(dogManager.lastSelectedId).lastStatus == 2) { // status 2: SEND_RECALL_C_START while held, stopped on release
			if (isPress) {
                vibrator.vibrate(250);
                if (animateEnabled) {
                    if (trackingFragment != null && trackingFragment.dimOverlay != null) {
                        if(isTracking) {
                            trackingFragment.dimOverlay.setVisibility(View.VISIBLE);
                            trackingFragment.lockToggle.setEnabled(false);
                        }
                    }
                    animateInfoCard(true, 2);
                    animateEnabled = false;
                    Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_C_START");
                    // Start targets lastSelectedId while the stop below targets selectedIndex.
                    l.putExtra("targetIdx", dogManager.lastSelectedId);
                    l.putExtra("level", String.valueOf((int) (dogManager.devices.get(selectedIndex).historyLimit * 1.27f)));
                    sendBroadcast(l);
					long[] pattern = {100, 1000, 100, 500, 100, 500, 100, 1000};
					vibrator.vibrate(pattern, 0);
				}
			} else {
				// The stop is delayed 200 ms, but the vibration is cancelled at once below.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
							Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_C_STOP");
							l.putExtra("targetIdx", selectedIndex);
							sendBroadcast(l);
                            animateEnabled = true;
                            animateInfoCard(false, 2);
                            if(bleStarted) {
                                bleStarted = false;
                            }
					}
				}, 200);

                vibrator.cancel();
			}
		}else if (dogManager.devices.get(dogManager.lastSelectedId).lastStatus == 3) { // status 3: SEND_RECALL_L switched on or off
			// From the tracking screen, each press flips the device's isTracking, sends the new
			// state and mirrors it on beaconToggle. animateEnabled is left true, so every press
			// toggles again.
			if (isTracking) {
                boolean currentState = !dogManager.devices.get(selectedIndex).isTracking;
                if (isPress) {
                    if (animateEnabled) {
                        vibrator.vibrate(250);
                        Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_L");
                        l.putExtra("targetIdx", dogManager.lastSelectedId);
                        l.putExtra("type", 1);
                        l.putExtra("on", currentState);
                        sendBroadcast(l);
                        trackingFragment.beaconToggle.setChecked(currentState);
                        dogManager.devices.get(dogManager.lastSelectedId).isTracking = currentState;
                        if (currentState) {
                            animateInfoCard(true, 3);
                            animateEnabled = true;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    animateInfoCard(false, 3);
                                    if (bleStarted) {
                                        bleStarted = false;
                                    }
                                }
                            }, 300);
                        }
                    }
                }
            }
            else {
                vibrator.vibrate(250);
                if (trackingFragment != null && trackingFragment.dimOverlay != null) {
                    if(isTracking) {
                        trackingFragment.dimOverlay.setVisibility(View.VISIBLE);
                        trackingFragment.lockToggle.setEnabled(false);
                    }
                }
                Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_L");
                l.putExtra("targetIdx", dogManager.lastSelectedId);
                l.putExtra("type", 1);
                boolean currentState = trackingFragment.beaconToggle.isChecked();
                l.putExtra("on", currentState);
                sendBroadcast(l);
                if (currentState) {
                    animateInfoCard(true, 3);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            animateEnabled = true;
                            animateInfoCard(false, 3);
                            if (bleStarted) {
                                bleStarted = false;
                            }
                        }
                    }, 300);
                }
			}
		}else { // any other status: SEND_RECALL_L_C_START while held, stopped on release
			if (isPress) {
                if (animateEnabled) {
                    if (trackingFragment != null && trackingFragment.dimOverlay != null) {
                        if(isTracking)
                            trackingFragment.dimOverlay.setVisibility(View.VISIBLE);
                    }
                    animateInfoCard(true, 4);
                    animateEnabled = false;
                    Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_L_C_START");
                    l.putExtra("targetIdx", dogManager.lastSelectedId);
                    l.putExtra("type", 1);
                    sendBroadcast(l);
                    long[] pattern = {100, 1000, 100, 500, 100, 500, 100, 1000};
                    vibrator.vibrate(pattern, 0);
                }
			} else {
                // The stop is delayed 250 ms here, against 200 ms in the other hold-to-send
                // branches.
                new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
                        Intent l = new Intent("com.zenvera.btle.action.SEND_RECALL_L_C_STOP");
						l.putExtra("targetIdx", dogManager.lastSelectedId);
						sendBroadcast(l);
                        animateEnabled = true;
                        animateInfoCard(false, 4);
                        if (bleStarted) {
                            bleStarted = false;
                        }

					}
				}, 250);
                vibrator.cancel();
			}
		}

	}

	/**
	 * With GPS off, shows a dialog offering the location settings screen, request code 101, and
	 * leaves tracking unstarted. With GPS on, hides compFrame and starts location tracking.
	 */
	public final void checkGpsEnabled(boolean shouldTrack) {
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			try {
				// shouldTrack only controls whether compFrame is shown while GPS is off.
				if (shouldTrack)
					compFrame.setVisibility(View.VISIBLE);

				ContextThemeWrapper themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
				AlertDialog dialog = new TitledDialogBuilder(themedContext ,R.string.dialog_gps_title, R.string.dialog_gps_msg)
                        .setPositiveButton(R.string.dialog_gps_on, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 101);
                            }
                        }).setNegativeButton(R.string.close, new NoOpClickListener()).create();
				// The divider and buttons only exist once the dialog is shown, so styling happens
				// in onShow.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface arg0) {
						// The title divider is looked up by name in the platform "android"
						// package.
						int dividerId = DialogResources.getResourceId(dialog, "titleDivider", "id", "android");
						View divider = DialogViews.findDialogView(dialog, dividerId);
						divider.setBackgroundColor(getColor(R.color.marker_text));
						Button nButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
						Button pButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						nButton.setTextColor(getColor(R.color.marker_text));
						nButton.setBackgroundColor(Color.WHITE);
						pButton.setTextColor(getColor(R.color.marker_text));
						pButton.setBackgroundColor(Color.WHITE);
					}
				});
				if (dialog.isShowing())
					dialog.dismiss();
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
            compFrame.setVisibility(View.GONE);
            initLocationTracking();
        }

	}

	/**
	 * Does nothing unless the "Cat_Phone" preference is set and catPhoneHelper exists. Only
	 * "sticker" sets dialogShown; any other command clears it.
	 */
	public void setListMode(String cmd) {
        if((boolean) prefs10.getBoolean("Cat_Phone", false)) {
            if (catPhoneHelper == null)
                return;
            TextView titleLabel = toolbar.findViewById(R.id.toolbar_title);

            if (cmd.equals("sticker")) {
                dialogShown = true;
                titleLabel.setVisibility(View.VISIBLE);
                bottomBar3.setVisibility(View.GONE);
                catPhoneHelper.resetViews();
            } else {
                dialogShown = false;
            }

            // Every command except "ME", "sticker" included, deselects all devices and brings back
            // the title. sendRecallCommand treats a visible title as no selection.
            if (cmd.equals("ME")) {
                titleLabel.setVisibility(View.GONE);
                bottomBar3.setVisibility(View.VISIBLE);
                catPhoneHelper.showDog();
            } else {
                if(dogManager.devices!=null && dogManager.devices.size()!=0){
                    for(int index : dogManager.devices.keySet()) {
                        dogManager.devices.get(index).setSelected(false);
                    }
                }
                titleLabel.setVisibility(View.VISIBLE);
                bottomBar3.setVisibility(View.GONE);
                catPhoneHelper.resetViews();
            }
        }
	}

	/**
	 * The note text is cleared only when the keyboard is accepting text. hasLoaded is always
	 * reset.
	 */
	public void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            noteInput.setText("");
            imm.hideSoftInputFromWindow(noteInput.getWindowToken(), 0);
        }
        hasLoaded=false;
    }

	/**
	 * An empty handler still closes the dialog, because the platform dismisses it after any button
	 * click.
	 */
	public static class NoOpClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	}
}
