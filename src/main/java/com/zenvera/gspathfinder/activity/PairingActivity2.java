/*
 * Drives a Bluetooth pairing screen as a small state machine held in the state field. States 1 to
 * 4 cycle through guide pictures on a timer, 5 shows the search, 6 shows success, and 7 or 8 show
 * a failure with a retry button. onCreate binds BTConnectionService, registers a receiver for
 * adapter on/off changes, wires the views and listeners, draws state 1 and starts the timer. The
 * search and retry buttons then ask the bound service to scan, passing this activity along, and
 * failures arrive through onPairingFailed. State changes are drawn by showState, which rewrites
 * the texts, images and the three bottom layouts; onDestroy releases the timer, receiver, service
 * callback and binding.
 */
package com.zenvera.gspathfinder.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.view.ContextThemeWrapper;

import app.bt.PairingListener;
import app.dialog.AppUtils;
import app.dialog.DialogResources;
import app.dialog.DialogViews;
import app.list.TitledDialogBuilder;
import app.map2.ProximityController;
import app.map2.TrackingController;
import app.ui.KeyguardBaseActivity;
import app.ui.PairingBackClickListener;
import app.ui.PairingDialogStyler;
import app.ui.PairingHelpListener;
import app.ui.PairingHideListener;
import app.ui.PairingPageListener;
import app.ui.PairingRetryClickListener;
import app.ui.PairingStartListener;
import app.ui.PairingTouchListener;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for clicks on the search, success and retry buttons, and passes itself to
 * btService.startScan as the PairingListener; several helper listeners are constructed with this
 * activity as well.
 */
