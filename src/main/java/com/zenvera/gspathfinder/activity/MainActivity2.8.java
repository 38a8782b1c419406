package com.zenvera.gspathfinder.activity;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.h_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import app.dialog.AppUtils;
import app.list.DogStateLayout;
import app.map.CompassFragment;
import map.MapFragment;
import map.TrackingFragment;
import app.model.DogTracker;
import app.model.MapMarkerHolder;
import app.model.TrackPoint;
import app.map2.TrackingController;
import app.ui.KeyguardBaseActivity;
import app.ui.MarketLinkClickListener;
import app.ui.PreferenceUtil;
import app.ui.TaskCompleteListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen. It handles the map, compass and recall tabs, sticker naming, the drawer's dog list,
 * volume, back and push-to-talk keys, the start-up version check, and teardown of tracking and
 * Bluetooth state.
 */
public class MainActivity2 extends KeyguardBaseActivity implements View.OnClickListener,
		NavigationView.OnNavigationItemSelectedListener, RecyclerView.q_2, TrackingFragment.ControlListener {

	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static MainActivity2 instance;
	public static int catMode;
	public static int compassModeCode = 2;
	public static int viewMode = 1;
	public static TrackPoint lastLocation2;
	public static ArrayList<DogTracker> dogList;
	public Vibrator vibrator;
	public Animation animationIn;
	public Animation fadeOut;
	public Animation animationOut;
	public Animation fadeOut2;
	public h_2 fragmentManager;
	public Timer pollTimer;
	public FusedLocationProviderClient fusedLocationClient;
	public MapFragment mapFragment;
	public LocationCallback locationCallback;
	public CompassFragment compassFragment;
	public TrackingFragment trackingFragment;
	public FrameLayout contentFrame;
	public FrameLayout bottomFrame;
	public FrameLayout ecollarView;
	public FrameLayout compFrame;
	public DrawerLayout drawerLayout;
	public ImageView btConnectionIcon;
	public LinearLayoutManager layoutManager;
	public RecyclerView recyclerView;
	public SharedPreferences prefs10;
	public TrackingController dogManager;
	public ConstraintLayout bottomPanel;
	public EditText noteInput;
	public ConstraintLayout bottomBar2;
	public DogStateLayout catPhoneHelper;
	public View overlayView;
	public WindowManager.LayoutParams overlayParams;
	public BTConnectionService btService = null;
	public boolean serviceBound = false;
	public boolean ready = false;
	public boolean isPending = false;
	public boolean isBusy = false;
	public boolean exitPending = false;
	public boolean compassMode = false;
	public boolean autoCenter = true;
	public boolean drawerOpen = false;
	public int retryCount = 0;
	public int counter = 0;
	public Timer timer = null;
	public TimerTask task = null;
	public Timer timerView = null;
	public TimerTask viewTask = null;
	public boolean overlayAdded = false;
	public WindowManager windowManager = null;
	public boolean firstRun = true;
	public boolean initialized = false;
	public boolean autoRefresh = true;
	public boolean locationRequested = false;
	public Animator pulseAnimator = null;
	public CardView infoCard = null;
	public TimerTask blinkTask = null;
	public boolean animateEnabled = true;
	public boolean competitionEnabled = false;
	public int pressCount = 0;

	/**
	 * Cancel listener that dismisses the dialog. The new-version prompt uses it.
	 */
	public static class DismissCancelListener implements DialogInterface.OnCancelListener {
		private DismissCancelListener() {
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
	}

	public static class DismissClickListener implements DialogInterface.OnClickListener {
		private DismissClickListener() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Cancel listener that does nothing.
	 */
	public static class EmptyCancelListener implements DialogInterface.OnCancelListener {
		private EmptyCancelListener() {
		}

		@Override
		public void onCancel(DialogInterface dialog) {
		}
	}

	@Override
	public void onClick(View view) {
		int i;

		switch (view.getId()) {
			case R.id.bt_close:
				mapFragment.undoLastRulerPoint();
				hideKeyboard();
				autoCenter = true;
				bottomPanel.setVisibility(View.GONE);

				// On Cat_Phone devices the bottom view is toggled 300 ms later, and only when
				// viewMode is 1. Other devices show bottomBar2 at once.
				if (prefs10.getBoolean("Cat_Phone", false)) {
					if (viewMode == 1)
						new Handler(getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								mapFragment.toggleBottomView();
							}
						}, 300);
				} else {
					bottomBar2.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.bt_make: {
				MapFragment fragment = mapFragment;
				String title = noteInput.getText().toString();
				fragment.markerInputView.setVisibility(View.GONE);
				ArrayList<MapMarkerHolder> stickers = fragment.stickers;
				// The sticker being named is the last one added, so an empty list throws here.
				MapMarkerHolder sticker = stickers.get(stickers.size() - 1);
				// an empty title falls back to the sticker type's name
				if (title.isEmpty()) {
					switch (sticker.type) {
						case 1:
							title = fragment.C(R.string.sticker_truck);
							break;
						case 2:
							title = fragment.C(R.string.sticker_tree);
							break;
						case 3:
							title = fragment.C(R.string.sticker_dog);
							break;
						case 4:
							title = fragment.C(R.string.sticker_star);
							break;
						case 5:
							title = fragment.C(R.string.sticker_note);
							break;
						default:
							break;
					}
				}
				// For a type outside 1 to 5 with no text typed, the title stays empty.
				sticker.marker.l(title);
				sticker.title = title;
				fragment.inputActive = false;
				fragment.i().sendBroadcast(new Intent("com.zenvera.btle.action.HIDE_KEYBOARD"));
				fragment.addSticker(sticker.type, sticker.position, sticker);
				MapFragment.markerInputOpen = false;
				hideKeyboard();
				autoCenter = true;
				bottomPanel.setVisibility(View.GONE);
				if (prefs10.getBoolean("Cat_Phone", false)) {
					if (viewMode == 1)
						new Handler(getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								mapFragment.toggleBottomView();
							}
						}, 300);
				} else
					bottomBar2.setVisibility(View.VISIBLE);
				break;
			}
			case R.id.btn_edit:
				sendBroadcast(new Intent("com.zenvera.btle.action.CLICK_MAIN_NAVI_BUTTON"));
				break;
			case R.id.drawer_doglist_layout:
				i = recyclerView.K(view);
				try {
					// A non-numeric label, or a dog with no device or location, throws here. The
					// exception is printed and the drawer still closes.
					int dogId = Integer.valueOf(dogList.get(i).label);
					mapFragment.focusStickerById(dogId);
					LatLng position = dogManager.devices.get(dogId).currentLocation.position;

					Intent intent = new Intent("com.zenvera.btle.action.MOVE_CAMERA_TO_DOG");

					intent.putExtra("latitude", position.latitude);
					intent.putExtra("longitude", position.longitude);
					sendBroadcast(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}
				drawerLayout.c(Gravity.START);
				break;
			case R.id.tab_comp:
				// Skipped while TrackingFragment.sending is set, while autoCenter is false, or
				// when viewMode is 2. On Cat_Phone devices animateEnabled must also be true.
				if (!TrackingFragment.sending && autoCenter && viewMode != 2) {
					if (prefs10.getBoolean("Cat_Phone", false)) {
						if (animateEnabled) {
							showCompassMode();
						}
					} else {
						showCompassMode();
					}
				}
				break;
			case R.id.tab_map:
				if (!TrackingFragment.sending && autoCenter && viewMode != 1) {
					if (prefs10.getBoolean("Cat_Phone", false)) {
						if (animateEnabled) {
							showMainPanel();
						}
					} else {
						showMainPanel();
					}
				}
				break;
			case R.id.tab_recall:
				// Recall also requires catMode 0.
				if (!TrackingFragment.sending && catMode == 0 && autoCenter && viewMode != 3) {
					if (prefs10.getBoolean("Cat_Phone", false)) {
						if (animateEnabled) {
							showRecallMode();
						}
					} else {
						showRecallMode();
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ac_main);

		isTaskRoot();
		getIntent().hasCategory(Intent.CATEGORY_LAUNCHER);
		// Set before the intro activity starts. From here until onDestroy, other code can reach
		// this activity through the static field.
		instance = this;

		if (firstRun) {
			Intent intent1 = new Intent(MainActivity2.this, IntroActivity2.class);
			// Its result comes back with request code 99.
			startActivityForResult(intent1, 99);
		}

		instance.getWindow().setWindowAnimations(0);

		instance.overridePendingTransition(0, 0);

		// API 26 and newer require TYPE_APPLICATION_OVERLAY for overlay windows, and TYPE_PHONE
		// covers older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			overlayParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					-3,
					1);
		} else {
			overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_PHONE);
		}

		if (windowManager == null) {
			overlayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			overlayParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// Replaces the flags passed to the constructor above. Not focusable, so the overlay
			// takes no key input from the activity. windowManager is null on a fresh instance, so
			// this block runs on every create.
			overlayParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			overlayParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			// Places the overlay 200 pixels below the top edge.
			overlayParams.y = 200;
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		}

		prefs10 = PreferenceManager.getDefaultSharedPreferences(this);

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		if (!AppUtils.isNetworkAvailable(MainActivity2.this)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity2.this,
							getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
				}
			});
		} else {

			// compares the latest published version with the installed one
			new AsyncTask<String, String, String>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected String doInBackground(String... arg0) {
					String TockenNm = "";
					try {
						TockenNm = common.AppUtils.fetchAppTitle(getPackageName());
					} catch (Exception e) {

						e.printStackTrace();
					}

					return TockenNm;
				}

				@Override
				protected void onPostExecute(String result) {
					// An empty result, including a failed fetch, skips the check.
					if (!TextUtils.isEmpty(result)) {
						String result_str = result.trim();
						String version;
						try {
							version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
							// Without an installed version name, any non-empty fetched value
							// counts as different.
							version = "";
						}
						// Any mismatch after trimming shows the prompt, not only a newer published
						// version.
						if (!result_str.equals(version.trim())) {
							AppUtils.showDialogWithAllListeners2(MainActivity2.this, R.string.alert, R.string.new_version,
									R.string.cancel, R.string.download, new DismissClickListener(),
									new MarketLinkClickListener(MainActivity2.this),
									new DismissCancelListener());
						}
					}


				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		animationIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);

		animationOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		fadeOut2 = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
	}

	@Override
	public void onDestroy() {

		// Cleared before the teardown, so the static field no longer points here while state is
		// released.
		instance = null;
		// The teardown runs only when firstRun is false, and it sets firstRun back to true first.
		if (!firstRun) {
			firstRun = true;
			try {
				vibrator.cancel();
			} catch (Exception e) {

			}

			if (windowManager != null) {
				if (overlayView != null) windowManager.removeView(overlayView);
				windowManager = null;
			}
			GoogleApi api = fusedLocationClient;
			if (api != null) {
				// Unregistration finds the listener by this key, so the callback object and the
				// type name must match those used at registration.
				TaskUtil.toVoidTaskThatFailsOnFalse(api.doUnregisterEventListener(
						ListenerHolders.createListenerKey(locationCallback, "LocationCallback")))
						.b(this, new TaskCompleteListener(this));
			}

			if (pollTimer != null) {
				pollTimer.cancel();
				// purge drops the cancelled tasks from the timer's queue.
				pollTimer.purge();
			}

			unregisterReceiver(bluetoothReceiver);

			if (btService != null) {
				// Set before stop() so the flag is already true while the service shuts down.
				BTConnectionService.stopping = true;
				btService.stop();
			}

			Iterator iterator = dogManager.devices.keySet().iterator();
			while (iterator.hasNext()) {
				try {
					// This only checks each entry for null. A null entry is printed and the loop
					// goes on.
					Objects.requireNonNull(dogManager.devices.get(iterator.next()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Drops the controller's device state and its references to views and icons so they
			// are not kept after the activity ends.
			dogManager.pendingIds.clear();
			dogManager.devices.clear();
			dogManager.selectedDevice = null;
			dogList.clear();
			dogManager.signalIcon = null;
			dogManager.mapIcon = null;
			dogManager.arrowIcon = null;
			dogManager.pinIcon = null;
			dogManager.menuView = null;
			dogManager.doglistView = null;
			dogManager.ecollarView = null;
			dogManager.compassView = null;
			dogManager.runIcon = null;
			dogManager.pointIcon = null;
			dogManager.treedIcon = null;
			dogManager.barkIcon = null;
			dogManager.runIconSelected = null;
			dogManager.pointIconSelected = null;
			dogManager.treedIconSelected = null;
			dogManager.barkIconSelected = null;

			dogManager.dogIcon = null;
			dogManager.ecollarIcon = null;
			dogManager.trackIcon = null;
			dogManager.homeIcon = null;

			dogManager.homeIconSelected = null;

			TrackingController.refreshing = false;
			TrackingController.instance = null;

			if (serviceBound) {
				// A service that is both bound and started keeps running until it is unbound and
				// stopped, so both calls are made.
				unbindService(serviceConnection);
				Intent intent = new Intent(this, BTConnectionService.class);
				stopService(intent);

			}

			// compassModeCode starts at 2. Any other value gets an end marker placed before the
			// activity goes away.
			if (compassModeCode != 2) {
				placeEndMarker();
			}
		}

		// Runs whether or not the teardown above ran.
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// ignores key repeats until the key is released
		if (!autoRefresh)
			return true;
		// Cleared on every key down and set back only in onKeyUp, so while any key is held every
		// further key down is swallowed. This method always returns true, so the system never sees
		// these keys.
		autoRefresh = false;

		int volumeButton = PreferenceUtil.getIntPref(prefs10, "volumeButton", "1");

		if (keycode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (animateEnabled) {
				if (volumeButton == 0) {
					// Zoom in is capped at 21, so at 21 another press stays at 21.
					if (++mapFragment.defaultZoom > 21)
						mapFragment.defaultZoom = 21;
					MapFragment.map.j(CameraUpdateFactory.f(mapFragment.defaultZoom));
				} else if (volumeButton == 1) {
					if (viewMode == 1) {
						// selects the previous dog and moves the camera to it
						MapFragment fragment = mapFragment;
						if (dogList != null && dogList.size() != 0) {
							try {
								TrackingController controller = fragment.dogManager;
								// Steps backwards with wrap-around. With 3 dogs, index 0 becomes
								// 2, then 1, then 0. The recall list below uses the same
								// selectedIndex, so a value left from that list may exceed this
								// list's size. The resulting exception is caught and printed.
								if (controller.selectedIndex == 0) {
									controller.selectedIndex = dogList.size() - 1;
								} else {
									controller.selectedIndex--;
								}
								DogTracker tracker = dogList.get(fragment.dogManager.selectedIndex);
								fragment.focusStickerById(tracker.dogId);
								try {
									TrackPoint location = tracker.currentLocation;
									if (location != null) {
										LatLng position = location.position;
										if (position != null) {
											MapFragment.map.e(CameraUpdateFactory.newLatLng(position));
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					if (viewMode == 3) {
						// selects the previous e-collar and moves the camera to it
						MapFragment fragment = mapFragment;
						LinkedHashMap<Integer, DogTracker> trackers = fragment.dogManager.recallList.trackers;
						if (trackers != null && trackers.size() != 0) {
							try {
								TrackingController controller = fragment.dogManager;
								if (controller.selectedIndex == 0) {
									controller.selectedIndex = controller.recallList.trackers.size() - 1;
								} else {
									controller.selectedIndex--;
								}
								LinkedHashMap<Integer, DogTracker> current = fragment.dogManager.recallList.trackers;
								// LinkedHashMap keys come out in insertion order, so the index
								// counts trackers in the order they were added.
								DogTracker tracker = current.get(current.keySet().toArray()[fragment.dogManager.selectedIndex]);
								fragment.focusEcollarById(tracker.dogId);
								try {
									TrackPoint location = tracker.currentLocation;
									if (location != null) {
										LatLng position = location.position;
										if (position != null) {
											MapFragment.map.e(CameraUpdateFactory.newLatLng(position));
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		} else if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (animateEnabled) {
				if (volumeButton == 0) {
					// Zoom out is floored at 2.
					if (--mapFragment.defaultZoom < 2)
						mapFragment.defaultZoom = 2;
					MapFragment.map.j(CameraUpdateFactory.f(mapFragment.defaultZoom));
				} else if (volumeButton == 1) {
					if (viewMode == 1) {
						mapFragment.moveToNextSticker();
					}
					if (viewMode == 3) {
						mapFragment.moveToNextFence();
					}
				}
			}
		} else if (keycode == KeyEvent.KEYCODE_BACK) {
			if (prefs10.getBoolean("Cat_Phone", false)) {
				// Tracking the back key lets onKeyLongPress fire for it, so the long-press exit
				// exists only on Cat_Phone devices.
				event.startTracking();
			}
		} else if (prefs10.getBoolean("Cat_Phone", false) && prefs10.getBoolean("ptt", true)) {
			// Both key codes send the push-to-talk broadcast with action true on press, and
			// onKeyUp sends false on release. This happens only when Cat_Phone is set and ptt is
			// on (it defaults to on).
			if (keycode == 288 || keycode == 294) {
				Intent intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
				intent.putExtra("action", true);
				sendBroadcast(intent);
			}
		}
		return true;
	}

	@Override
	public boolean onKeyLongPress(int keycode, KeyEvent event) {
		// Reached only for a tracked key, and onKeyDown tracks back only when Cat_Phone is set.
		// The drawer is closed before handleBackExit takes over.
		if (keycode == KeyEvent.KEYCODE_BACK) {
			if (drawerOpen) drawerLayout.c(Gravity.START);
			competitionEnabled = true;
			exitPending = true;
			handleBackExit(BTConnectionService.backExitCode);

			return true;
		}
		return super.onKeyLongPress(keycode, event);
	}

	@Override
	public boolean onKeyUp(int keycode, KeyEvent event) {
		autoRefresh = true;
		if (keycode == KeyEvent.KEYCODE_BACK) {
			if (prefs10.getBoolean("Cat_Phone", false)) {
				// On release after a long press, this clears the flag set in onKeyLongPress. On
				// Cat_Phone devices a short back press does nothing here.
				if (competitionEnabled) {
					competitionEnabled = false;
				}
			} else {
				// Back is consumed in onKeyDown, so on non Cat_Phone devices the back action runs
				// here, on release.
				onBackPressed();
			}
		} else if (prefs10.getBoolean("Cat_Phone", false) && prefs10.getBoolean("ptt", true)) {
			if (keycode == 288 || keycode == 294) {
				Intent intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
				intent.putExtra("action", false);
				sendBroadcast(intent);

				return true;
			}
		}
		return super.onKeyUp(keycode, event);
	}
}