public class PairingActivity2 extends KeyguardBaseActivity implements View.OnClickListener, PairingListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null once the screen has been destroyed.
	 */
	public static PairingActivity2 currentInstance;
	public TextView titleText, messageText, numberText;
	public FrameLayout searchLayout, successLayout, retryLayout;
	public ImageView failedImage, pairingImage, searchingImage, successImage;
	public AlertDialog dialog;
	public TitledDialogBuilder dialogBuilder;
	public ImageButton helpButton;
	public TrackingController sessionManager;
	public SharedPreferences preferences;
	public LinearLayout infoLayout;
	public ViewPager pager;
	public CirclePageIndicator pageIndicator;
	public LocationManager locationManager;
	public TextView messageView;
	/**
	 * Only incremented, never reset here, so it counts every failure for the life of this
	 * activity.
	 */
	public int failCount = 0;
	public ProximityController proximityController = null;
	/**
	 * Indexed by pager position; the adapter casts the drawable at every position other than 0 and
	 * 2 to AnimationDrawable, so those entries must be animation resources.
	 */
	public int[] imageResIds = new int[] { R.drawable.bt_pairing_1, R.drawable.anim_bt_mode,
			R.drawable.anim_pairing_mode, R.drawable.anim_pairing_mode };
	/**
	 * One text per pager page; this class itself only reads index 0, when the info panel opens and
	 * in onCreate.
	 */
	public int[] infoTextResIds = new int[] { R.string.pairing_info_1, R.string.pairing_info_2,
			R.string.pairing_info_3, R.string.pairing_info_4 };
	/**
	 * Current screen state, 1 to 8 as listed above showState; the timer, the buttons, the receiver
	 * and the dialog listeners write it and then call showState.
	 */
	public int state = 1;
	/**
	 * Set when search or retry asks for a scan, even if Bluetooth is still off at that moment; the
	 * receiver combines it with state 5 to start the scan once the adapter comes on.
	 */
	public boolean searching = false;
	/**
	 * Only one timer is kept at a time; scheduleStep cancels the previous one before creating
	 * another.
	 */
	public Timer timer;

	/**
	 * Does not cancel the guide timer, but the timer task only acts in states 1 to 4, so in state
	 * 7 the next tick does nothing and schedules nothing.
	 */
	public void onPairingFailed() {
		searching = false;
		state = 7;
		showState(state);
		failCount++;

		// offer help after repeated failures
		if (failCount >= 5) {
			helpButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Arms a single tick that fires after sec milliseconds, because Timer.schedule reads its delay
	 * in milliseconds; onCreate passes 3000 and each tick passes 2000.
	 */
	public void scheduleStep(int sec) {
		if (timer != null) {
			// Cancelling stops two tick chains from advancing state at the same time, and a new
			// Timer is needed because a cancelled Timer cannot schedule again.
			timer.cancel();
			timer.purge();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// The task runs on the Timer's own thread, and views may only be touched on the
				// main thread, so the step is posted there.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Guide loop 1, 2, 3, 4, back to 1, with each branch rescheduling the next
						// tick. Example: state 1 shows for 3 s after onCreate, then each step
						// lasts 2 s. In states 5 to 8 no branch matches, so the chain ends once
						// the user leaves the guide.
						if (state == 1) {
							state += 1;
							showState(state);
							scheduleStep(2000);
						} else if (state == 2) {
							state += 1;
							showState(state);
							scheduleStep(2000);
						} else if (state == 3) {
							state = 4;
							showState(state);
							scheduleStep(2000);
						}

						else if (state == 4) {
							state = 1;
							showState(state);
							scheduleStep(2000);
						}

					}
				});
			}
		}, sec);

	}

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected, which is why the click
	 * handlers and the receiver check it first.
	 */
	public BTConnectionService btService = null;
	public boolean bound = false;
	/**
	 * Delivers the bound service; onCreate binds with BIND_AUTO_CREATE and onDestroy unbinds.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Bound to BTConnectionService, cast the IBinder and get the
			// service instance
			BTConnectionService.ServiceBinder binder = (BTConnectionService.ServiceBinder) service;
			// The reference is stored, given the base context and marked bound before start is
			// called.
			btService = binder.getService();
			btService.setContext(getBaseContext());
			bound = true;
			btService.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {

			// Losing the service ends the screen, because search, retry and back all go through
			// btService.
			btService = null;
			bound = false;
			finish();
		}
	};

	/**
	 * Static, with the activity passed in explicitly, so listeners outside this class can open or
	 * close the info panel. Opening rewinds the pager to page 0 and sets page 0's text, so the
	 * panel always starts at the first page.
	 */
	public static void updateInfoPanel(PairingActivity2 pairingActivity, boolean isInfo) {
		if (isInfo) {
			pairingActivity.messageView.setText(pairingActivity.infoTextResIds[0]);
			pairingActivity.pager.setCurrentItem(0);
			pairingActivity.infoLayout.setVisibility(View.VISIBLE);
		} else {
			pairingActivity.infoLayout.setVisibility(View.GONE);
		}
	}

	/*
	 * Shows texts, images and buttons for a pairing state: 1-4 guide steps,
	 * 5 searching, 6 success, 7 failed, 8 failed because of a duplicate.
	 */
	public final void showState(int state) {
		switch (state) {
			case 1: // guide step 1
				titleText.setText(R.string.bluetooth_pairing);
				titleText.setTextColor(getColor(R.color.white));
				messageText.setText(R.string.pairing_msg_2);
				numberText.setVisibility(View.VISIBLE);
				numberText.setText("\u2460");
				pairingImage.setVisibility(View.VISIBLE);
				pairingImage.setImageResource(R.drawable.bt_pairing_1);
				failedImage.setVisibility(View.GONE);
				successImage.setVisibility(View.GONE);
				searchingImage.setVisibility(View.GONE);
				break;
			case 2: // guide step 2
				titleText.setText(R.string.bluetooth_pairing);
				titleText.setTextColor(getColor(R.color.white));
				messageText.setText(R.string.pairing_msg_2);
				numberText.setVisibility(View.VISIBLE);
				numberText.setText("\u2461");
				pairingImage.setVisibility(View.VISIBLE);
				pairingImage.setImageResource(R.drawable.anim_bt_mode);
				// The cast requires anim_bt_mode to be an animation-list drawable; the null check
				// guards only against getDrawable returning nothing.
				AnimationDrawable drawable = (AnimationDrawable) pairingImage.getDrawable();
				if (drawable != null) {
					drawable.start();
				}
				failedImage.setVisibility(View.GONE);
				successImage.setVisibility(View.GONE);
				searchingImage.setVisibility(View.GONE);
				break;
			case 3: // guide step 3
				titleText.setText(R.string.bluetooth_pairing);
				titleText.setTextColor(getColor(R.color.white));
				messageText.setText(R.string.pairing_msg_2);
				numberText.setVisibility(View.VISIBLE);
				numberText.setText("\u2462");
				pairingImage.setVisibility(View.VISIBLE);
				pairingImage.setImageResource(R.drawable.anim_pairing_mode);
				// Unlike step 4, this step does not start the drawable's animation.
				failedImage.setVisibility(View.GONE);
				successImage.setVisibility(View.GONE);
				searchingImage.setVisibility(View.GONE);
				break;
			case 4: // guide step 4
				titleText.setText(R.string.bluetooth_pairing);
				titleText.setTextColor(getColor(R.color.white));
				messageText.setText(R.string.pairing_msg_2);
				numberText.setVisibility(View.VISIBLE);
				numberText.setText("\u2463");
				pairingImage.setVisibility(View.VISIBLE);
				pairingImage.setImageResource(R.drawable.anim_pairing_mode);
				drawable = (AnimationDrawable) pairingImage.getDrawable();
				if (drawable != null) {
					drawable.start();
				}
				failedImage.setVisibility(View.GONE);
				successImage.setVisibility(View.GONE);
				searchingImage.setVisibility(View.GONE);
				break;
			case 5: // search state
				titleText.setText(R.string.searching);
				titleText.setTextColor(getColor(R.color.white));
				messageText.setText(R.string.pairing_msg_3);
				numberText.setVisibility(View.GONE);
				pairingImage.setVisibility(View.VISIBLE);
				pairingImage.setImageResource(R.drawable.anim_pairing_mode);
				// While searching, both the pairing picture and the searching overlay animate.
				AnimationDrawable ddd = (AnimationDrawable) pairingImage.getDrawable();
				if (ddd != null) {
					ddd.start();
				}
				failedImage.setVisibility(View.GONE);
				successImage.setVisibility(View.GONE);
				searchingImage.setVisibility(View.VISIBLE);
				searchingImage.setImageResource(R.drawable.anim_searching_mode);
				AnimationDrawable test = (AnimationDrawable) searchingImage.getDrawable();
				if (test != null) {
					test.start();
				}

				break;
			case 6: // success
				titleText.setText(R.string.success);
				titleText.setTextColor(getColor(R.color.geofence_right));
				messageText.setText(R.string.pairing_msg_success);
				numberText.setVisibility(View.GONE);
				pairingImage.setVisibility(View.GONE);
				failedImage.setVisibility(View.GONE);
				successImage.setVisibility(View.VISIBLE);
				searchingImage.setVisibility(View.GONE);
				break;
			case 7: // failed
				titleText.setText(R.string.failed);
				titleText.setTextColor(getColor(R.color.geofence_fail));
				messageText.setText(R.string.pairing_msg_no_arround);
				numberText.setVisibility(View.GONE);
				pairingImage.setVisibility(View.GONE);
				failedImage.setVisibility(View.VISIBLE);
				failedImage.setImageResource(R.drawable.bt_failed);
				successImage.setVisibility(View.GONE);
				searchingImage.setVisibility(View.GONE);
				break;
			case 8: // failed - duplicated
				titleText.setText(R.string.failed);
				titleText.setTextColor(getColor(R.color.geofence_fail));
				messageText.setText(R.string.pairing_msg_duplecate);
				numberText.setVisibility(View.GONE);
				pairingImage.setVisibility(View.GONE);
				failedImage.setVisibility(View.VISIBLE);
				failedImage.setImageResource(R.drawable.bt_duplicate);
				successImage.setVisibility(View.GONE);
				searchingImage.setVisibility(View.GONE);
				break;
		}

		// Bottom controls follow the state: guide states show the search layout, searching hides
		// all three, success shows the success layout, and failure states show the retry layout.
		if (state == 1) {
			searchLayout.setVisibility(View.VISIBLE);
			successLayout.setVisibility(View.GONE);
			retryLayout.setVisibility(View.GONE);
		} else if (state == 2) {
			searchLayout.setVisibility(View.VISIBLE);
			successLayout.setVisibility(View.GONE);
			retryLayout.setVisibility(View.GONE);
		} else if (state == 3) {
			searchLayout.setVisibility(View.VISIBLE);
			successLayout.setVisibility(View.GONE);
			retryLayout.setVisibility(View.GONE);
		} else if (state == 4) {
			searchLayout.setVisibility(View.VISIBLE);
			successLayout.setVisibility(View.GONE);
			retryLayout.setVisibility(View.GONE);
		} else if (state == 5) {
			searchLayout.setVisibility(View.GONE);
			successLayout.setVisibility(View.GONE);
			retryLayout.setVisibility(View.GONE);
		} else if (state == 6) {
			searchLayout.setVisibility(View.GONE);
			successLayout.setVisibility(View.VISIBLE);
			retryLayout.setVisibility(View.GONE);
		} else if (state >= 7) {
			searchLayout.setVisibility(View.GONE);
			successLayout.setVisibility(View.GONE);
			retryLayout.setVisibility(View.VISIBLE);
		} else if (state >= 8) {
			searchLayout.setVisibility(View.GONE);
			successLayout.setVisibility(View.GONE);
			retryLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Before leaving, asks the service to reconnect to the address stored under "hunter" if
		// the service is bound, its connectionState is not 2 and the adapter state is 12
		// (STATE_ON).
		if (btService != null && BTConnectionService.connectionState != 2) {
			// A null value means no address is stored, so no reconnect is attempted.
			String macString = preferences.getString("hunter", null);
			if (macString != null && btService.bluetoothAdapter.getState() == 12) {

				btService.connect(macString);

			}
		}
		Intent intent = getIntent();
		String activityType = intent.getStringExtra("activity");
		// A screen started with the extra activity=main simply returns to its caller; any other
		// start, including no extra, goes to SettingsActivity.
		if (activityType != null && activityType.equalsIgnoreCase("main")) {
			super.onBackPressed();
		} else {
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings back an existing SettingsActivity in the task and
			// removes the activities above it, instead of stacking a new copy.
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(settingsIntent);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		currentInstance = PairingActivity2.this;

		TrackingController.label = this.getClass().getSimpleName();
		setContentView(R.layout.bt_pairing_new);
		// Keeps the display on while the guide animates and the search runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		proximityController = ProximityController.create(this, getWindow());
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Unregistered in onDestroy; it reacts only to adapter on/off changes.
		registerReceiver(stateReceiver, filter);
		sessionManager = TrackingController.getInstance(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Intent gattServiceIntent = new Intent(this, BTConnectionService.class);
		// bound starts out false in every new instance, so each onCreate binds the service.
		if (!bound) {
			bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		failedImage = (ImageView) findViewById(R.id.iv_failed);
		pairingImage = (ImageView) findViewById(R.id.iv_pairing);
		searchingImage = (ImageView) findViewById(R.id.iv_searching);
		successImage = (ImageView) findViewById(R.id.iv_success);
		// Every launch starts the guide at step 1, whatever a previous instance left behind.
		state = 1;

		titleText = (TextView) findViewById(R.id.tv_pairing_title);
		messageText = (TextView) findViewById(R.id.tv_pairing_msg);
		numberText = (TextView) findViewById(R.id.tv_number);

		// The dialogs use a Holo light dialog theme instead of the activity's own theme.
		Context context = new ContextThemeWrapper(PairingActivity2.this, android.R.style.Theme_Holo_Light_Dialog);
		dialogBuilder = new TitledDialogBuilder(context);
		dialogBuilder.setNegativeButton(R.string.dialog_ok, new PairingHideListener(this));
		dialogBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_share_content);
		dialog = dialogBuilder.create();
		dialog.setOnShowListener(new PairingDialogStyler(this));

		helpButton = (ImageButton) findViewById(R.id.ib_help);
		helpButton.setOnClickListener(new PairingHelpListener(this));

		searchLayout = (FrameLayout) findViewById(R.id.fr_search);
		successLayout = (FrameLayout) findViewById(R.id.fr_success);
		retryLayout = (FrameLayout) findViewById(R.id.fr_retry);

		ImageButton popup = (ImageButton) findViewById(R.id.btn_info);
		popup.setOnClickListener(new PairingStartListener(this));

		ImageButton closePopup = (ImageButton) findViewById(R.id.btn_close);
		closePopup.setOnClickListener(new PairingRetryClickListener(this));
		pager = (ViewPager) findViewById(R.id.pager);
		messageView = (TextView) findViewById(R.id.tv_message);
		// Matches the text to the pager's initial page 0.
		messageView.setText(infoTextResIds[0]);
		FenceImagePagerAdapter adapter = new FenceImagePagerAdapter(this, imageResIds);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new PairingPageListener(this));
		pager.setOnTouchListener(new PairingTouchListener(this));
		pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pageIndicator.setCentered(true);
		pageIndicator.setGapWidth(AppUtils.dpToPx(this, 15));
		pageIndicator.setFillColor(Color.GRAY);
		pageIndicator.setViewPager(pager);
		infoLayout = (LinearLayout) findViewById(R.id.lin_info);
		ImageButton back = (ImageButton) findViewById(R.id.btn_back);
		back.setOnClickListener(new PairingBackClickListener(this));

		Button search = (Button) findViewById(R.id.bt_search);
		search.setOnClickListener(this);

		Button complete = (Button) findViewById(R.id.bt_success);
		complete.setOnClickListener(this);

		Button retry = (Button) findViewById(R.id.bt_retry);
		retry.setOnClickListener(this);

		// showState needs all the views found above, so it runs after every findViewById; the
		// timer starts last so its first tick finds a drawn screen.
		showState(state);

		scheduleStep(3000);

		// On devices without Bluetooth LE, an alert is shown at once, and the search button shows
		// it again instead of searching.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			AppUtils.showDialogWithNegativeAndCancel(this, R.string.alert_bt, R.string.bt_not_supported,
					R.string.dialog_ok, new DismissOnClickListener(), new DismissOnCancelListener());
		}

	}

	@Override
	public void onResume() {
		// Proximity listening follows the "proximitySensor" preference on every resume, so a
		// change made elsewhere takes effect when the user comes back.
		if (preferences.getBoolean("proximitySensor", false)) {
			if (proximityController != null) {
				proximityController.start(0);
			}
		} else {
			if (proximityController != null) {
				proximityController.sensorManager.unregisterListener(proximityController);
			}
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		// Sensor listening always stops while paused; onResume registers it again if the
		// preference is on.
		if (proximityController != null) {
			proximityController.sensorManager.unregisterListener(proximityController);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {

		// Clears the shared reference first, so code reaching through currentInstance stops seeing
		// a screen that is being torn down.
		currentInstance = null;
		if (timer != null) {
			// A pending guide tick could otherwise call showState after the activity is gone.
			timer.cancel();
		}
		if (btService != null) {
			// Clears the service's pairingCallback field before unbinding.
			btService.pairingCallback = null;
		}
		if (stateReceiver != null) {
			unregisterReceiver(stateReceiver);
		}
		unbindService(serviceConnection);
		bound = false;

		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.bt_search: // move to search state
				// GPS must be on before a search; otherwise a dialog offers the location settings
				// and the state stays unchanged.
				if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					try {
						Context ctx = new ContextThemeWrapper(PairingActivity2.this, android.R.style.Theme_Holo_Light_Dialog);
						final AlertDialog gpsDialog = new TitledDialogBuilder(ctx, R.string.dialog_gps_title,
								R.string.dialog_pair_gps_msg)
								.setPositiveButton(R.string.dialog_gps_on, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent t_intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										startActivity(t_intent);
									}
								})
								.setNegativeButton(R.string.close, new NoOpClickListener())

								.create();
						gpsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(android.content.DialogInterface dialog) {
								// Looks up the platform's titleDivider id by name and recolors it,
								// together with both buttons, once the dialog is shown.
								int titleDividerId = DialogResources.getResourceId(gpsDialog, "titleDivider", "id", "android");
								View titleDivider = DialogViews.findDialogView(gpsDialog, titleDividerId);
								titleDivider.setBackgroundColor(PairingActivity2.this.getColor(R.color.marker_text));
								Button negative = gpsDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
								Button positive = gpsDialog.getButton(DialogInterface.BUTTON_POSITIVE);
								negative.setTextColor(PairingActivity2.this.getColor(R.color.marker_text));
								negative.setBackgroundColor(Color.WHITE);
								positive.setTextColor(PairingActivity2.this.getColor(R.color.marker_text));
								positive.setBackgroundColor(Color.WHITE);
							}
						});
						if (gpsDialog.isShowing()) {
							gpsDialog.dismiss();
						}
						gpsDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {

					if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
						AppUtils.showDialogWithNegativeAndCancel(this, R.string.alert_bt, R.string.bt_not_supported,
								R.string.dialog_ok, new DismissOnClickListener(), new DismissOnCancelListener());
					} else {

						// The searching screen appears before the service is checked, so it also
						// shows when no service is bound yet.
						state = 5;
						showState(state);
						if (btService != null) {
							// If the service reports any connectionState other than 0, the current
							// link is dropped and the BT_PAIRING action is broadcast before a new
							// scan.
							if (BTConnectionService.connectionState != 0) {
								btService.disconnect();
								Intent bt = new Intent("com.zenvera.btle.action.BT_PAIRING");
								sendBroadcast(bt);
							}
							BluetoothManager m = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
							BluetoothAdapter adapter = m.getAdapter();
							if (adapter == null) {
								Toast.makeText(getBaseContext(), R.string.not_support_ble, Toast.LENGTH_SHORT).show();
							}
							// Set before the enabled check so that, if Bluetooth is off, the
							// receiver can start the scan once the adapter reports on.
							searching = true;
							// With Bluetooth off, no scan starts here: close or cancel return to
							// guide state 1, while the on button goes through
							// EnableBluetoothListener and leaves the screen in state 5 for the
							// receiver.
							if (!adapter.isEnabled()) {
								Toast.makeText(getBaseContext(), R.string.turn_bt_on, Toast.LENGTH_SHORT).show();
								AppUtils.showDialogWithAllListeners(this, R.string.alert_bt, R.string.bt_state_off,
										R.string.close, R.string.on, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {

												state = 1;
												showState(state);

											}
										}, new EnableBluetoothListener(this, adapter), new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												state = 1;
												showState(state);

											}
										});
							} else {
								// Each scan starts with no selected device and with tracking
								// alerts switched off.
								sessionManager.selectedDevice = null;
								TrackingController.enableAlerts = false;

								// Checked against the service's own adapter; if it is not yet
								// STATE_ON, only the receiver's STATE_ON branch can start the scan
								// later.
								if (btService.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
									btService.startScan(this);
								}
							}
						}
					}
				}
				break;
			case R.id.bt_success: // forward to main
				Intent intent = new Intent(this, MainActivity2.class);
				// Reuses an existing MainActivity2 in the task and removes the screens above it,
				// then closes this one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				break;
			case R.id.bt_retry: // move to search
				// Remembered so that closing or cancelling the Bluetooth prompt returns to the
				// failure screen retry was pressed from, such as 7 or 8, instead of the guide.
				final int previousState = state;
				state = 5;
				showState(state);
				// Unlike search, retry skips the GPS and BLE checks and does not disconnect an
				// existing link.
				if (btService != null) {

					BluetoothManager m = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					BluetoothAdapter adapter = m.getAdapter();
					if (adapter == null) {
						Toast.makeText(getBaseContext(), R.string.not_support_ble, Toast.LENGTH_SHORT).show();
					}
					searching = true;
					if (!adapter.isEnabled()) { // Bluetooth disabled
						Toast.makeText(getBaseContext(), R.string.turn_bt_on, Toast.LENGTH_SHORT).show();
						AppUtils.showDialogWithAllListeners(this, R.string.alert_bt, R.string.bt_state_off,
								R.string.close, R.string.on, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										state = previousState;
										showState(previousState);

									}
								}, new EnableBluetoothListener(this, adapter), new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										state = previousState;
										showState(previousState);

									}
								});
					} else {
						sessionManager.selectedDevice = null;
						TrackingController.enableAlerts = false;

						if (btService.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
							btService.startScan(this);
						}
						searching = true;
					}
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Registered in onCreate for ACTION_STATE_CHANGED: when Bluetooth goes off it prompts the user
	 * to turn it on again, and when it comes on it resumes a search that was waiting.
	 */
	public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// -1 is the fallback if the extra is missing; it matches no case, so nothing
				// happens.
				final int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				switch (btState) {
					// The adapter is read again; in this case it is normally disabled, so the
					// prompt appears, and close or cancel reset the screen to guide state 1.
					case 10: // bluetooth turned off
						if (btService != null) {

							BluetoothManager m = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
							BluetoothAdapter adapter = m.getAdapter();
							if (adapter == null) {
								Toast.makeText(getBaseContext(), R.string.bt_not_supported, Toast.LENGTH_SHORT).show();
							}
							if (!adapter.isEnabled()) {
								Toast.makeText(getBaseContext(), R.string.turn_bt_on, Toast.LENGTH_SHORT).show();
								AppUtils.showDialogWithAllListeners(PairingActivity2.this, R.string.alert_bt,
										R.string.bt_state_off, R.string.close, R.string.on,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												state = 1;
												showState(state);

											}
										}, new EnableBluetoothListener(PairingActivity2.this, adapter),
										new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(DialogInterface dialog) {
												state = 1;
												showState(state);

											}
										});
							}

						}
						break;
					case 12: // bluetooth turned on
						ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						// Class name of the top activity in the most recent task, checked below so
						// that the scan only resumes while this screen is in front.
						String runningActivity = activityManager.getRunningTasks(Integer.MAX_VALUE).get(0).topActivity
								.getShortClassName();

						if (btService != null) {

							BluetoothManager m = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
							BluetoothAdapter adapter = m.getAdapter();
							if (adapter == null) {
								Toast.makeText(getBaseContext(), R.string.bt_not_supported, Toast.LENGTH_SHORT).show();
							}

							if (adapter.isEnabled()) {
								// resume a search that was waiting for bluetooth
								if (searching && (state == 5) && runningActivity.contains("PairingActivity2")) {
									sessionManager.selectedDevice = null;
									TrackingController.enableAlerts = false;

									if (btService.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
										btService.startScan(PairingActivity2.this);
									}
								}
							} else {
								Toast.makeText(getBaseContext(), R.string.turn_bt_on, Toast.LENGTH_SHORT).show();
								AppUtils.showDialogWithAllListeners(PairingActivity2.this, R.string.alert_bt,
										R.string.bt_state_off, R.string.close, R.string.on,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												state = 1;
												showState(state);

											}
										}, new EnableBluetoothListener(PairingActivity2.this, adapter),
										new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(DialogInterface dialog) {
												state = 1;
												showState(state);

											}
										});
							}
						}

						break;
				}
			}
		}
	};

	/**
	 * Used by both Bluetooth-LE-unsupported alerts; the button only closes the dialog.
	 */
	public static class DismissOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Closes the dialog when it is cancelled, for example with the back key.
	 */
	public static class DismissOnCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
	}

	/**
	 * The on button of every Bluetooth-off prompt; it keeps the activity so it can start the
	 * system request.
	 */
	public static class EnableBluetoothListener implements DialogInterface.OnClickListener {

		public final BluetoothAdapter adapter;
		public final Activity activity;

		public EnableBluetoothListener(Activity activity, BluetoothAdapter adapter) {
			this.activity = activity;
			this.adapter = adapter;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// from API 33 on, ask the system to enable bluetooth instead of enabling it directly
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Request code 1 identifies this request in the activity's result callback.
				this.activity.startActivityForResult(enableBtIntent, 1);
			} else {
				// Below API 33 the adapter is switched on directly, without a system dialog.
				adapter.enable();
			}
		}
	}

	/**
	 * Gives the GPS dialog's close button a listener that does nothing; AlertDialog dismisses
	 * itself after a button click anyway.
	 */
	public static class NoOpClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}

	}

	/**
	 * Non-static inner adapter that inflates one fence_pager_item page per picture on demand and
	 * records each page by position in views.
	 */
	public class FenceImagePagerAdapter extends PagerAdapter {

		public LayoutInflater inflater;
		public int[] imageIds;
		/**
		 * Holds the latest view created for each position; a page inflated again replaces its
		 * entry.
		 */
		public SparseArray<View> views = new SparseArray<View>();

		public FenceImagePagerAdapter(Context context, int[] imageIds) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.imageIds = imageIds;
		}

		/**
		 * The object is the page root returned by instantiateItem, so the root of fence_pager_item
		 * must be a RelativeLayout for this cast.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);
		}

		@Override
		public int getCount() {
			// One page per picture, four with the array passed in onCreate.
			return imageIds.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {

			// attachToRoot is false because the page is added to the pager explicitly below, and
			// adding it twice would fail.
			View imageLayout = inflater.inflate(R.layout.fence_pager_item, view, false);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.flag);
			imageView.setImageResource(imageIds[position]);
			// pages 1 and 3 show animations
			if (position != 0 && position != 2) {
				((AnimationDrawable) imageView.getDrawable()).start();

			}
			((ViewPager) view).addView(imageLayout);
			// Records the page so it can be looked up later by its position.
			views.put(position, imageLayout);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages serve as their own key objects, so a view matches only the exact instance
			// returned for it.
			return view == ((RelativeLayout) object);
		}

	}
}
